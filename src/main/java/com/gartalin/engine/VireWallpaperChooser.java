/*
 * Builds a scrolling black list of previews from the wallpaper asset folder, one per file that
 * loads as a bitmap, and wires each preview to a highlight touch listener and a click listener.
 * Those listeners live in another package and reach the handler, the applier, the highlighted
 * preview and the chosen key through the static accessors. Running the applier saves the chosen
 * key to the default preferences, notifies the engine and finishes the activity.
 */
package com.gartalin.engine;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.IOException;

import app.vire.DataPaths;
import app.vire.LauncherReceiver;
import app.vire.TouchHighlightListener;
import app.vire.WallpaperClickListener;
import app.vire.WidgetManager;

/**
 * Lists the wallpapers bundled under DataPaths.basePath() + "wallpaper/", a preview each. A touch
 * highlights a preview; a click chooses it (WallpaperClickListener), and the applier stores the
 * choice as the custom wallpaper, tells the engine and closes the screen. Clicks after the first
 * are ignored.
 */
public class VireWallpaperChooser extends Activity {

	/**
	 * Created with no looper argument, so it binds to the looper of the thread that constructs the
	 * activity and runs its posts there.
	 */
	private final Handler handler = new Handler();
	private final Runnable applier = new WallpaperApplier();
	// the preview highlighted last
	private View previewView = null;
	// the chosen wallpaper's file name; empty until a click chooses one
	private String wallpaperKey = "";

	/**
	 * These static accessors give the listener classes outside this package access to the
	 * chooser's private state; they read or write the field directly.
	 */
	public static Runnable getApplier(VireWallpaperChooser chooser) {
		return chooser.applier;
	}

	public static Handler getHandler(VireWallpaperChooser chooser) {
		return chooser.handler;
	}

	public static View getPreviewView(VireWallpaperChooser chooser) {
		return chooser.previewView;
	}

	public static void setPreviewView(VireWallpaperChooser chooser, View view) {
		chooser.previewView = view;
	}

	public static String getWallpaperKey(VireWallpaperChooser chooser) {
		return chooser.wallpaperKey;
	}

	public static void setWallpaperKey(VireWallpaperChooser chooser, String key) {
		chooser.wallpaperKey = key;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setBackgroundColor(Color.BLACK);
		// Example: a base path of "data/" gives "data/wallpaper/", which is listed as
		// "data/wallpaper", and each entry is loaded as "data/wallpaper/" plus its bare name.
		String folder = DataPaths.basePath() + "wallpaper/";
		String[] names;
		try {
			// AssetManager.list takes the folder without its closing slash
			names = getAssets().list(folder.substring(0, folder.length() - 1));
		} catch (IOException e) {
			// A folder that cannot be listed leaves an empty black list rather than failing the
			// activity.
			names = new String[0];
		}
		int width = getResources().getDisplayMetrics().widthPixels;
		for (String name : names) {
			// Each preview is loaded for a square of half the screen width, for example 540 x 540
			// on a display 1080 pixels wide.
			Bitmap preview = LauncherReceiver.BitmapHelper.loadBitmap(getApplicationContext(), folder + name,
					new int[] {width / 2, width / 2});
			// entries that are not images get no preview and are not offered
			if (preview == null) continue;
			ImageView view = new ImageView(this);
			view.setImageBitmap(preview);
			view.setAdjustViewBounds(true);
			view.setScaleType(ImageView.ScaleType.FIT_CENTER);
			view.setPadding(8, 8, 8, 8);
			view.setBackgroundColor(Color.BLACK);
			view.setOnTouchListener(new TouchHighlightListener(this));
			view.setOnClickListener(new WallpaperClickListener(this, name));
			// Previews fill the width and wrap their height; with adjustViewBounds set, the height
			// follows the bitmap's aspect ratio.
			list.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		// The ScrollView lets the user reach previews that do not fit on one screen.
		ScrollView scroll = new ScrollView(this);
		scroll.addView(list);
		setContentView(scroll);
	}

	/**
	 * Stores the chosen wallpaper (key, its effect, custom wallpapers on), records the current system
	 * wallpaper so a later change of it is noticed, tells the engine and closes the chooser.
	 */
	private final class WallpaperApplier implements Runnable {
		@Override
		public void run() {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = prefs.edit();
			// wallpaperKey is read when run executes, so the value stored is the one from the
			// latest setWallpaperKey.
			editor.putString("__os_specific__wallpaper_key", wallpaperKey);
			editor.putString("__os_specific__wallpaper_config", WidgetManager.WallpaperUtil.getEffectName(wallpaperKey));
			editor.putBoolean("__os_specific__wallpaper_config_enabled", true);
			// commit writes synchronously, so all three values are stored before
			// saveCurrentWallpaper and the engine notification run.
			editor.commit();
			WidgetManager.WallpaperUtil.saveCurrentWallpaper();
			VireJNI.wallPaperUpdated();
			finish();
		}
	}
}
