package cyrobex.deamor.romanticas;

/** Whether the app offers to set its photos as wallpaper. */
public final class WallpaperSupport {
	/**
	 * Always false, so setting a wallpaper stays offered.
	 */
	public static boolean isDisabled() {
		return false;
	}
}
