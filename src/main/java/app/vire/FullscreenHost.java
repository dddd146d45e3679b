/*
 * Wraps one Activity in a final field so that tasks can reach its window.
 */
package app.vire;

import android.app.Activity;

/**
 * The activity whose window the status-bar tasks change.
 */
public final class FullscreenHost {
    public final Activity host;

    public FullscreenHost(Activity host) {
        this.host = host;
    }
}
