package cyrobex.deamor.romanticas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** Decodes the app's images from its assets in the background and keeps them in memory. */
public final class ImageCache {
	private static ImageCache instance;

	private final Context context;
	// Read and written on the main thread only.
	private final Map<String, BitmapDrawable> drawables = new HashMap<String, BitmapDrawable>();
	/**
	 * One worker thread, so decodes finish and are handed on in the order they were asked for.
	 */
	private final Executor executor = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private ImageCache(Context context) {
		this.context = context;
	}

	/** One cache for the application. */
	public static synchronized ImageCache getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		if (instance == null || instance.context != appContext) {
			instance = new ImageCache(appContext);
		}
		return instance;
	}

	/**
	 * Returns the image at once when it is in memory. Otherwise decodes it in the background,
	 * hands it to the callback on the main thread, and returns null.
	 */
	public BitmapDrawable loadDrawable(final String assetPath, final ImageLoadCallback callback) {
		// Pending loads are not tracked, so repeat requests made before the image is stored decode
		// it again.
		BitmapDrawable drawable = drawables.get(assetPath);
		if (drawable != null) {
			return drawable;
		}
		// The callback is used only after a decode, so null is allowed when the image is already
		// in memory.
		executor.execute(new Runnable() {
			public void run() {
				Bitmap bitmap = null;
				try (InputStream is = context.getAssets().open(assetPath)) {
					bitmap = BitmapFactory.decodeStream(is);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// On a failed open or decode nothing is stored and the callback never runs, so the
				// view keeps its tag.
				if (bitmap == null) {
					return;
				}
				final BitmapDrawable loaded = new BitmapDrawable(context.getResources(), bitmap);
				mainHandler.post(new Runnable() {
					public void run() {
						drawables.put(assetPath, loaded);
						callback.onImageLoaded(loaded);
					}
				});
			}
		});
		return null;
	}
}
