/*
 * Runnable that opens a system chooser for apps handling ACTION_SET_WALLPAPER on the current
 * VireActivity, titled from a string resource, using request code 8 for the activity result.
 */
package app.vire;

import android.content.Intent;

final class WallpaperChooserTask implements Runnable {

	private SettingsHost wallpaperHolder;

	WallpaperChooserTask(SettingsHost wallpaperHolder) {
		this.wallpaperHolder = wallpaperHolder;
	}
	
	public final void run() {
		VireActivity activity = VireActivity.getInstance();
		Intent pickWallpaper = new Intent(Intent.ACTION_SET_WALLPAPER);
		Intent chooser = Intent.createChooser(pickWallpaper, activity.getString(StringIds.Select_Wallpaper));
		activity.startActivityForResult(chooser, 8);
	}
	
}
