/*
 * Positive-button handler of the preset-name dialog. For a name that is not blank after trimming,
 * it shows a saving toast if an activity exists. It then copies the marked shared preferences into
 * a JSON preset and sends the name and preset as a save event. The owning activity is finished in
 * every case, including a blank name.
 */
package app.vire;

import android.content.DialogInterface;
import android.widget.EditText;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class SavePresetClickListener implements DialogInterface.OnClickListener {

	private PresetPreference dialogOwner;

	private EditText input;

	SavePresetClickListener(PresetPreference dialogActivity, EditText input) {
		this.dialogOwner = dialogActivity;
		this.input = input;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int which) {
		String name = this.input.getText().toString().trim();
		PresetApplier applier = PresetApplier.instance;
		// A blank or whitespace-only name skips the toast, the collection and the event.
		if (!name.equals("")) {
            int messageId = StringIds.saving_preset;
            // Calling getInstance().runOnUiThread with no activity throws NullPointerException,
            // which is caught so saving continues without the toast.
            try {
                VireActivity.getInstance().runOnUiThread(new ShowPresetToast(applier, messageId));
            } catch (NullPointerException ex) {
                // No activity to show the message on
            }
			
            // JSON value
            JSONObject values = new JSONObject();
            JSONObject preset = new JSONObject();
            
            // Add all of the preferences
            Map<String, ?> allPreferences = applier.preferences.getAll();
            
            // Get keys
            Set<String> keys = allPreferences.keySet();
            for (String key : keys) {
            	
            	Object thisPreference = allPreferences.get(key);
            	// Both markers are stripped, so __engine_config__volume becomes volume. The filter
            	// below keeps a key that contained __os_specific__, or one that had a marker and
            	// does not reduce to wallpaper; a key with no marker is dropped.
            	String strippedKey = key.replace("__engine_config_restart__", "").replace("__engine_config__", "");
            	
    		    // Ignore some options
    		    if (!strippedKey.contains("__os_specific__") && (strippedKey.equals(key) || strippedKey.equals("wallpaper"))) continue;
            	
        		try {
            		
                	// String / int / boolean / float
                	if (thisPreference instanceof String  || 
                		thisPreference instanceof Integer ||
                		thisPreference instanceof Boolean ||
                		thisPreference instanceof Float) {
                    	
                		// Entries go under the stripped key, so two marker forms of one key
                		// overwrite each other and the last in iteration order wins.
                		preset.put(strippedKey, thisPreference);
                	
                	// is long
                	} else if (thisPreference instanceof Long) {
                	
                		// Longs are narrowed with intValue, so values outside int range wrap; any
                		// other value type is skipped.
                		preset.put(strippedKey, ((Long)thisPreference).intValue());
                	}
        	
        		} catch (JSONException e) {}
            }
	    	
			// name and value
			try {
				// A failure here is ignored, and the event is still sent with whatever values
				// holds.
				values.put("name", name);
				values.put("preset", preset);
		        } catch (Exception e) {
		        	
		        }
		    	
			    // Ask the engine to save the preset
			    EventDispatcher.sendEvent("vire.save_preferences_preset", 42, values.toString());
		
		}
            this.dialogOwner.activity.finish();
	}
	

}
