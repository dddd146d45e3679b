/*
 * Menu-item listener that opens the stored settings activity class with theme under the
 * settings_key extra.
 */
package app.vire;

import android.content.Intent;
import android.view.MenuItem;

import com.gartalin.launcher.VireLauncher;

public final class ThemeSettingsMenuListener implements MenuItem.OnMenuItemClickListener {

	private VireLauncher launcher;
	private VireLauncher targetLauncher;
	private Class settingsClass;
	
	public ThemeSettingsMenuListener(VireLauncher launcher, VireLauncher targetLauncher, Class settingsClass) {
		this.launcher = launcher;
		this.targetLauncher = targetLauncher;
		this.settingsClass = settingsClass;
	}
	
	@Override
	public final boolean onMenuItemClick(MenuItem item) {
		// The intent is built with targetLauncher as its context, but launcher is the one that
		// starts it; both references must be set.
		Intent intent = new Intent (this.targetLauncher, this.settingsClass);
		intent.putExtra("settings_key", "theme");
		this.launcher.startActivity(intent);
		return true;
	}
	
	
	
}
