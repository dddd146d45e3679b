/*
 * Menu-item listener that starts the stored settings activity class, passing main under the
 * settings_key extra; the intent uses the stored context and is launched through the stored
 * activity.
 */
package app.vire;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

public final class MainSettingsMenuListener implements MenuItem.OnMenuItemClickListener {

	private VireActivity activity;
	private Context context;
	private Class settingsClass;
	
	public MainSettingsMenuListener(VireActivity activity, Context context, Class settingsClass) {
		this.activity = activity;
		this.context = context;
		this.settingsClass = settingsClass;
	}
	
	@Override
	public final boolean onMenuItemClick(MenuItem item) {
		Intent intent = new Intent(this.context, this.settingsClass);
		intent.putExtra("settings_key", "main");
		this.activity.startActivity(intent);
		// Returning true marks the menu click as handled, so no further menu handling runs.
		return true;
	}
	
	
	
}
