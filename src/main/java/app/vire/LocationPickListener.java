/*
 * Handles a tap on one search result. The chosen location is appended to the stored location list,
 * saved, announced, made the current location and refreshed, and then the settings screen closes.
 */
package app.vire;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LocationPickListener implements DialogInterface.OnClickListener {

    private ShowCompletionsRunnable completions;

    LocationPickListener(ShowCompletionsRunnable owner) {
        completions = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // which is the tapped row index; it lines up with locations because the dialog's names
        // were built from that array in the same order.
        WeatherManager.WeatherLocation selectedLocation = completions.locations[which];
        String name = selectedLocation.name;
        String key = selectedLocation.key;

        // Switches off following the device position before storing the pick; with false, the
        // stored current-location key is left for setCurrentLocation to replace.
        completions.threadOwner.preference.weatherManager.setUseCurrentLocation(false);

        WeatherManager weatherManager = completions.threadOwner.preference.weatherManager;

        JSONArray root = null;
        // A missing or unparsable list starts a new one, so a corrupt stored list is replaced by
        // one holding only this pick.
        if (weatherManager.prefs.contains("WEATHER_LOCATIONS")) {
            String locationsJson = weatherManager.prefs.getString("WEATHER_LOCATIONS", "");
            try {
                root = new JSONArray(locationsJson);
            } catch (JSONException e) {
                root = new JSONArray();
            }
        } else {
            root = new JSONArray();
        }

        //add to our list
        JSONObject obj = new JSONObject();
        try {
            obj.put("name", name);
            obj.put("key", key);

            // Appended even if an entry with the same key is already stored.
            root.put(obj);
        } catch (JSONException e) {
            //shouldn't happen anyway...
            completions.threadOwner.preference.weatherManager.setCurrentLocation(name, key);
            completions.threadOwner.preference.weatherManager.refreshIfEnabled();
            completions.threadOwner.preference.settings.finish();
            return;
        }

        //save to the shared prefs
        String newLocationsJson = root.toString();
        SharedPreferences.Editor editor = weatherManager.prefs.edit();
        editor.putString("WEATHER_LOCATIONS", newLocationsJson);
        editor.commit();

        EventDispatcher.sendEvent("vire.locations_changed", 42, "");

        // setCurrentLocation sets locationChanged, so the refresh fetches new conditions even when
        // the cached ones are under an hour old.
        completions.threadOwner.preference.weatherManager.setCurrentLocation(name, key);
        completions.threadOwner.preference.weatherManager.refreshIfEnabled();
        completions.threadOwner.preference.settings.finish();
    }
}
