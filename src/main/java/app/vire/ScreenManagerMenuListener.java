/*
 * Menu-item listener that sends the core.screen_manager event with code 20 and an empty payload,
 * and reports the click as handled.
 */
package app.vire;

import android.view.MenuItem;

import com.gartalin.launcher.VireLauncher;

public final class ScreenManagerMenuListener implements MenuItem.OnMenuItemClickListener {

	private VireLauncher launcher;
	
	public ScreenManagerMenuListener(VireLauncher launcher) {
		this.launcher = launcher;
	}
	
	@Override
	public final boolean onMenuItemClick(MenuItem arg0) {
		EventDispatcher.sendEvent("core.screen_manager", 20, "");
		return true;
	}

	
	
}
