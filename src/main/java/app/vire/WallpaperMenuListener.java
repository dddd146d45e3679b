/*
 * Opens a chooser of apps that handle the set-wallpaper intent when the menu item is clicked,
 * starting it for result with request code 8.
 */
package app.vire;

import android.content.Intent;
import android.view.MenuItem;

import com.gartalin.launcher.VireLauncher;

public final class WallpaperMenuListener implements MenuItem.OnMenuItemClickListener {
    private VireLauncher activity;

    public WallpaperMenuListener(VireLauncher activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        VireActivity baseActivity = activity;
        baseActivity.startActivityForResult(Intent.createChooser(new Intent("android.intent.action.SET_WALLPAPER"), baseActivity.getString(StringIds.Select_Wallpaper)), 8);
        // Returning true marks the click as consumed.
        return true;
    }
}
