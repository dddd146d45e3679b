/*
 * Touch listener for wallpaper chooser rows. On press it shades the touched view light grey, turns
 * the previously tracked view black if it is a different view, and then tracks the touched view.
 */
package app.vire;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.gartalin.engine.VireWallpaperChooser;

public final class TouchHighlightListener implements View.OnTouchListener {

	private VireWallpaperChooser chooser;
	
	public TouchHighlightListener(VireWallpaperChooser wallpaperChooser) {
		this.chooser = wallpaperChooser;
	}
	
	@Override
	public final boolean onTouch(View v, MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			v.setBackgroundColor(Color.LTGRAY);
		}
		if (VireWallpaperChooser.getPreviewView(this.chooser) != null) {
			if (!VireWallpaperChooser.getPreviewView(this.chooser).equals(v)) {
				VireWallpaperChooser.getPreviewView(this.chooser).setBackgroundColor(Color.BLACK);
			}
		}
		VireWallpaperChooser.setPreviewView(this.chooser, v);
		// Returning false leaves the touch unconsumed, so the view's own click handling still
		// runs.
		return false;
	}
	
}
