package app.vire;

import android.app.AlertDialog;
import android.graphics.Color;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gartalin.engine.VirePreferences;

/**
 * A preset item of the settings screen. A click applies the preset and closes the screen; a "save"
 * item asks a name and saves the current settings as a preset (SavePresetClickListener). A user
 * preset shows a delete button.
 */
public final class DialogActivity extends Preference implements Preference.OnPreferenceClickListener {

	final String presetName;
	private final String preset;
	private final boolean save;
	private final boolean userPreset;
	final VirePreferences activity;

	public DialogActivity(VirePreferences context, String name, String preset, boolean save, boolean userPreset, VirePreferences activity) {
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
		if (!this.userPreset) return;
		LinearLayout layout = (LinearLayout) view.findViewById(android.R.id.widget_frame);
		if (layout == null) return;
		// Cleared first, so binding the same view again does not add a second button.
		if (layout.getChildCount() > 0) layout.removeViews(0, layout.getChildCount());
		ImageView deleteButton = new ImageView(this.getContext());
		deleteButton.setBackgroundColor(Color.TRANSPARENT);
		deleteButton.setImageResource(android.R.drawable.ic_menu_delete);
		deleteButton.setOnClickListener(new DeletePresetClickListener(this));
		layout.addView(deleteButton);
		layout.setMinimumWidth(0);
		layout.setPadding(layout.getPaddingLeft(), layout.getPaddingTop(), 24, layout.getPaddingBottom());
		layout.setVisibility(View.VISIBLE);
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
			PresetApplier.instance.applyPreset(this.preset);
			this.activity.finish();
		}
		return true;
	}
}
