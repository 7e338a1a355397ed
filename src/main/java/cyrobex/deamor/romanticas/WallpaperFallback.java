package cyrobex.deamor.romanticas;

import android.app.Activity;
import android.content.Intent;

/**
 * Another route for setting the wallpaper. None is set up in this app, so the gallery's own
 * WallpaperManager code runs.
 */
public final class WallpaperFallback {
	/**
	 * Always false, so this route is never taken.
	 */
	public static boolean isEnabled() {
		return false;
	}

	/**
	 * Always false as well.
	 */
	public static boolean canHandle() {
		return false;
	}

	/** Opens the system's wallpaper picker. */
	public static void handle(Activity activity) {
		activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
	}
}
