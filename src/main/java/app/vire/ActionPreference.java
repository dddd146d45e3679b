package app.vire;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartalin.engine.VirePreferences;

/**
 * Location preference. Mode 0 uses the current location, mode 1 searches for a location, and mode
 * 2 selects the saved location given by locationName and locationKey.
 */
public final class ActionPreference extends Preference implements Preference.OnPreferenceClickListener {

	private int mode;
	String locationName;
	String locationKey;
	VirePreferences settings;
	WeatherManager weatherManager;
	private View frame;
	private int titleColor;
	
	// Runs a location search on a background thread
	static void searchLocation(ActionPreference preference, String query) {
		new LocationSearchThread(preference, query).start();
	}
	
	public ActionPreference(VirePreferences context, String locationName, String locationKey, int mode, VirePreferences settings, int color) {
		super(context);
		this.locationName = locationName;
		this.locationKey = locationKey;
		this.mode = mode;
		this.settings = settings;

		//handle clicks on this preference
		this.setOnPreferenceClickListener(this);
		// Not persisted. Clicks pass their choice to the weather manager instead.
		this.setPersistent(false);
		this.setEnabled(true);

		//get the weather manager
		this.weatherManager = WeatherManager.getInstance();
		this.titleColor = color;
	}
	
	@Override
	protected final void onBindView (View view) {
		super.onBindView(view);
		
		// Save the frame
		this.frame = view;
		
		// Set the title colour
		TextView title = (TextView) view.findViewById(android.R.id.title);
		// The title colour comes from the constructor, not from the theme.
		title.setTextColor(this.titleColor);
		
		// If this is a saved location, show a delete button
		if (this.frame != null && this.mode == 2) {
			
			// Get view(s)
			LinearLayout layout = (LinearLayout) this.frame.findViewById(android.R.id.widget_frame);
			// Layouts without a widget frame get no delete button.
			if (layout == null) return;
			ImageView deleteButton = new ImageView(this.getContext());
			
			// Get the number of children, and remove them
			int children = layout.getChildCount();
			// Existing children are cleared so rebinding the same view does not stack extra
			// buttons.
			if (children > 0) layout.removeViews(0, children);
			
			// Add the button to view
			layout.addView(deleteButton);
			
			// Fix background
			Context context = this.getContext();
			Resources resources;
			try {
				// The class name comes from decodeLookup, and getResources is called on the
				// context by reflection. A failure rethrows the underlying cause.
				resources = (Resources) Class.forName(decodeLookup(0, 0)).getMethod("getResources", (Class<?>[]) null).invoke(context, (Object[]) null);
			} catch (Throwable e) {
				throw sneakyThrow(e.getCause());
			}
			deleteButton.setBackgroundColor(resources.getColor(android.R.color.transparent));
			
			// Set click listener
			deleteButton.setOnClickListener(new DeleteLocationListener(this));
			
			// Set icon
			deleteButton.setImageResource(android.R.drawable.ic_menu_delete);
			
			// Visible
			layout.setMinimumWidth(0);
			// Only the right padding is changed, to 24 pixels.
			layout.setPadding(layout.getPaddingLeft(), layout.getPaddingTop(), 24, layout.getPaddingBottom());
			layout.setVisibility(View.VISIBLE);
		}
		
	}

	
	@Override
	public final boolean onPreferenceClick(Preference preference) {
		//if current location is selected
		if (this.mode == 0) {
			//set the settings to 'use current location'
			this.weatherManager.setUseCurrentLocation(true);
			//force update of weather
			this.weatherManager.refreshIfEnabled();
			//finish the activity
			this.settings.finish();
			//if search option is selected
		}else if (this.mode == 1){
			
            //construct a new dialog
			AlertDialog.Builder alert = new AlertDialog.Builder(this.getContext());
			Context context = this.getContext();
			CharSequence message;
			try {
				// Reads the dialog message by reflection, the same way as in onBindView.
				message = (CharSequence) Class.forName(decodeLookup(0, 0)).getMethod("getString", int.class).invoke(context, StringIds.new_location_name);
			} catch (Throwable e) {
				throw sneakyThrow(e.getCause());
			}
			alert.setMessage(message);
			
			// Create an edittext and request focus
			EditText queryInput = new EditText(this.getContext());
			queryInput.requestFocus();
			
			// Set the edittexts
			alert.setView(queryInput);

            //set the call for the positive button
			alert.setPositiveButton(StringIds.search, new SearchConfirmListener(this, queryInput));
            alert.setNegativeButton(android.R.string.cancel, new SearchCancelListener(this));
            alert.show();
			
			//if a saved location is selected
		}else if (this.mode == 2){
			//set the settings to not use the current location
			this.weatherManager.setUseCurrentLocation(false);
			//set the current location
			this.weatherManager.setCurrentLocation(this.locationName, this.locationKey);
			//fetch the data
			this.weatherManager.refreshIfEnabled();
			//close the settings screen
			this.settings.finish();
			
		}
		// Returns true for every mode, including unknown modes, which do nothing.
		return true;
	}
	
	private static final byte[] encodedLabel = new byte[] { 21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29, 52, 7, 14, -7, 27, 4 };
	
	/**
	 * Produces 23 bytes. The first is key + 97, and each next byte adds the following table entry
	 * minus 8. The table has 22 entries and 22 are read, so limit must be 0. Each byte becomes one
	 * char whose high byte is 0.
	 */
	private static String decodeLookup(int key, int limit) {
		byte [] data = encodedLabel;
		int index = 0;
		int counter = key + 97;
		byte [] cipher = new byte[23];
		if (data == null) {
			limit++;
			counter = 23 + 0 - 8;
		}
		while (true) {
			cipher[index] = (byte) counter;
			index++;
			if (index >= 23) {
				return new String(cipher, 0);
			}
			byte current = data[limit];
			limit++;
			counter = counter + current - 8;
		}
	}
	
	// Rethrows the cause of a failed reflective call unchanged
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Erasure makes the cast unchecked, so checked exceptions escape undeclared. The return
		// type lets callers write "throw sneakyThrow(...)".
		throw (T) thrown;
	}
	
}
