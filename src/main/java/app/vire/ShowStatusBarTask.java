/*
 * Clears the fullscreen flag on the window of activity.host so the status bar shows again;
 * clearing an absent flag changes nothing.
 */
package app.vire;

import android.view.WindowManager;

public final class ShowStatusBarTask implements Runnable {

    private FullscreenHost activity;

    public ShowStatusBarTask(FullscreenHost activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.host.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

}
