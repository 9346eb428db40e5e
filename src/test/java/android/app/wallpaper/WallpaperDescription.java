package android.app.wallpaper;

/**
 * Robolectric 4.18.1's ShadowWallpaperManager names this class of SDK 36 in a method signature;
 * android-all for SDK 35 lacks it, so WallpaperManager could not load in tests without this
 * empty placeholder. The app never uses it.
 */
public final class WallpaperDescription {
}
