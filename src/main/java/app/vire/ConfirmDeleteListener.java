/*
 * Handles the confirm button of the delete-location dialog. It rewrites the stored location list
 * without the entries whose key matches the preference's locationKey, announces the change and
 * closes the settings screen.
 */
package app.vire;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ConfirmDeleteListener implements DialogInterface.OnClickListener {

    private DeleteLocationListener deleteListener;

    ConfirmDeleteListener(DeleteLocationListener listener) {
        deleteListener = listener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        WeatherManager weatherManager = deleteListener.preference.weatherManager;

        String key = deleteListener.preference.locationKey;

        // An empty or absent list means there is nothing to delete, so no event is sent, but the
        // settings screen still closes.
        String locationsJson = weatherManager.prefs.getString("WEATHER_LOCATIONS", "");
        if (locationsJson.length() > 0) {
            try {
                JSONArray root = new JSONArray(locationsJson);

                JSONArray newRoot = new JSONArray();
                // Copies every entry except matching keys, so duplicates that share the key are
                // all dropped together.
                for (int idx = 0; idx < root.length(); idx++) {
                    JSONObject obj = root.getJSONObject(idx);

                    String objKey = obj.getString("key");
                    if (!objKey.equals(key))
                        newRoot.put(obj);
                }

                String newLocationsJson = newRoot.toString();
                SharedPreferences.Editor editor = weatherManager.prefs.edit();
                editor.putString("WEATHER_LOCATIONS", newLocationsJson);
                editor.commit();
            } catch (JSONException e) {
            }

            // Sent even when parsing failed and the stored list was left as it was.
            EventDispatcher.sendEvent("vire.locations_changed", 42, "");
        }

        deleteListener.preference.settings.finish();
    }
}
