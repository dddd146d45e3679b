/*
 * Click listener for wallpaper rows. It acts only while the chooser's wallpaper key is empty: it
 * marks the row, vibrates, stores this row's label as the key and schedules the chooser's applier.
 */
package app.vire;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;

import com.gartalin.engine.VireWallpaperChooser;

public final class WallpaperClickListener implements View.OnClickListener {

	private VireWallpaperChooser chooser;
	private String label;
	
	public WallpaperClickListener(VireWallpaperChooser wallpaperChooser, String label) {
		this.chooser = wallpaperChooser;
		this.label = label;
	}
	
	@Override
	public final void onClick(View view) {
		// Nasty short-cut to prevent an accidental double-click
		if (VireWallpaperChooser.getWallpaperKey(this.chooser).length() <= 0) {
			// Once the key is set, later clicks do nothing until it becomes empty again, which
			// blocks a double tap.
			Vibrator vibrator = (Vibrator) this.chooser.getSystemService(Context.VIBRATOR_SERVICE);
			view.setBackgroundColor(0xFFFF7E7E);
			if (vibrator != null) {
				// A 40 ms buzz as feedback, skipped when no vibrator service is returned.
				vibrator.vibrate(40L);
			}
			VireWallpaperChooser.setWallpaperKey(this.chooser, this.label);
			// The applier is posted to the chooser's handler to run after 10 ms instead of running
			// inside the click.
			VireWallpaperChooser.getHandler(this.chooser).postDelayed(VireWallpaperChooser.getApplier(this.chooser), 10L);
		}
	}

	
	
}
