/*
 * Menu-item listener that sends the ui.toggle_group_lock event with code 0 and an empty payload,
 * and reports the click as handled.
 */
package app.vire;

import android.view.MenuItem;

import com.gartalin.launcher.VireLauncher;

public final class ToggleGroupLockMenuListener implements MenuItem.OnMenuItemClickListener {

	private VireLauncher launcher;
	
	public ToggleGroupLockMenuListener(VireLauncher launcher) {
		this.launcher = launcher;
	}
	
	@Override
	public final boolean onMenuItemClick(MenuItem arg0) {
		EventDispatcher.sendEvent("ui.toggle_group_lock", 0, "");
		return true;
	}

	
	
}
