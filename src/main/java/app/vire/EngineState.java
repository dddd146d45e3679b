/*
 * Holds the engine's enabled flag and posts delayed frame requests on the main looper. Each
 * request that runs while still enabled asks the activity's EventBus for one frame.
 */
package app.vire;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The engine's timers: a frame asked for after a delay while the engine is enabled.
 */
public final class EngineState {
    public Context context = null;
    public boolean enabled = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Every request is this one Runnable, so removeCallbacks in 櫯 drops all waiting requests at
     * once. enabled is read again when it runs.
     */
    private final Runnable frameRequest = new Runnable() {
        public void run() {
            VireActivity activity = VireActivity.getInstance();
            if (enabled && activity != null && activity.eventBus != null) activity.eventBus.鷭();
        }
    };

    /** Asks for a frame after delayMs. */
    public void 鷭(int delayMs) {
        // Each call posts another request; requests already waiting still run.
        handler.postDelayed(frameRequest, delayMs);
    }

    /** Enables the timers for a non-zero value; zero disables them and drops a waiting one. */
    public void 櫯(int on) {
        enabled = on != 0;
        if (!enabled) handler.removeCallbacks(frameRequest);
    }
}
