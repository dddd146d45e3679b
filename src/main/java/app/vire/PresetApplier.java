/*
 * Applies a preset by writing each of its values into the shared preferences under its storage key
 * and handing each one to the engine. Every applier that is constructed makes itself the static
 * instance, and PresetPreference applies a clicked preset through that instance. The storage key
 * depends on the preferences this applier already holds. A setting counts as a restart setting
 * only if its restart-prefixed key is already stored.
 */
package app.vire;

import android.content.Context;
import android.content.SharedPreferences;

import com.gartalin.engine.VireJNI;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the settings the presets read and write. A preset is a JSON object of engine settings
 * (config names without prefix, as vire.save_preferences_preset stores them).
 */
public final class PresetApplier {

    /**
     * Prefixes of the stored keys. Preset names carry neither of the first two. Os-specific names
     * contain the third and are stored exactly as they are.
     */
    private static final String enginePrefix = "__engine_config__";
    private static final String engineRestartPrefix = "__engine_config_restart__";
    private static final String osSpecificPrefix = "__os_specific__";

    // the holder of the settings screen opened last
    public static PresetApplier instance = null;
    final Context context;
    final SharedPreferences preferences;

    public PresetApplier(Context context, SharedPreferences preferences) {
        this.context = context;
        this.preferences = preferences;
        // The applier constructed last is the one PresetPreference reaches; earlier ones remain
        // usable only through references held elsewhere.
        instance = this;
    }

    /**
     * Writes each value of the preset under the key its setting is stored with (the restart prefix
     * when the setting has it, the live prefix otherwise) and hands it to the engine. Os-specific
     * values (the custom wallpaper's) are stored under their own key and announced to the engine
     * as a wallpaper update, as restoreSettings does. Malformed preset JSON applies nothing.
     */
    public void applyPreset(String preset) {
        JSONObject values;
        try {
            values = new JSONObject(preset);
        } catch (JSONException e) {
            return;
        }
        new ShowPresetToast(this, StringIds.applying_preset).run();
        SharedPreferences.Editor editor = preferences.edit();
        boolean wallpaperChanged = false;
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String config = keys.next();
            Object value = values.opt(config);
            boolean osSpecific = config.contains(osSpecificPrefix);
            // For a config named x, the key is __engine_config_restart__x when that key already
            // exists and __engine_config__x otherwise. Any name containing __os_specific__ is used
            // unchanged.
            String key = osSpecific ? config : (preferences.contains(engineRestartPrefix + config) ? engineRestartPrefix : enginePrefix) + config;
            // JSON numbers arrive as Integer, Long or Double; settings hold int and float
            if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Integer || value instanceof Long) {
                editor.putInt(key, ((Number) value).intValue());
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, ((Boolean) value).booleanValue());
            } else if (value instanceof Double || value instanceof Float) {
                editor.putFloat(key, ((Number) value).floatValue());
            } else {
                // Nulls, nested objects and arrays fall through to here, so nothing is stored or
                // sent for them and they do not count as a wallpaper change.
                continue;
            }
            // Os-specific values are not sent one at a time. After the commit a single wallpaper
            // update stands for all of them.
            if (osSpecific)
                wallpaperChanged = true;
            else
                VireActivity.applySetting(config, String.valueOf(value));
        }
        // commit writes synchronously, so every value is stored before the engine is told of a
        // wallpaper update below.
        editor.commit();
        if (wallpaperChanged)
            VireJNI.wallPaperUpdated();
    }
}
