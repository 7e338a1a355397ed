package cyrobex.deamor.romanticas;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/** Puts an image that ImageCache loaded into the view that asked for it. */
public class ImageLoadCallback {
	private final ImageView imageView;
	private final String tag;

	public ImageLoadCallback(ImageView imageView, String tag) {
		this.imageView = imageView;
		this.tag = tag;
	}

	/** Called on the main thread. */
	public void onImageLoaded(BitmapDrawable drawable) {
		// A reused view whose tag now names another image keeps that one.
		if (tag.equals(imageView.getTag())) {
			imageView.setImageDrawable(drawable);
			// A null tag tells later callbacks and the tests that the view no longer waits.
			imageView.setTag(null);
		}
	}
}
