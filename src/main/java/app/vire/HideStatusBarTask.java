/*
 * Adds the fullscreen flag to the window of activity.host, hiding the status bar; running it again
 * leaves the flag set.
 */
package app.vire;

import android.view.WindowManager;

public final class HideStatusBarTask implements Runnable {

    private FullscreenHost activity;

    public HideStatusBarTask(FullscreenHost activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.host.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

}
