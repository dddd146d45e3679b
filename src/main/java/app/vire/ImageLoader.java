/*
 * Returns false when there is no activity or the image cannot be decoded; otherwise the bitmap
 * reaches bitmapToTexture at exactly w x h.
 */
package app.vire;

import android.graphics.Bitmap;

import com.gartalin.engine.VireJNI;

/**
 * Loads the engine's images into its textures.
 */
public final class ImageLoader {

    /** Decodes the named image of the engine's folder, scales it to w x h and hands it to the texture. */
    public boolean 鷭(String name, long texture, int w, int h) {
        VireActivity activity = VireActivity.getInstance();
        if (activity == null) return false;
        Bitmap bitmap = LauncherReceiver.BitmapHelper.loadBitmap(activity.getApplicationContext(), DataPaths.basePath() + name, null);
        if (bitmap == null) return false;
        // Scaled with filtering only when a side differs; a 64 x 64 image asked for at 64 x 64 is
        // passed on as decoded.
        if (bitmap.getWidth() != w || bitmap.getHeight() != h) bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
        VireJNI.bitmapToTexture(texture, bitmap);
        return true;
    }
}
