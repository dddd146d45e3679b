package app.vire;

import android.view.WindowManager;

/*
Sets or clears the fullscreen window flag
*/
public final class StatusBarFlagTask implements Runnable {

    /**
     * Chooses which way run() changes the flag.
     */
    private boolean show;
    private FullscreenHost activity;

    public StatusBarFlagTask(FullscreenHost activity, boolean show) {
        this.activity = activity;
        this.show = show;
    }

    @Override
    public void run() {
        // When show is false the flag is cleared, and when it is true the flag is added. This must
        // run on the window's thread.
        if(!show) activity.host.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else activity.host.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

}
