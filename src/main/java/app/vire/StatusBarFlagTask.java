package app.vire;

import android.view.WindowManager;

/*
Sets or clears the fullscreen window flag
*/
public final class StatusBarFlagTask implements Runnable {

    /**
     * Chooses which way run() changes the flag.
     */
    private boolean hide;
    private FullscreenHost activity;

    public StatusBarFlagTask(FullscreenHost activity, boolean hide) {
        this.activity = activity;
        this.hide = hide;
    }

    @Override
    public void run() {
        // When hide is false the flag is cleared (status bar shown), and when it is true the flag is
        // added (status bar hidden). This must run on the window's thread.
        if(!hide) activity.host.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else activity.host.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

}
