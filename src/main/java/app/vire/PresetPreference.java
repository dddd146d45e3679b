/*
 * Shows one preset as a row in the settings list. For the save row, a click opens a naming dialog
 * and hands the typed text to SavePresetClickListener. For any other row, a click applies the
 * stored preset JSON through PresetApplier.instance and closes the screen. User presets also get a
 * delete button, bound to DeletePresetClickListener, each time the row view is bound.
 */
package app.vire;

import android.app.AlertDialog;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;

import com.gartalin.engine.VirePreferences;

/**
 * A preset item of the settings screen. A click applies the preset and closes the screen; a "save"
 * item asks a name and saves the current settings as a preset (SavePresetClickListener). A user
 * preset shows a delete button.
 */
public final class PresetPreference extends Preference implements Preference.OnPreferenceClickListener {

	final String presetName;
	/**
	 * The preset's JSON text, in the form PresetApplier.applyPreset takes it. The save row never
	 * reads it.
	 */
	private final String preset;
	private final boolean save;
	private final boolean userPreset;
	final VirePreferences activity;

	public PresetPreference(VirePreferences context, String name, String preset, boolean save, boolean userPreset, VirePreferences activity) {
		super(context);
		this.presetName = name;
		this.preset = preset;
		this.save = save;
		this.userPreset = userPreset;
		this.activity = activity;
		this.setOnPreferenceClickListener(this);
		// Not persisted: a click writes the preset's settings instead.
		this.setPersistent(false);
	}

	@Override
	protected final void onBindView(View view) {
		super.onBindView(view);
		// Built-in presets keep the default widget frame and get no delete button.
		if (!this.userPreset) return;
		ProfilePreference.showDeleteButton(view, new DeletePresetClickListener(this));
	}

	@Override
	public final boolean onPreferenceClick(Preference preference) {
		if (this.save) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this.getContext());
			alert.setMessage(StringIds.new_preset_name);
			EditText input = new EditText(this.getContext());
			input.requestFocus();
			alert.setView(input);
			alert.setPositiveButton(android.R.string.ok, new SavePresetClickListener(this, input));
			alert.setNegativeButton(android.R.string.cancel, new IgnoreClickListener(this));
			alert.show();
		} else {
			// A PresetApplier must already have been constructed, because instance is used here
			// without a null check.
			PresetApplier.instance.applyPreset(this.preset);
			this.activity.finish();
		}
		// Both branches report the click as handled.
		return true;
	}
}
