/*
 * Starts the engine for an embedded window on a thread of its own and runs a licence check through
 * a MessengerClient, whose answer arrives in a ReflectiveRunnable. The static accessors let other
 * classes read and store the verdict and the first-refusal time in the private PREFS file. 櫯(gate)
 * then finishes the hosting activity when the stored verdict is a refusal, while 鷭() and 櫯() open
 * and close the check.
 */
package o;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import com.gartalin.engine.VireJNI;

import java.util.Map;

import app.vire.EventBus;
import app.vire.MessengerClient;
import app.vire.Module;
import app.vire.ReflectiveRunnable;

/**
 * Licence gate of the embedded engine window: brings the window's engine up on its own thread and
 * checks the licence while the window is attached. The verdict and the time of the first refusal
 * are kept in the app's preferences file PREFS, apart from the settings.
 */
public final class 廅 implements Runnable {

    static final String PREFS = "vire_licence";
    static final String KEY_VERDICT = "verdict";
    static final String KEY_FIRST_REFUSAL = "first_refusal";
    static final String LICENSED = "allow";
    static final String REFUSED = "disallow";

    private final Context context;
    private final Module module;
    private final Map<String, String> config;
    private MessengerClient client;

    public 廅(Context context, Module module, Map<String, String> config) {
        this.context = context;
        this.module = module;
        this.config = config;
        // The thread starts inside the constructor after all fields are assigned, so run may begin
        // before the caller continues.
        new Thread(this, "VireEngineStart").start();
    }

    /**
     * Attaches an EventBus to the window and starts it, which ends the window's wait; each config
     * pair goes to the engine first. A window started before keeps its EventBus.
     */
    @Override
    public void run() {
        // Returning early also skips the config pairs, so they are only sent for a window that has
        // not started yet.
        if (module.isReady()) {
            return;
        }
        for (Map.Entry<String, String> pair : config.entrySet()) {
            VireJNI.eventConfigurationChange(pair.getKey(), pair.getValue());
        }
        module.attach(new EventBus(context));
        module.start();
    }

    /** Starts the licence check; the answer reaches ReflectiveRunnable. */
    public void 鷭() {
        // Closing any earlier client first keeps only one check open when this is called again.
        櫯();
        client = new MessengerClient(context);
        client.check(new ReflectiveRunnable(this));
    }

    /** Ends the licence check. */
    public void 櫯() {
        if (client != null) {
            // Nulling the field makes a second 櫯() do nothing.
            client.close();
            client = null;
        }
    }

    private static SharedPreferences prefs(廅 gate) {
        // MODE_PRIVATE limits the file to this app.
        return gate.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The verdict of a licensed run. */
    public static String 鷭(廅 gate) {
        // The gate argument is not used; the constant is always returned.
        return LICENSED;
    }

    /** The verdict of a refused run. */
    public static String ȃ(廅 gate) {
        return REFUSED;
    }

    /** The stored verdict, or null before any answer. */
    public static String ˮ͈(廅 gate) {
        return prefs(gate).getString(KEY_VERDICT, null);
    }

    /** Stores the verdict. */
    public static void 鷭(廅 gate, String verdict) {
        // apply writes to disk in the background, but a read right after it already sees the new
        // value in memory.
        prefs(gate).edit().putString(KEY_VERDICT, verdict).apply();
    }

    /** Now, in milliseconds. */
    public static long ˮ͈() {
        return System.currentTimeMillis();
    }

    /** Stores the time of the first refusal. */
    public static void 鷭(廅 gate, long time) {
        prefs(gate).edit().putLong(KEY_FIRST_REFUSAL, time).apply();
    }

    /**
     * Acts on the stored verdict: a licensed one lets the window run, a refused one closes the
     * activity that hosts the window.
     */
    public static void 櫯(廅 gate) {
        // Any value other than a stored refusal, including null before any answer, returns without
        // action.
        if (!REFUSED.equals(ˮ͈(gate))) {
            return;
        }
        Context host = gate.context;
        // Unwraps ContextWrapper layers until it finds an Activity, since the window's context may
        // wrap one; a context that is neither ends the loop, and nothing is finished.
        while (!(host instanceof Activity) && host instanceof ContextWrapper) {
            host = ((ContextWrapper) host).getBaseContext();
        }
        if (host instanceof Activity) {
            ((Activity) host).finish();
        }
    }
}
