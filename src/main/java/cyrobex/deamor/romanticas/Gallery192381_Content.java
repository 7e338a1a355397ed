/*
 * Shows one photo of the gallery in full, chosen by the "index_position" extra (0 when absent),
 * with Up back to Gallery192381. onCreate picks the file name at that position from the gallery's
 * photo array and asks ImageCache for the asset. An image already in memory is set at once.
 * Otherwise the view's tag marks it as waiting, and ImageLoadCallback sets the image when the
 * background decode is handed back on the main thread.
 */
package cyrobex.deamor.romanticas;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

/** Shows one photo of the gallery in full: the one at the extra "index_position". */
public class Gallery192381_Content extends AndromoActivity {
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo Content";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery192381_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return new String[] { Gallery192381.class.getName() };
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// True only when Gallery192381 resolves as an activity of this app, which turns on Up in
		// AndromoActivity.onCreate and the home-button handling.
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Gallery192381_activity_title);

		// The position must lie within the photo array, since it indexes it directly.
		int position = getIntent().getIntExtra("index_position", 0);
		String[] photoFiles = getResources().getStringArray(R.array.Gallery192381_photo_files);
		// The same asset folder as the gallery's getPhotoPath.
		String imageTag = "Gallery192381/gallery_920076_763754_192381/" + photoFiles[position];
		ImageView photo = findViewById(R.id.photo);
		// The tag is set before the load starts so that the callback's tag check matches this
		// request.
		photo.setTag(imageTag);
		BitmapDrawable drawable = ImageCache.getInstance(this).loadDrawable(imageTag, new ImageLoadCallback(photo, imageTag));
		if (drawable != null) {
			photo.setImageDrawable(drawable);
			// Clearing the tag marks the view as showing its image, so nothing waits on this tag.
			photo.setTag(null);
		}
	}

	/**
	 * AndromoActivity.onCreate calls this before the findViewById in this class's onCreate, which
	 * needs the layout in place.
	 */
	protected void setContentView() {
		setContentView(R.layout.photo_content_main);
	}
}
