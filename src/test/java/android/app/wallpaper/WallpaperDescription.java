package android.app.wallpaper;

/**
 * Robolectric 4.18.1's WallpaperManager shadow names this class of a later SDK; on SDK 35 an
 * empty one is enough for WallpaperManager.getInstance to load.
 */
public final class WallpaperDescription {
}
