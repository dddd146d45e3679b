/*
 * Wraps the static EventDispatcher, so listeners added through any EventBus share one registry.
 * The bus itself keeps a render thread for frame requests, a started flag and a map of layouts
 * keyed by name. Frame requests do nothing until renderThread is set.
 */
package app.vire;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.gartalin.engine.VireJNI;

/**
 * The engine's side of the event dispatcher for one screen: adds and ends listeners, binds widget
 * layers by name and restarts the engine.
 */
public class EventBus {
    public EngineRenderThread renderThread = null;
    public LauncherReceiver receiver = null;
    public Object billingManager = null;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds one layout per name; binding a name again replaces the earlier layout.
     */
    private final java.util.HashMap<String, ScreenLayout> layouts = new java.util.HashMap<String, ScreenLayout>();
    private boolean started = false;

    public EventBus(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void addListener(String messageId, MessageListener listener) {
        EventDispatcher.addListener(messageId, listener);
    }

    public void removeListener(String messageId, MessageListener listener) {
        EventDispatcher.removeListener(messageId, listener);
    }

    /**
     * Ends a listener's turn on messageId once the dispatch that called it is over, since removing
     * it inside EventDispatcher's loop would throw.
     */
    public void request(final String messageId, final MessageListener listener) {
        // Posted to the main looper, so the removal runs as a later message even when this is
        // called on the main thread.
        handler.post(new Runnable() {
            public void run() {
                EventDispatcher.removeListener(messageId, listener);
            }
        });
    }

    public void start() {
        started = true;
    }

    public void bindLayout(String name, ScreenLayout layout) {
        layouts.put(name, layout);
    }

    public void unbindLayout(String name, ScreenLayout layout) {
        // Removal goes by name alone.
        layouts.remove(name);
    }

    /** Restarts the engine with the given configuration, or with the launcher's current one. */
    public static void dispatch(String[] config) {
        VireJNI.restartEngine(config != null ? config : VireActivity.currentConfig());
    }

    /** Requests one frame from the render thread. */
    public void 鷭() {
        if (renderThread != null) renderThread.releasePermits(1);
    }

    /** Tops the render thread's waiting frames up to count; id names the asking engine part. */
    public void 鷭(int id, int count) {
        // With count 3 and one permit waiting, 2 are released; a count at or below the waiting
        // permits releases none.
        if (renderThread != null) renderThread.releasePermits(count);
    }

    /** Tells whether the screen this bus belongs to has started. */
    public boolean 櫯() {
        return started;
    }
}
