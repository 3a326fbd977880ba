package android.app.wallpaper;

/**
 * Not app code: Robolectric 4.18.1's wallpaper shadow names this class (new in Android 16) in its
 * method signatures, and the Android 15 jar that hosts the app lacks it, so WallpaperManager could
 * not load at all. The name alone is enough; nothing here creates one on Android 15.
 */
public final class WallpaperDescription {
}
