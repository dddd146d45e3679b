/*
 * STAND-IN (test only): android.app.wallpaper.WallpaperDescription is an SDK 36 class that the
 * android-all jar of SDK 35 lacks, while Robolectric 4.18.1's ShadowWallpaperManager names it in
 * its method signatures; without it WallpaperManager's first use under SDK 35 fails with
 * NoClassDefFoundError. Nothing here constructs or calls it.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
