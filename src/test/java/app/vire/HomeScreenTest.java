/*
 * Tests the launcher activity's lifecycle and its links to the engine. The tests cover what
 * startup sets up, how pause, resume and destroy reach the engine and tear everything down, the
 * options menu, routing of activity results by request code, and preference changes forwarded as
 * engine config or restarts. Each test gets a fresh activity through the controller. stop()
 * restores the static wallpaper flag that some tests change, and destroys the activity only when
 * getInstance still returns this launcher.
 */
package app.vire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.gartalin.engine.ShadowVireJNI;
import com.gartalin.engine.VirePreferences;
import com.gartalin.launcher.R;
import com.gartalin.launcher.VireLauncher;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private ActivityController<VireLauncher> controller;
    private VireLauncher launcher;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(VireLauncher.class).setup();
        launcher = controller.get();
    }

    @After
    public void stop() {
        // activityResultsAreRoutedByRequestCode leaves the flag false, and it is static, so it
        // must be reset for later tests.
        WidgetManager.WallpaperUtil.wallpaperConfigured = true;
        // The pause, resume and destroy test already destroys the activity; this check decides
        // whether teardown still runs.
        if (VireActivity.getInstance() == launcher) controller.pause().stop().destroy();
    }

    private static long events(String name) {
        return ShadowVireJNI.events.stream().filter(e -> e.name().equals(name)).count();
    }

    /**
     * Looks through the receivers registered on the application, matching by receiver type.
     */
    private static boolean registered(Class<?> type) {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> type.isInstance(w.broadcastReceiver));
    }

    @Test
    public void startUpHandsTheEngineItsWorldAndForwardsTouches() {
        assertTrue(launcher.eventBus.renderThread.isAlive());
        assertEquals(launcher.widgetLayer, launcher.widgetHost.container);
        assertEquals(launcher.rootView, launcher.engineView.getParent());
        assertTrue(registered(BatteryReceiver.class));
        assertTrue(registered(LauncherReceiver.class));
        assertEquals(1, events("core.date"));
        // The default profile name must already be in the engine config right after setup.
        assertEquals("Default profile", ShadowVireJNI.config.get("profile_name"));

        // A down on the root view must reach the engine with its action and its raw x and y
        // unchanged.
        long t = SystemClock.uptimeMillis();
        launcher.rootView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowVireJNI.Touch touch = ShadowVireJNI.touches.get(0);   // (action, pointer id, x, y, ...)
        assertEquals(MotionEvent.ACTION_DOWN, touch.x());
        assertEquals(10f, touch.xr(), 0f);
        assertEquals(20f, touch.yr(), 0f);
    }

    @Test
    public void pauseResumeAndDestroyReachTheEngineAndStopWhatStarted() throws Exception {
        controller.pause();
        assertFalse(launcher.resumed);
        // Setup already resumed once, so one more resume makes the count 2, while pause is counted
        // once.
        assertEquals(1, ShadowVireJNI.onPauseCount);
        controller.resume();
        assertTrue(launcher.resumed);
        assertEquals(2, ShadowVireJNI.onResumeCount);
        EngineRenderThread render = launcher.eventBus.renderThread;
        controller.pause().stop().destroy();
        // Destroying must end the render thread; join waits at most 5 s before the assertion. The
        // receivers must also be unregistered.
        render.join(5000);
        assertFalse(render.isAlive());
        assertEquals(1, ShadowVireJNI.onDestroyCount);
        assertFalse(registered(BatteryReceiver.class));
        assertFalse(registered(LauncherReceiver.class));
    }

    @Test
    public void optionsMenuOffersSixItemsEachDoingItsJob() {
        RoboMenu menu = new RoboMenu(launcher);
        assertTrue(launcher.onCreateOptionsMenu(menu));
        assertEquals(6, menu.size());
        ShadowActivity shadow = shadowOf(launcher);
        // Each of the three items sends one engine event, checked as the newest recorded event
        // after each click.
        String[] sent = {"core.add_item", "core.screen_manager", "ui.toggle_group_lock"};
        int[] ids = {R.id.add_item, R.id.screen_manager, R.id.toggle_group_lock};
        for (int i = 0; i < 3; i++) {
            ((RoboMenuItem) menu.findItem(ids[i])).click();
            assertEquals(sent[i], ShadowVireJNI.events.get(ShadowVireJNI.events.size() - 1).name());
        }
        ((RoboMenuItem) menu.findItem(R.id.wallpaper)).click();
        // The wallpaper item opens the same chooser as the engine's request, with request code 8.
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertEquals(8, chooser.requestCode);
        assertEquals(Intent.ACTION_SET_WALLPAPER,
                ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The two settings items open VirePreferences with the "theme" and "main" keys in that
        // order.
        String[] keys = {"theme", "main"};
        int[] settings = {R.id.theme_settings, R.id.Settings};
        for (int i = 0; i < 2; i++) {
            ((RoboMenuItem) menu.findItem(settings[i])).click();
            Intent started = shadow.getNextStartedActivity();
            assertEquals(VirePreferences.class.getName(), started.getComponent().getClassName());
            assertEquals(keys[i], started.getStringExtra("settings_key"));
        }
    }

    @Test
    public void activityResultsAreRoutedByRequestCode() throws Exception {
        // Request code 32 is routed as a shortcut result. The event sent must include the
        // shortcut's name and the target class of its intent.
        Intent shortcut = new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Dial")
                .putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(launcher, R.drawable.icon))
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_DIAL).setClassName("p.dial", "p.dial.Main"));
        launcher.onActivityResult(32, Activity.RESULT_OK, shortcut);
        ShadowVireJNI.Event e = ShadowVireJNI.events.get(ShadowVireJNI.events.size() - 1);
        assertEquals("vire.new_shortcut_broadcast", e.name());
        assertTrue(e.data(), e.data().contains("\"name\":\"Dial\"") && e.data().contains("p.dial.Main"));

        // Request code 2 with an OK result sends one system widget event.
        launcher.onActivityResult(2, Activity.RESULT_OK, new Intent());
        assertEquals(1, events("lua.system_widget_added"));

        // Five arbitrary bytes do not form a valid file, so request 128 shows the corrupted-file
        // toast. The toast is posted, so the looper is idled before checking.
        File junk = new File(launcher.getCacheDir(), "junk.vpf");
        Files.write(junk.toPath(), new byte[] {7, 1, 9, 3, 5});
        launcher.onActivityResult(128, Activity.RESULT_OK, new Intent().putExtra("file_path", junk.getPath()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(launcher.getString(StringIds.corrupted_file), ShadowToast.getTextOfLatestToast());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(launcher);
        prefs.edit().putString("android_current_wallpaper", "x/y").commit();
        // Cancelling request 8 while a wallpaper is stored marks the wallpaper as not configured
        // and empties the stored preference.
        launcher.onActivityResult(8, Activity.RESULT_CANCELED, null);   // no live wallpaper now
        assertFalse(WidgetManager.WallpaperUtil.wallpaperConfigured);
        assertEquals("", prefs.getString("android_current_wallpaper", null));
    }

    @Test
    public void cancelledOrEmptyResultsChangeNothing() {
        int before = ShadowVireJNI.events.size();
        // For every request code, an OK result with no data and a cancelled result with or without
        // data must send no event, start no activity and show no toast.
        for (int request : new int[] {1, 2, 32, 64, 128}) {
            launcher.onActivityResult(request, Activity.RESULT_OK, null);
            launcher.onActivityResult(request, Activity.RESULT_CANCELED, null);
            launcher.onActivityResult(request, Activity.RESULT_CANCELED, new Intent());
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, ShadowVireJNI.events.size());
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void changedSettingsReachTheEngine() {
        // Keys with the "__engine_config__" prefix reach the engine config with the prefix
        // removed. Keys with the restart prefix are recorded as a restart that holds the key and
        // its value as text. Unprefixed keys are not forwarded.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(launcher);
        prefs.edit().putString("__engine_config__clock_style", "digital")
                .putBoolean("__engine_config_restart__hd_icons", true)
                .putString("plain_key", "v").commit();
        assertEquals("digital", ShadowVireJNI.config.get("clock_style"));
        assertFalse(ShadowVireJNI.config.containsKey("plain_key"));
        assertEquals(1, ShadowVireJNI.restarts.size());
        assertTrue(Arrays.asList(ShadowVireJNI.restarts.get(0)).containsAll(List.of("hd_icons", "true")));

        int fullscreen = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        // hidden_status_bar also sets FLAG_FULLSCREEN on the window after the looper runs, and
        // applySetting with "false" clears it again.
        prefs.edit().putBoolean("__engine_config__hidden_status_bar", true).commit();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("true", ShadowVireJNI.config.get("hidden_status_bar"));
        assertEquals(fullscreen, launcher.getWindow().getAttributes().flags & fullscreen);
        VireActivity.applySetting("hidden_status_bar", "false");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, launcher.getWindow().getAttributes().flags & fullscreen);
    }
}
