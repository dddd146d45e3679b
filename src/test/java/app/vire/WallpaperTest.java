/*
 * Checks how the launcher feeds wallpaper to the engine. It covers which bitmap
 * applyWallpaperTexture uploads and which style it reports, and how wallpaper offsets and the
 * window's show-wallpaper flag follow engine calls. It also covers how both the bundled
 * VireWallpaperChooser and the system chooser write their outcome to preferences. Engine callbacks
 * are made with WidgetsTest.call, and results are read from ShadowVireJNI's recorded textures,
 * config and counters. WallpaperUtil's fields are static and persist between tests, so each test
 * sets the ones it depends on first.
 */
package app.vire;

import static app.vire.WidgetsTest.call;
import static app.vire.WidgetsTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.*;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.ImageView;

import com.gartalin.engine.ShadowVireJNI;
import com.gartalin.engine.VireWallpaperChooser;
import com.gartalin.launcher.R;
import com.gartalin.launcher.VireLauncher;

import java.time.Duration;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The engine's wallpaper texture, offsets and the wallpaper chooser. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    ActivityController<VireLauncher> ctl;
    VireLauncher act;
    SharedPreferences prefs;

    @Before
    public void start() {
        ctl = Robolectric.buildActivity(VireLauncher.class).setup();
        act = ctl.get();
        prefs = PreferenceManager.getDefaultSharedPreferences(act);
    }

    @After
    public void stop() { ctl.pause().stop().destroy(); }

    /**
     * Sets the wallpaper preferences for one case and drops any stored style so it is derived
     * again. It then clears earlier uploads, triggers applyWallpaperTexture and returns a copy of
     * what was uploaded.
     */
    List<ShadowVireJNI.Texture> texture(String key, boolean custom) throws Throwable {
        prefs.edit().putBoolean("__os_specific__wallpaper_config_enabled", custom)
                .putString("__os_specific__wallpaper_key", key).remove("__os_specific__wallpaper_config").commit();
        ShadowVireJNI.textures.clear();
        call("applyWallpaperTexture", 42L);
        return new ArrayList<>(ShadowVireJNI.textures);
    }

    /**
     * The style the engine was last told through its config.
     */
    String style() { return ShadowVireJNI.config.get("vire_wallpaper_style"); }

    @Test
    public void wallpaperTextureIsTheCustomChoiceTheBundledFallbackOrTheSystemOne() throws Throwable {
        // 64 x 48 asset, 320 x 470 screen, no desired size: cut to the 640 x 470 fallback's aspect
        assertEquals(List.of(new ShadowVireJNI.Texture(42, 64, 47)), texture("wp_plainblue.jpg", true));
        // The 47 is 64 * 470 / 640; a bundled key with custom wallpapers on gives the parallax
        // style.
        assertEquals("parallax", style());
        for (String key : new String[] {"", "gone.jpg"}) {
            // picture_loop: the source taken as two screens wide, crop height 24 * 470 / 320
            assertEquals(List.of(new ShadowVireJNI.Texture(42, 64, 35)), texture(key, true));
            // 24 * 470 / 320 is 35.25, kept as 35; an empty or missing key falls back to the
            // leather loop asset.
            assertEquals("picture_loop", style());
            // The fallback key and its style are written back to preferences.
            assertEquals("wp_pureleatherdark__l1.jpg", prefs.getString("__os_specific__wallpaper_key", null));
            assertEquals("picture_loop", prefs.getString("__os_specific__wallpaper_config", null));
        }
        // custom off: no readable system wallpaper here, nothing to upload; the style still goes
        assertEquals(List.of(), texture("wp_plainblue.jpg", false));
        assertEquals("parallax", style());
    }

    @Test
    public void offsetsMoveOnlyWhileResumedAndUiVisibilityTogglesTheWallpaperFlag() throws Throwable {
        // The offsets are static and outlive a test, so they are zeroed before the first call.
        WidgetManager.WallpaperUtil.offsetX = WidgetManager.WallpaperUtil.offsetY = 0f;
        call("setWallpaperOffsets", 0.25f, 0.5f, 0f, 0f);
        // The second argument becomes offsetX; the first is the step.
        assertEquals(0.5f, WidgetManager.WallpaperUtil.offsetX, 0f);
        // While the launcher reports that it is not resumed, the call changes nothing.
        act.resumed = false;
        call("setWallpaperOffsets", 0.25f, 0.75f, 0f, 0.3f);
        assertEquals(0.5f, WidgetManager.WallpaperUtil.offsetX, 0f);
        act.resumed = true;
        // x moves only with a non-zero step, but a change in y alone counts
        call("setWallpaperOffsets", 0f, 0.75f, 0f, 0.3f);
        assertEquals(0.75f, WidgetManager.WallpaperUtil.offsetX, 0f);
        assertEquals(0.3f, WidgetManager.WallpaperUtil.offsetY, 0f);

        // The window flag is checked only after idling, once any posted change has run.
        call("setUiVisible", true);
        idle();
        assertNotEquals(0, act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
        call("setUiVisible", false);
        idle();
        assertEquals(0, act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
    }

    @Test
    public void chooserStoresTheFirstChoiceAndIgnoresASecondClick() {
        VireWallpaperChooser chooser = Robolectric.buildActivity(VireWallpaperChooser.class).setup().get();
        ViewGroup scroll = chooser.findViewById(android.R.id.content);
        // The content view holds a scroll container whose first child holds the row of bundled
        // thumbnails.
        ViewGroup list = (ViewGroup) ((ViewGroup) scroll.getChildAt(0)).getChildAt(0);
        assertEquals(2, list.getChildCount());
        ImageView first = (ImageView) list.getChildAt(0), second = (ImageView) list.getChildAt(1);
        assertNotNull(first.getDrawable());

        // A touch-down highlights the touched thumbnail in light gray, and touching another
        // returns the first to black.
        first.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(Color.LTGRAY, ((ColorDrawable) first.getBackground()).getColor());
        second.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(Color.BLACK, ((ColorDrawable) first.getBackground()).getColor());

        // Of two quick clicks, only the first choice is stored, with one 40 ms vibration; nothing
        // reaches the engine until the main looper runs for 10 ms.
        first.performClick();
        second.performClick();
        assertEquals(40L, shadowOf((Vibrator) chooser.getSystemService(Activity.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(0, ShadowVireJNI.wallPaperUpdatedCount);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));

        assertEquals("wp_plainblue.jpg", prefs.getString("__os_specific__wallpaper_key", null));
        assertEquals("parallax", prefs.getString("__os_specific__wallpaper_config", null));
        assertTrue(prefs.getBoolean("__os_specific__wallpaper_config_enabled", false));
        // Choosing a bundled wallpaper clears the recorded system wallpaper to an empty string.
        assertEquals("", prefs.getString("android_current_wallpaper", null));
        assertEquals(1, ShadowVireJNI.wallPaperUpdatedCount);
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void menuAndEngineOpenTheSystemChooserAndItsResultResyncs() throws Throwable {
        // The options-menu item and the engine event each queue a chooser request with code 8 that
        // wraps ACTION_SET_WALLPAPER in EXTRA_INTENT; the loop checks both and keeps the second.
        assertTrue(shadowOf(act).getOptionsMenu().performIdentifierAction(R.id.wallpaper, 0));
        EventDispatcher.dispatchEvent("vire.show_wallpaper_chooser", 42, new byte[0]);
        idle();
        ShadowActivity.IntentForResult r = null;
        for (int i = 0; i < 2; i++) {
            r = shadowOf(act).getNextStartedActivityForResult();
            assertEquals(8, r.requestCode);
            assertEquals(Intent.ACTION_SET_WALLPAPER, ((Intent) r.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        }
        // Custom wallpapers are on and a system wallpaper is recorded before the result arrives.
        prefs.edit().putBoolean("__os_specific__wallpaper_config_enabled", true).putString("android_current_wallpaper", "x/y").commit();
        WidgetManager.WallpaperUtil.wallpaperConfigured = true;
        shadowOf(act).receiveResult(r.intent, Activity.RESULT_OK, null);
        // no live wallpaper: the recorded one is cleared and custom wallpapers are not overridden
        assertEquals("", prefs.getString("android_current_wallpaper", null));
        assertFalse(WidgetManager.WallpaperUtil.wallpaperConfigured);
        // a pending wallpaper reset turns custom wallpapers off, and that is saved
        WidgetManager.WallpaperUtil.resetWallpaper = true;
        try {
            // Called directly with request code 8 to reach the same handler as the system
            // chooser's result.
            act.onActivityResult(8, Activity.RESULT_OK, null);
        } finally {
            WidgetManager.WallpaperUtil.resetWallpaper = false;
        }
        assertFalse(prefs.getBoolean("__os_specific__wallpaper_config_enabled", true));
        assertTrue(WidgetManager.WallpaperUtil.wallpaperConfigured);
    }
}
