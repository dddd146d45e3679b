/*
 * Tests the dialogs and screens that the engine opens through dispatcher messages: a text input
 * dialog, a colour picker, memory figures and settings or wallpaper launches. Each test dispatches
 * a request on the engine's channel and idles the main looper so the UI work posted there runs. It
 * then inspects the dialog or started activity through Robolectric shadows and reads the reply
 * from the latest ShadowVireJNI event with the response name.
 */
package app.vire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.gartalin.engine.ShadowVireJNI;
import com.gartalin.engine.VirePreferences;
import com.gartalin.launcher.VireLauncher;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private ActivityController<VireLauncher> controller;
    private VireLauncher launcher;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(VireLauncher.class).setup();
        launcher = controller.get();
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
    }

    private static void dispatch(String id, String json) throws Throwable {
        // Idling runs the dialog creation or reply that the handler posts to the main thread,
        // before the test looks for it.
        EventDispatcher.dispatchEvent(id, 42, json.getBytes());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only the newest event with that name is parsed. null means none was sent, which lets tests
     * assert that there was no reply.
     */
    private static JSONObject last(String name) throws Exception {
        ShadowVireJNI.Event e = null;
        for (ShadowVireJNI.Event each : ShadowVireJNI.events) if (each.name().equals(name)) e = each;
        return e == null ? null : new JSONObject(e.data());
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void textInputDialogAnswersOkAndCancel() throws Throwable {
        // The request carries an id that is echoed in the reply, the initial text, and labels for
        // both buttons.
        String request = "{\"id\":\"t1\",\"title\":\"Name\",\"default_text\":\"abc\",\"pos_label\":\"Save\",\"neg_label\":\"Back\"}";
        dispatch("vire.text_input_dialog", request);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Name", shadowOf(dialog).getTitle());
        EditText input = (EditText) shadowOf(dialog).getView();
        assertEquals("abc", input.getText().toString());
        input.setText("typed");
        // The positive button reports the edited text, the echoed id and ok true.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject answer = last("vire.text_input_dialog_response");
        assertEquals("t1", answer.getString("id"));
        assertEquals("typed", answer.getString("text"));
        assertTrue(answer.getBoolean("ok"));

        dispatch("vire.text_input_dialog", request);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // On the second request the text is not edited, so cancel reports the default "abc" with
        // ok false and closes the dialog.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        answer = last("vire.text_input_dialog_response");
        assertEquals("abc", answer.getString("text"));
        assertFalse(answer.getBoolean("ok"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void badRequestsOpenNoDialog() throws Throwable {
        // Malformed JSON, a text request without an id, a colour request without an id and a
        // non-object all must open no dialog.
        dispatch("vire.text_input_dialog", "{not json");
        dispatch("vire.text_input_dialog", "{\"title\":\"no id\"}");
        dispatch("vire.color_picker_dialog", "{\"default_color\":5}");
        dispatch("vire.color_picker_dialog", "][");
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void colourPickerReportsThePickOnCloseAndIsReused() throws Throwable {
        // 0xFFFF0000 is a negative int in Java, so the JSON carries the signed decimal value
        // -65536 for opaque red.
        dispatch("vire.color_picker_dialog", "{\"id\":\"c1\",\"default_color\":" + 0xFFFF0000 + "}");
        BaseDialog dialog = (BaseDialog) ShadowDialog.getLatestDialog();
        View oldPanel = dialog.findViewById(ApplicationsListener.old_color_panel);
        View newPanel = dialog.findViewById(ApplicationsListener.new_color_panel);
        BaseDialog.PickerView picker = dialog.pickerView;
        // The picker needs a 200 by 200 layout so touch coordinates map onto its square.
        picker.layout(0, 0, 200, 200);
        touch(picker, MotionEvent.ACTION_DOWN, 0, 0);            // top left of the square: white
        assertEquals(0xFFFFFFFF, ((ColorDrawable) newPanel.getBackground()).getColor());
        touch(picker, MotionEvent.ACTION_MOVE, 172, 100);        // full saturation, half brightness
        // The old panel keeps showing the default colour while the new panel follows the touch.
        assertEquals(0xFFFF0000, ((ColorDrawable) oldPanel.getBackground()).getColor());
        // Clicking the new panel closes the dialog and replies with the picked colour. It is
        // expected as alpha 1 and red 0.5, with no green or blue: full red at half brightness.
        newPanel.performClick();
        assertFalse(dialog.isShowing());
        JSONObject answer = last("vire.color_picker_dialog_response");
        assertEquals("c1", answer.getString("id"));
        assertEquals("1.0 0.5 0.0 0.0", String.format(java.util.Locale.ROOT, "%.1f %.1f %.1f %.1f",
                answer.getDouble("a"), answer.getDouble("r"), answer.getDouble("g"), answer.getDouble("b")));

        // A second request without a default colour reuses the same dialog and shows it again, and
        // its reply carries the new id.
        dispatch("vire.color_picker_dialog", "{\"id\":\"c2\"}");
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(dialog.isShowing());
        newPanel.performClick();
        answer = last("vire.color_picker_dialog_response");
        assertEquals("c2", answer.getString("id"));
        assertEquals(0.0, answer.getDouble("r") + answer.getDouble("g") + answer.getDouble("b"), 0.0);
    }

    @Test
    public void memoryFiguresAnswerOnlyTheirAction() throws Throwable {
        // The listener must already be registered by startup for the requests below to reach it.
        assertTrue(ShadowVireJNI.listeners.contains("applet.stat_update"));
        // An unknown action and malformed JSON must both get no reply.
        dispatch("applet.stat_update", "{\"action\":\"other\"}");
        dispatch("applet.stat_update", "{bad");
        assertNull(last("applet.stat_update"));
        // the action as the code itself builds it
        Method hidden = MemoryStatsHolder.MemoryStatsListener.class.getDeclaredMethod("decodeText", int.class, int.class);
        hidden.setAccessible(true);
        // With the expected action, the reply must include all five memory figures.
        dispatch("applet.stat_update", new JSONObject().put("action", hidden.invoke(null, 0, 0)).toString());
        JSONObject stats = last("applet.stat_update");
        for (String key : new String[] {"free_ram", "total_priv", "dalvik_priv_pages", "native_priv_pages", "other_priv_pages"})
            assertTrue(key, stats.has(key));
    }

    @Test
    public void engineOpensSettingsAndWallpaperChooser() throws Throwable {
        ShadowActivity shadow = shadowOf(launcher);
        // The settings request opens VirePreferences on its "main" screen.
        dispatch("vire.show_settings", "");
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(VirePreferences.class.getName(), settings.getComponent().getClassName());
        assertEquals("main", settings.getStringExtra("settings_key"));
        dispatch("vire.show_wallpaper_chooser", "");
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        // The wallpaper chooser is started for result with request code 8. The chooser's wrapped
        // intent asks for ACTION_SET_WALLPAPER.
        assertEquals(8, chooser.requestCode);
        assertEquals(Intent.ACTION_SET_WALLPAPER,
                ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }
}
