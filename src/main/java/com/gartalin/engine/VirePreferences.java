/*
 * Builds preference screens at runtime from JSON templates held in a static cache. Callers store
 * one template string per key with cacheSettings. onCreate takes the key from the "settings_key"
 * extra or falls back to "main", and showScreen parses that key's cached JSON array.
 * buildPreferences turns each object into a Preference and recurses into nested screens and
 * categories. Preferences bound to engine config get keys prefixed by a restart or no-restart
 * marker, a stale value under the other prefix is removed, and defaults are seeded into
 * VireActivity's configValues and, for booleans, into SharedPreferences. With no cached template
 * for the key, the screen stays empty.
 */
package com.gartalin.engine;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.util.HashMap;

import app.vire.ActionPreference;
import app.vire.ColorPickerPreference;
import app.vire.PresetPreference;
import app.vire.ProfilePreference;
import app.vire.PresetApplier;
import app.vire.StringIds;
import app.vire.UrlPreferenceClickListener;
import app.vire.VireActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirePreferences extends PreferenceActivity {

	// a static local cache that stores the preference templates (JSON strings)
	private static HashMap settingsCache = new HashMap();

	// The preference store
	private SharedPreferences prefs;
	
	/**
	 * ARGB title colors. selectedColor marks the entry that matches the stored current profile or
	 * weather location.
	 */
	private final int noColor = 0xffffffff;
	private final int selectedColor = 0xff33b6e6;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Must be set before showScreen, since buildPreferences reads these prefs.
        prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        // presets of this screen read and write these settings
        new PresetApplier(this.getApplicationContext(), prefs);
        String key = getIntent().getStringExtra("settings_key");
        if(key != null) {
	    	// An empty screen is installed first because buildPreferences adds into
	    	// getPreferenceScreen.
	    	setPreferenceScreen(getPreferenceManager().createPreferenceScreen(this));
	    	if(key.equals("theme"))
	    		setTitle(getString(StringIds.Theme_Settings));
	    	showScreen(key);
        } else {

        	setPreferenceScreen(getPreferenceManager().createPreferenceScreen(this));
	    	setTitle(getString(StringIds.Wallpaper_Settings));

        	showScreen("main");
        }

	}

	// Build preference objects from a JSON array and add them to the group
	private void buildPreferences(PreferenceGroup group, JSONArray jsonArray) throws JSONException {

		// convert the JSON array to a list of preferences
		for(int i=0; i<jsonArray.length(); i++) {
			
			JSONObject jsonObject;
			try {
				// Array entries that are not JSON objects are skipped.
				jsonObject = jsonArray.getJSONObject(i);
			} catch (Exception e) {
				continue;
			}
			Preference preference = null;
			boolean forceSeparate = false;
			
			// A missing "type" throws JSONException, which ends the whole build in showScreen.
			// Preferences already added stay on screen.
			String type = jsonObject.getString("type");

			if(type.equals("ListSetting")) {
				JSONArray list = jsonObject.getJSONArray("list");
				// Parallel arrays of display names and stored values. For example,
				// [{"name":"Low","value":"0"}] gives entries ["Low"] and entryValues ["0"].
				String[] entries = new String[list.length()];
				String[] entryValues = new String[list.length()];
				for(int j=0; j<list.length(); j++) {
					JSONObject jitem = list.getJSONObject(j);
					String entry = jitem.getString("name");
					String entryValue = jitem.getString("value");
					entries[j] = entry;
					entryValues[j] = entryValue;
				}
				ListPreference lp = new ListPreference(this);
				lp.setEntries(entries);
				lp.setEntryValues(entryValues);
				preference = lp;
			} else if (type.equals("Setting")) {
				preference = new Preference(this);
			} else if (type.equals("CheckBoxSetting")) {
				preference = new CheckBoxPreference(this);
			} else if (type.equals("EditTextSetting")) {
				preference = new EditTextPreference(this);
			} else if(type.equals("ColorPicker")) {
				ColorPickerPreference cpPref = new ColorPickerPreference(this);
				cpPref.alphaEnabled = jsonObject.optBoolean("enable_alpha", false);
				preference = cpPref;
			} else if(type.equals("SettingsView")) {
				preference = getPreferenceManager().createPreferenceScreen(this);
				// Marks a container whose own "list" is built into it after it is added.
				forceSeparate = true;
			} else if(type.equals("SettingsGroup")) {
				preference = new PreferenceCategory(this);
				forceSeparate = true;
			} else if(type.equals("PresetSetting")) {
				String name = jsonObject.getString("name");
				String preset = jsonObject.getString("preset");
				boolean save = jsonObject.optBoolean("save", false);
				boolean userPreset = jsonObject.optBoolean("user_preset", false);
				preference = new PresetPreference(this, name, preset, save, userPreset, this);
			} else if(type.equals("ProfileSetting")) {
				String name = jsonObject.getString("name");
				int itemType = jsonObject.optInt("item_type");
				int titleColor = noColor;
				// The title is highlighted when the stored PROFILE_CURRENT equals this item's
				// name.
				if(prefs.getString("PROFILE_CURRENT","").equals(name))
					titleColor = selectedColor;
				preference = new ProfilePreference(this, name, this, itemType, titleColor); 
			} else if(type.equals("WeatherSetting")) {
				String name = jsonObject.getString("name");
				String location = jsonObject.optString("location_key", "");
				int mode = jsonObject.optInt("item_type", 0);
				String currentLocation = prefs.getString("WEATHER_CURRENT_LOCATION", "");
				int titleColor = noColor;
				// Mode 0 is highlighted when the current location is "0", and mode 2 when it
				// equals location_key. Other modes keep noColor.
				if(mode == 0 && currentLocation.equals("0"))
					titleColor = selectedColor;
				if(mode == 2 && currentLocation.equals(location))
					titleColor = selectedColor;
				preference = new ActionPreference(this, name, location, mode, this, titleColor);
			}
			else {
				// Unknown types are skipped without adding anything.
				continue;
			}
			
			
			String name = jsonObject.optString("name", "");
			String summary = jsonObject.optString("summary", null);
			String config = jsonObject.optString("config", null);
			String address = jsonObject.optString("address", "");
			boolean restartEngine = jsonObject.optBoolean("restart_engine", false);
			boolean enabled = jsonObject.optBoolean("enabled", true);

			Object defaultObject = jsonObject.opt("default_value");
			preference.setTitle(name);
			if(summary != null)
				preference.setSummary(summary);

			if(defaultObject != null) {
				preference.setDefaultValue(defaultObject);
			}

			if(config != null) {
				// For example, config "fps" with restart_engine true gives key
				// "__engine_config_restart__fps", and any value stored under
				// "__engine_config__fps" is removed. This keeps one setting from living under both
				// prefixes.
				preference.setKey((restartEngine ? "__engine_config_restart__" : "__engine_config__") + config);
				// if a value was previously saved under the other key type, delete it
				String otherKey = (restartEngine ? "__engine_config__" : "__engine_config_restart__") + config;
				SharedPreferences.Editor editor;
				if(prefs.contains(otherKey)) {
					(editor = prefs.edit()).remove(otherKey);
					editor.commit();
				}

				if(defaultObject != null) {
					String sDefault = defaultObject.toString();
					// Set the default just once in the active object
					if (VireActivity.instance != null &&
							VireActivity.instance.configValues.get(config) == null)
						VireActivity.instance.configValues.put(config, sDefault);

					// Only Boolean defaults are written straight into prefs, and only when no
					// value exists yet. Other types rely on setDefaultValue.
					if (defaultObject instanceof Boolean) {
						String csName = restartEngine ? "__engine_config_restart__" + config : "__engine_config__" + config;
						if(!prefs.contains(csName)) {
							prefs.edit().putBoolean(csName, (Boolean) defaultObject).commit();
						}
					}
				}


			}

			if(!enabled)
				preference.setEnabled(false);
			
			// Only an address exactly equal to one of the two fixed strings gets a click listener.
			// Any other address gets none.
			if(address.equals("http://www.studio.example")) {
				preference.setOnPreferenceClickListener(new UrlPreferenceClickListener(this, address));
			} else if(address.equals("https://play.google.com/store/apps/developer?id=studio")){
				preference.setOnPreferenceClickListener(new UrlPreferenceClickListener(this, address));
			}
			
			preference.setPersistent(true);
			
			group.addPreference(preference);
			if(forceSeparate) {
				// Containers must carry a "list" array, or a JSONException ends the build.
				JSONArray innerList = jsonObject.getJSONArray("list");
				buildPreferences((PreferenceGroup)preference, innerList);
			}
			
		}
	}

	// Look up the cached JSON for the screen and build its preferences.
	private void showScreen(String id) {
		
		// A screen with no cached template is left empty.
		String screen = (String)(settingsCache.get(id));
		if(screen == null) {
			return;
		}
	
		JSONArray root = null;
		try {
			PreferenceScreen prefScreen = getPreferenceScreen();
			prefScreen.setPersistent(true);
			root = new JSONArray(screen);
			buildPreferences(prefScreen, root);
		} catch (JSONException e) {
			// A parse error abandons the rest of the screen, and preferences added before it
			// remain.
			e.getMessage();
		}
	}
	
	public static void cacheSettings(String key, String settings) {
		// settings must be non-null. An empty string removes the key instead of caching it.
		if(settings.length() == 0) {
			settingsCache.remove(key);
			return;
		}
		settingsCache.put(key, settings);
	}
	
	public static final boolean hasSettings(String key) {
		// True only for non-empty templates, since cacheSettings removes the key when given an
		// empty one.
		return settingsCache.containsKey(key);
	}
	
}
