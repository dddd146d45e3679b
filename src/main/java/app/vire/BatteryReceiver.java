package app.vire;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives battery broadcasts and sends a {@code core.system} event
 * whenever the battery level changes.
 *
 * <p>While {@link BaseConfigHolder#batteryLevel} is still {@code -1}, the level
 * is only recorded without sending an event.
 */
public final class BatteryReceiver extends BroadcastReceiver {
    private BaseConfigHolder owner;

    /** Construct a BatteryReceiver bound to the given BaseConfigHolder owner. */
    public BatteryReceiver(BaseConfigHolder holder) {
        owner = holder;
    }

    @Override
    public final void onReceive(Context ctx, Intent intent) {
        // A broadcast without a level extra reads as 0.
        int level = intent.getIntExtra("level", 0);

        // A broadcast that repeats the stored level sends nothing, so only real changes produce
        // events.
        if (BaseConfigHolder.batteryLevel == -1) {
            // First reception: record the level without notifying
            BaseConfigHolder.batteryLevel = level;
        } else if (BaseConfigHolder.batteryLevel != level) {
            // Level changed: update the stored value and fire event
            BaseConfigHolder.batteryLevel = level;

            JSONObject payload = new JSONObject();
            try {
                payload.put("type", "battery");
                payload.put("enabled", true);
                payload.put("state", BaseConfigHolder.batteryLevel);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The payload is sent even if a put failed, in which case it may lack fields.
            EventDispatcher.sendEvent(
                    "core.system",
                    6,
                    payload.toString());
        }
    }
}
