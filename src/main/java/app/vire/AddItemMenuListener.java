package app.vire;

import android.view.MenuItem;

import com.gartalin.launcher.VireLauncher;

/**
 * Menu item listener that sends a {@code core.add_item} event when clicked.
 */
public final class AddItemMenuListener implements MenuItem.OnMenuItemClickListener {
    private VireLauncher launcher;

    public AddItemMenuListener(VireLauncher lwp) {
        launcher = lwp;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        // Fires "core.add_item" with an empty payload
        EventDispatcher.sendEvent("core.add_item", 16, "");
        // Returning true marks the click as handled, so the menu performs no further handling for
        // it.
        return true;
    }
}
