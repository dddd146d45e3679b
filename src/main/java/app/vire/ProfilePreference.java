/*
 * Binds and handles profile rows. onBindView colours the title and, for apply rows, adds a delete
 * button through showDeleteButton, which PresetPreference also uses. Every click goes through the
 * ProfileManager instance, and with none the click is ignored. Create always opens a dialog, and
 * export opens one when the file already exists. In those cases the screen closes only once the OK
 * handler has acted.
 */
package app.vire;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartalin.engine.VirePreferences;

/**
 * A profile item of the settings screen; the template's item_type picks what a click does:
 * 0 applies the profile named profileName (and shows a delete button), 1 creates a profile under a
 * name the user types, 2 imports a profile file, 3 exports the current profile. Each closes the
 * screen once it has acted.
 */
public final class ProfilePreference extends Preference implements Preference.OnPreferenceClickListener {

	/**
	 * The possible values of itemType. Any other value makes a click do nothing except report it
	 * handled.
	 */
	static final int APPLY = 0;
	static final int CREATE = 1;
	static final int IMPORT = 2;
	static final int EXPORT = 3;

	final String profileName;
	final VirePreferences activity;
	private final int itemType;
	/**
	 * Set as the title text colour every time the row is bound.
	 */
	private final int titleColor;

	public ProfilePreference(VirePreferences context, String name, VirePreferences activity, int itemType, int color) {
		super(context);
		this.profileName = name;
		this.activity = activity;
		this.itemType = itemType;
		this.titleColor = color;
		this.setOnPreferenceClickListener(this);
		// Not persisted: a click acts on the profiles instead.
		this.setPersistent(false);
	}

	@Override
	protected final void onBindView(View view) {
		super.onBindView(view);
		// The current profile's title is shown in the highlight colour.
		TextView title = (TextView) view.findViewById(android.R.id.title);
		if (title != null) title.setTextColor(this.titleColor);
		if (this.itemType != APPLY) return;
		showDeleteButton(view, new DeleteProfileClickListener(this));
	}

	/** Puts one delete button, with the given listener, in the item's widget frame. */
	static void showDeleteButton(View view, View.OnClickListener listener) {
		// Rows whose layout has no widget frame get no button.
		LinearLayout layout = (LinearLayout) view.findViewById(android.R.id.widget_frame);
		if (layout == null) return;
		// Cleared first, so binding the same view again does not add a second button.
		if (layout.getChildCount() > 0) layout.removeViews(0, layout.getChildCount());
		ImageView deleteButton = new ImageView(view.getContext());
		deleteButton.setBackgroundColor(Color.TRANSPARENT);
		deleteButton.setImageResource(android.R.drawable.ic_menu_delete);
		deleteButton.setOnClickListener(listener);
		layout.addView(deleteButton);
		// Clears the frame's minimum width and sets a right padding of 24 pixels, keeping the
		// other paddings. The frame is made visible so the button shows even where it started
		// hidden.
		layout.setMinimumWidth(0);
		layout.setPadding(layout.getPaddingLeft(), layout.getPaddingTop(), 24, layout.getPaddingBottom());
		layout.setVisibility(View.VISIBLE);
	}

	@Override
	public final boolean onPreferenceClick(Preference preference) {
		final ProfileManager manager = ProfileManager.getInstance();
		// Without a ProfileManager the click is still reported handled.
		if (manager == null) return true;
		if (this.itemType == APPLY) {
			// An existing profile is applied with both flags false. Only the create path below
			// passes true as the first flag.
			manager.applyProfile(this.profileName, false, false);
			this.activity.finish();
		} else if (this.itemType == CREATE) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this.getContext());
			alert.setMessage(StringIds.new_profile_name);
			final EditText input = new EditText(this.getContext());
			input.requestFocus();
			alert.setView(input);
			alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The name is trimmed, so " a " and "a" name the same profile, and a name of
					// only spaces counts as empty.
					String name = input.getText().toString().trim();
					// An empty name creates nothing.
					if (name.length() == 0) return;
					// A duplicate name only shows a toast. The dialog closes and the settings
					// screen stays open.
					if (manager.containsProfile(name)) {
						new ShowStringToast(manager, "", StringIds.profile_exists, Toast.LENGTH_SHORT).run();
						return;
					}
					new ShowStringToast(manager, name, StringIds.creating_profile, Toast.LENGTH_SHORT).run();
					// The name is added to the list before applyProfile runs.
					manager.addProfileName(name);
					// true: the engine starts the new profile with a fresh state
					manager.applyProfile(name, true, false);
					activity.finish();
				}
			});
			alert.setNegativeButton(android.R.string.cancel, new IgnoreCancelListener(this));
			alert.show();
		} else if (this.itemType == IMPORT) {
			ProfileManager.openFilePicker();
			// The settings screen closes at once, without waiting for the picker.
			this.activity.finish();
		} else if (this.itemType == EXPORT) {
			if (manager.profileFileExists(false, null)) {
				// The current profile's file is already there: ask before overwriting it.
				AlertDialog.Builder alert = new AlertDialog.Builder(this.getContext());
				alert.setMessage(StringIds.file_exists);
				alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Runs only when the user confirms overwriting the existing file.
						exportCurrent(manager);
					}
				});
				alert.setNegativeButton(android.R.string.cancel, new ExportOverwriteCancelListener(this));
				alert.show();
			} else {
				exportCurrent(manager);
			}
		}
		return true;
	}

	private void exportCurrent(ProfileManager manager) {
		try {
			// Exports under the stored PROFILE_CURRENT name, which is empty when none is stored.
			manager.exportProfile(manager.preferences.getString("PROFILE_CURRENT", ""), false);
		} catch (Throwable e) {
			// Any failure, checked or not, is rethrown unchecked. This skips the finish below, so
			// the screen stays open when export fails.
			throw new RuntimeException(e);
		}
		this.activity.finish();
	}
}
