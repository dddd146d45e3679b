/*
 * TEST SHIM (not project code): Robolectric 4.18.1's ShadowWallpaperManager names this API 36 class in
 * method signatures, and android-all 15 (sdk 35) lacks it, so android.app.WallpaperManager cannot be
 * initialised under Robolectric ("NoClassDefFoundError: android/app/wallpaper/WallpaperDescription").
 * This empty class lets the shadow load; nothing on sdk 35 uses it.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
