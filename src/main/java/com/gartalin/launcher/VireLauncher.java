/*
 * Extends the engine's activity only to fill the options menu. The inherited menu is built first,
 * the launcher's XML menu is inflated on top of it, and each of six items gets its listener, two
 * of them opening VirePreferences.
 */
package com.gartalin.launcher;

import android.view.Menu;

import com.gartalin.engine.VirePreferences;

import app.vire.AddItemMenuListener;
import app.vire.MainSettingsMenuListener;
import app.vire.ScreenManagerMenuListener;
import app.vire.ThemeSettingsMenuListener;
import app.vire.ToggleGroupLockMenuListener;
import app.vire.VireActivity;
import app.vire.WallpaperMenuListener;

/**
 * The home screen: the engine's activity with the launcher's options menu.
 */
public class VireLauncher extends VireActivity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Calling super first keeps whatever the base activity adds to the menu.
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.options_menu, menu);
        // Each of these ids must exist in options_menu, because findItem returns null for an item
        // it does not find.
        menu.findItem(R.id.add_item).setOnMenuItemClickListener(new AddItemMenuListener(this));
        menu.findItem(R.id.screen_manager).setOnMenuItemClickListener(new ScreenManagerMenuListener(this));
        menu.findItem(R.id.toggle_group_lock).setOnMenuItemClickListener(new ToggleGroupLockMenuListener(this));
        menu.findItem(R.id.wallpaper).setOnMenuItemClickListener(new WallpaperMenuListener(this));
        menu.findItem(R.id.theme_settings).setOnMenuItemClickListener(new ThemeSettingsMenuListener(this, this, VirePreferences.class));
        menu.findItem(R.id.Settings).setOnMenuItemClickListener(new MainSettingsMenuListener(this, this, VirePreferences.class));
        // Returning true makes the menu show.
        return true;
    }
}
