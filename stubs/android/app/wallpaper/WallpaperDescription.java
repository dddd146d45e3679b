/*
 * STAND-IN (test only): an empty android.app.wallpaper.WallpaperDescription.
 * Robolectric 4.18.1's ShadowWallpaperManager names this class (added in Android 16) in its method
 * signatures, and android-all 15 (sdk 35) lacks it, so any WallpaperManager call under Robolectric
 * threw NoClassDefFoundError (a touch on the home screen, the wallpaper result 8). Nothing uses it.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
