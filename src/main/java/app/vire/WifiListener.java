/*
 * Updates the shared WifiStatus fields on each broadcast it gets: the wifi radio flag only from
 * wifi state changes, and the connection state from the active network every time.
 */
package app.vire;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Keeps WifiStatus current from the connectivity and wifi broadcasts.
 */
public final class WifiListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            WifiStatus.wifiEnabled = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)
                    == WifiManager.WIFI_STATE_ENABLED;
        }
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // 0 means no connected network, 1 a connected non-wifi network and 2 a connected wifi one;
        // a null active network counts as 0.
        WifiStatus.state = info != null && info.isConnected() ? (info.getType() == ConnectivityManager.TYPE_WIFI ? 2 : 1) : 0;
        // Set on every broadcast, so a 0 state can be told apart from one never read.
        WifiStatus.stateKnown = true;
    }
}
