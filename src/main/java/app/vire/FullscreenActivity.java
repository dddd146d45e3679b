package app.vire;

import android.app.Activity;

/**
 * The activity whose window the status-bar tasks change.
 */
public final class FullscreenActivity {
    public final Activity host;

    public FullscreenActivity(Activity host) {
        this.host = host;
    }
}
