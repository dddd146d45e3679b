/*
 * Tests of VirePreferences screens built from JSON templates. A template is cached through an
 * engine callback and opened from the launcher's options menu. Changed values are stored in the
 * default preferences under "__engine_config__", or under "__engine_config_restart__" when the
 * item sets restart_engine. The launcher, registered as a preference listener, passes them on to
 * the engine, and the test checks what reached it through ShadowVireJNI's config, restarts and
 * events. Each test starts a fresh launcher and destroys it at the end.
 */
package com.gartalin.engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.*;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import app.vire.BaseDialog;
import app.vire.ColorPickerPreference;
import app.vire.VireActivity;
import com.gartalin.launcher.R;
import com.gartalin.launcher.VireLauncher;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /**
     * The template lists 15 entries; the Bogus type and the bare 5 are dropped, leaving the 13
     * items the screen shows.
     */
    static final String TEMPLATE = "[{'type':'CheckBoxSetting','name':'Dock','config':'dock','default_value':true},"
            + "{'type':'ListSetting','name':'Fps','config':'fps','restart_engine':true,'default_value':'30',"
            + "'list':[{'name':'Low','value':'30'},{'name':'High','value':'60'}]},"
            + "{'type':'EditTextSetting','name':'Label','config':'label','summary':'S','enabled':false},"
            + "{'type':'Setting','name':'Site','address':'http://www.studio.example'},"
            + "{'type':'Setting','name':'Dev','address':'https://play.google.com/store/apps/developer?id=studio'},"
            + "{'type':'ColorPicker','name':'Tint','config':'tint','enable_alpha':true},"
            + "{'type':'SettingsView','name':'More','list':[{'type':'CheckBoxSetting','name':'In','config':'in'}]},"
            + "{'type':'SettingsGroup','name':'Group','list':[{'type':'Setting','name':'G1'}]},"
            + "{'type':'PresetSetting','name':'Dark','preset':'{\"dock\":false,\"fps\":\"60\","
            + "\"__os_specific__wallpaper_key\":\"wp_pureleatherdark__l1.jpg\"}'},"
            + "{'type':'PresetSetting','name':'Save','preset':'{}','save':true},"
            + "{'type':'PresetSetting','name':'Mine','preset':'{}','user_preset':true},"
            + "{'type':'ProfileSetting','name':'Default profile'},{'type':'WeatherSetting','name':'Here'},"
            + "{'type':'Bogus','name':'x'}, 5]";

    ActivityController<VireLauncher> controller;
    VireLauncher launcher;
    SharedPreferences prefs;

    /** Ends the launcher, which also clears the dispatcher's listeners for the next test. */
    @After
    public void end() {
        controller.pause().stop().destroy();
    }

    @Before
    public void start() {
        controller = Robolectric.buildActivity(VireLauncher.class).setup();
        launcher = controller.get();
        prefs = PreferenceManager.getDefaultSharedPreferences(launcher);
    }

    /** Caches the template through the engine's callback and opens it from the launcher's settings item. */
    VirePreferences open(String template) throws Exception {
        // The static engine callback at this index, invoked with no receiver, caches the template
        // under "main".
        ShadowVireJNI.methods[34].invoke(null, "main", template);
        return menu(R.id.Settings);
    }

    VirePreferences menu(int item) {
        // The menu action starts the settings activity; it is then built from the intent the
        // launcher sent.
        shadowOf(launcher).getOptionsMenu().performIdentifierAction(item, 0);
        return Robolectric.buildActivity(VirePreferences.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
    }

    /**
     * Only top-level items are searched; the result is null when no title matches.
     */
    static Preference item(VirePreferences screen, String title) {
        PreferenceScreen root = screen.getPreferenceScreen();
        for (int i = 0; i < root.getPreferenceCount(); i++)
            if (title.equals(root.getPreference(i).getTitle())) return root.getPreference(i);
        return null;
    }

    static void click(VirePreferences screen, String title) {
        item(screen, title).performClick(screen.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pressOk(String typed) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Pass null to leave the dialog's text as it is.
        if (typed != null) ((EditText) shadowOf(dialog).getView()).setText(typed);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cachedTemplateBuildsItsScreen() throws Exception {
        VirePreferences screen = open(TEMPLATE);
        PreferenceScreen root = screen.getPreferenceScreen();
        assertEquals(13, root.getPreferenceCount());
        // Dock has no restart_engine, so it is keyed with the plain prefix.
        assertTrue(root.findPreference("__engine_config__dock") instanceof CheckBoxPreference);
        int restarts = ShadowVireJNI.restarts.size();
        // Building the screen seeds the defaults: dock is stored as true, and fps "30" reaches the
        // launcher's configValues.
        assertTrue(prefs.getBoolean("__engine_config__dock", false));
        assertEquals("30", VireActivity.instance.configValues.get("fps"));
        Preference label = root.findPreference("__engine_config__label");
        assertFalse(label.isEnabled());
        assertEquals("S", label.getSummary());
        assertTrue(((ColorPickerPreference) root.findPreference("__engine_config__tint")).alphaEnabled);
        assertEquals(1, ((PreferenceGroup) item(screen, "More")).getPreferenceCount());
        assertEquals(1, ((PreferenceGroup) item(screen, "Group")).getPreferenceCount());
        assertNull(item(screen, "x"));

        ((CheckBoxPreference) root.findPreference("__engine_config__dock")).setChecked(false);
        // Unchecking dock reaches the engine as the string "false". A new fps value under the
        // restart prefix restarts the engine exactly once.
        assertEquals("false", ShadowVireJNI.config.get("dock"));
        ((ListPreference) root.findPreference("__engine_config_restart__fps")).setValue("60");
        assertEquals("60", VireActivity.instance.configValues.get("fps"));
        assertEquals(restarts + 1, ShadowVireJNI.restarts.size());
    }

    @Test
    public void colourSettingPersistsThePickedColour() throws Exception {
        VirePreferences screen = open(TEMPLATE);
        click(screen, "Tint");
        BaseDialog dialog = (BaseDialog) ShadowDialog.getLatestDialog();
        BaseDialog.PickerView picker = dialog.pickerView;
        // The picker is laid out at 200 x 200 so a touch at 10, 10 falls inside it. The picked
        // colour is stored as an int and sent to the engine as its decimal string.
        picker.layout(0, 0, 200, 200);
        long t = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        int picked = picker.getColor();
        assertNotEquals(0xFF000000, picked);
        assertEquals(picked, prefs.getInt("__engine_config__tint", 0));
        assertEquals(String.valueOf(picked), ShadowVireJNI.config.get("tint"));
    }

    @Test
    public void bothLinksOpenTheirPages() throws Exception {
        VirePreferences screen = open(TEMPLATE);
        click(screen, "Site");
        Intent site = shadowOf(screen).getNextStartedActivity();
        click(screen, "Dev");
        Intent dev = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        // Each link opens ACTION_VIEW on the address given in its template entry.
        assertEquals("http://www.studio.example", site.getDataString());
        assertEquals("https://play.google.com/store/apps/developer?id=studio", dev.getDataString());
    }

    @Test
    public void presetsApplySaveAndDelete() throws Exception {
        VirePreferences screen = open(TEMPLATE);
        click(screen, "Dark");
        // Applying "Dark" writes its values under the right prefixes and closes the screen. Its
        // dock value reaches the engine as a config value.
        assertFalse(prefs.getBoolean("__engine_config__dock", true));
        assertEquals("60", prefs.getString("__engine_config_restart__fps", null));
        assertEquals("false", ShadowVireJNI.config.get("dock"));
        // the wallpaper setting is stored under its own key and announced as a wallpaper update only
        assertEquals("wp_pureleatherdark__l1.jpg", prefs.getString("__os_specific__wallpaper_key", null));
        assertFalse(ShadowVireJNI.config.containsKey("__os_specific__wallpaper_key"));
        assertEquals(1, ShadowVireJNI.wallPaperUpdatedCount);
        assertTrue(screen.isFinishing());

        // Of these seeded keys, only the three wallpaper ones may go into a saved preset.
        prefs.edit().putBoolean("__os_specific__wallpaper_config_enabled", true)
                .putString("__os_specific__wallpaper_key", "wp_plainblue.jpg").putString("__os_specific__wallpaper_config", "parallax")
                .putString("__engine_config__wallpaper", "w").putString("PROFILE_x", "p").putString("WEATHER_x", "c").commit();
        screen = open(TEMPLATE);
        click(screen, "Save");
        pressOk("Night");
        ShadowVireJNI.Event saved = ShadowVireJNI.events.get(ShadowVireJNI.events.size() - 1);
        assertEquals("vire.save_preferences_preset", saved.name());
        JSONObject preset = new JSONObject(saved.data());
        assertEquals("Night", preset.getString("name"));
        JSONObject kept = preset.getJSONObject("preset");
        // The preset holds exactly five values: dock, fps and the three wallpaper keys. The engine
        // wallpaper, profile and weather keys are left out.
        assertEquals(5, kept.length());
        assertEquals("false 60 true wp_plainblue.jpg parallax", kept.get("dock") + " " + kept.get("fps") + " "
                + kept.get("__os_specific__wallpaper_config_enabled") + " " + kept.get("__os_specific__wallpaper_key")
                + " " + kept.get("__os_specific__wallpaper_config"));
        assertTrue(screen.isFinishing());

        screen = open(TEMPLATE);
        // The delete control is the first child of the "Mine" row's widget frame; the confirm
        // dialog is accepted with its text unchanged.
        View row = item(screen, "Mine").getView(null, new FrameLayout(screen));
        ((ViewGroup) row.findViewById(android.R.id.widget_frame)).getChildAt(0).performClick();
        pressOk(null);
        ShadowVireJNI.Event deleted = ShadowVireJNI.events.get(ShadowVireJNI.events.size() - 1);
        assertEquals("vire.delete_preferences_preset", deleted.name());
        assertEquals("{\"name\":\"Mine\"}", deleted.data());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void emptyPresetNameSavesNothingButClosesTheScreen() throws Exception {
        VirePreferences screen = open(TEMPLATE);
        click(screen, "Save");
        int events = ShadowVireJNI.events.size();
        // A name of only spaces sends no save event, but the screen still closes.
        pressOk("   ");
        assertEquals(events, ShadowVireJNI.events.size());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void badTemplatesKeepWhatWasBuiltAndDropTheOtherPrefix() throws Exception {
        // With no template cached for this item, the screen opens empty.
        VirePreferences screen = menu(R.id.theme_settings);
        assertEquals(0, screen.getPreferenceScreen().getPreferenceCount());

        // stored under the other prefix earlier, while no launcher listened
        prefs.unregisterOnSharedPreferenceChangeListener(launcher);
        prefs.edit().putString("__engine_config_restart__icon_size", "l").putString("__engine_config__fps", "60").commit();
        prefs.registerOnSharedPreferenceChangeListener(launcher);
        int restarts = ShadowVireJNI.restarts.size();
        // Building stops at the entry with no type, so only Size and Fps are built; the later
        // "never" entry never is.
        screen = open("[{'type':'Setting','name':'Size','config':'icon_size','default_value':'m'},"
                + "{'type':'Setting','name':'Fps','config':'fps','restart_engine':true,'default_value':'30'},"
                + "{'name':'no type'},{'type':'Setting','name':'never'}]");
        assertEquals(2, screen.getPreferenceScreen().getPreferenceCount());
        // Both values stored under the other prefix are removed.
        assertFalse(prefs.contains("__engine_config_restart__icon_size") || prefs.contains("__engine_config__fps"));
        // the dropped old values reach neither the engine nor a restart; the defaults are seeded
        assertFalse(ShadowVireJNI.config.containsValue("null"));
        assertEquals(restarts, ShadowVireJNI.restarts.size());
        assertEquals("m", VireActivity.instance.configValues.get("icon_size"));
        assertEquals("30", VireActivity.instance.configValues.get("fps"));
        // A value stored under the prefix the template uses now reaches the engine.
        prefs.edit().putString("__engine_config__icon_size", "s").commit();
        assertEquals("s", ShadowVireJNI.config.get("icon_size"));
    }
}
