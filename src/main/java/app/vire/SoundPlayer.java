package app.vire;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

/**
 * Creates, restarts and releases MediaPlayer instances for files under
 * /sdcard/data/.
 *
 * <p>The method names are looked up by reflection in NativeBridge.
 */
public class SoundPlayer {

    /**
     * Create a MediaPlayer with the application context.
     *
     * @param filePath  path of the audio file, relative to /sdcard/data/
     * @return  the MediaPlayer created for the file
     */
    public static MediaPlayer 鷭(String filePath) {
        Context ctx = VireActivity.getInstance().getApplicationContext();
        // MediaPlayer.create returns null when the file cannot be opened or prepared. filePath is
        // appended without encoding.
        return MediaPlayer.create(ctx, Uri.parse("file:///sdcard/data/" + filePath));
    }

    /**
     * Reset the player to the start of the file and play.
     *
     * @param mp  the MediaPlayer to restart
     */
    public static void 鷭(MediaPlayer mp) {
        // Rewinding first makes playback start over, even after an earlier run has completed.
        mp.seekTo(0);
        mp.start();
    }

    /**
     * Stop playback and release all MediaPlayer resources.
     *
     * @param mp  the MediaPlayer to stop and release
     */
    public static void 櫯(MediaPlayer mp) {
        // After release, the player must not be used again.
        mp.stop();
        mp.release();
    }
}
