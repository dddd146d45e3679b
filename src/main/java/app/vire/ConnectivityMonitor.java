/*
 * Listens for connectivity and wifi state broadcasts through a WifiListener, and lets the engine
 * start or check activities and forward gestures. register() sets WifiStatus.wifiEnabled and runs
 * the listener once on a connectivity intent it builds itself, so state is known before the first
 * broadcast arrives. unregister() does nothing when the receiver is not registered.
 */
package app.vire;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Follows connectivity and wifi for WifiStatus, and opens what the engine names.
 */
public final class ConnectivityMonitor {
    private final WifiListener listener = new WifiListener();
    private boolean registered = false;

    public void register(Context context) {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        context.registerReceiver(listener, filter);
        registered = true;
        WifiStatus.wifiEnabled = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
        listener.onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unregister(Context context) {
        // The flag stops a second call, or one before register(), from unregistering a receiver
        // that is not registered, which would throw.
        if (registered) context.unregisterReceiver(listener);
        registered = false;
    }

    /** Starts an activity for action on uri with the given type; result[0] is 1 when one started. */
    public void 鷭(int[] result, String action, String uri, String type) {
        Intent intent = new Intent(action);
        // setDataAndType keeps both values, because calling setData and setType one after the
        // other would clear the one set first.
        intent.setDataAndType(uri != null ? Uri.parse(uri) : null, type);
        result[0] = start(intent);
    }

    /** Starts an activity for action on uri; result[0] is 1 when one started. */
    public void 鷭(int[] result, String action, String uri) {
        Intent intent = new Intent(action);
        if (uri != null) intent.setData(Uri.parse(uri));
        result[0] = start(intent);
    }

    /** Hands a gesture (pointer ids, actions, position and text) to the listeners of eventId. */
    public void 鷭(String eventId, int[] pointerIds, int[] actions, float x, float y, String text) throws Throwable {
        JSONObject json = new JSONObject();
        try {
            // The int arrays become JSON arrays. A non-finite x or y makes put throw, and then
            // nothing is dispatched.
            json.put("pointers", new JSONArray(pointerIds));
            json.put("actions", new JSONArray(actions));
            json.put("x", x);
            json.put("y", y);
            json.put("text", text);
        } catch (JSONException e) {
            return;
        }
        // getBytes() uses the platform default charset, which is UTF-8 on Android.
        EventDispatcher.dispatchEvent(eventId, 0, json.toString().getBytes());
    }

    /** result[0] is 1 when some activity can handle action on uri, without starting it. */
    public void 櫯(int[] result, String action, String uri) {
        VireActivity activity = VireActivity.getInstance();
        Intent intent = new Intent(action);
        if (uri != null) intent.setData(Uri.parse(uri));
        // Gives 0 both when no activity is running and when nothing resolves the intent.
        result[0] = activity != null && intent.resolveActivity(activity.getPackageManager()) != null ? 1 : 0;
    }

    private static int start(Intent intent) {
        VireActivity activity = VireActivity.getInstance();
        if (activity == null) return 0;
        try {
            activity.startActivity(intent);
            return 1;
        } catch (ActivityNotFoundException e) {
            // Only ActivityNotFoundException is caught here; 0 then means nothing could take the
            // intent.
            return 0;
        }
    }
}
