/*
 * Tests profile handling end to end under Robolectric. Engine events through EventDispatcher apply
 * and export profiles; preference items create, delete and import them; a FileChooserActivity
 * picks an exported file; and the engine's settings manager lists, snapshots and restores
 * preferences. Every test starts from a fresh VireLauncher and a state directory holding one
 * Default profile.lua. Results are read back from default SharedPreferences (PROFILE_NAMES as a
 * JSON array string, PROFILE_CURRENT as a name), from ShadowVireJNI's recorded events and config,
 * from toasts and from files under Virelabs on external storage. Dialog answers and events are
 * followed by idling the main looper, so their effects are in place before each assertion.
 */
package app.vire;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.gartalin.engine.ShadowVireJNI;
import com.gartalin.engine.VirePreferences;
import com.gartalin.launcher.VireLauncher;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

    ActivityController<VireLauncher> controller;
    VireLauncher launcher;
    SharedPreferences prefs;
    /**
     * state is the directory that holds profile .lua files; virelabs is where exports are written
     * and imports are picked from.
     */
    File state, virelabs;

    /** Ends the launcher, which also clears the dispatcher's listeners for the next test. */
    @After
    public void end() {
        controller.pause().stop().destroy();
    }

    @Before
    public void start() throws Exception {
        controller = Robolectric.buildActivity(VireLauncher.class).setup();
        launcher = controller.get();
        prefs = PreferenceManager.getDefaultSharedPreferences(launcher);
        // Context.getDir adds an app_ prefix beside the files directory, so this path is the same
        // one that getDir("saved_state", 0) names.
        state = new File(launcher.getFilesDir(), "../app_saved_state");
        state.mkdirs();
        // Seeds the default profile with text whose word dock is checked for in the export, and
        // whose content is compared after an import.
        Files.write(new File(state, "Default profile.lua").toPath(), "state = { dock = true }".getBytes());
        virelabs = new File(Environment.getExternalStorageDirectory(), "Virelabs");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Answers the newest alert dialog: when typed is not null it types the text into the dialog's
     * view, which must then be an EditText; it then clicks the positive button and idles so the
     * outcome lands before the caller asserts.
     */
    static void pressOk(String typed) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (typed != null) ((EditText) shadowOf(dialog).getView()).setText(typed);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Uses the event's toString, so assertions can match both its name and its JSON payload.
     */
    String lastEvent() {
        return ShadowVireJNI.events.get(ShadowVireJNI.events.size() - 1).toString();
    }

    void profileEvent(String json) throws Throwable {
        EventDispatcher.dispatchEvent("vire.profile", 42, json.getBytes());
        idle();
    }

    @Test
    public void engineAppliesAndExportsProfiles() throws Throwable {
        // Setup alone registers the seeded profile.
        assertEquals("[\"Default profile\"]", prefs.getString("PROFILE_NAMES", null));
        profileEvent("{\"action\":\"apply_profile\",\"name\":\"Work\"}");
        // Applying a profile sets the engine's profile_name config, stores the choice, emits
        // vire.apply_profile with the name and shows a toast ending in it.
        assertEquals("Work", ShadowVireJNI.config.get("profile_name"));
        assertEquals("Work", prefs.getString("PROFILE_CURRENT", null));
        assertTrue(lastEvent().contains("vire.apply_profile") && lastEvent().contains("\"name\":\"Work\""));
        assertTrue(ShadowToast.getTextOfLatestToast().toString().endsWith("Work"));

        profileEvent("{\"action\":\"export_profile\",\"default_profile\":true,\"name\":\"Default profile\"}");
        byte[] vpf = Files.readAllBytes(new File(virelabs, "Default profile.vpf").toPath());
        // The export is a whole number of 16-byte blocks and does not contain the seeded word
        // dock, so it is not a plain copy of the .lua file.
        assertEquals(0, vpf.length % 16);
        assertFalse(new String(vpf).contains("dock"));
    }

    @Test
    public void profileItemsCreateDeleteAndImport() throws Throwable {
        // Registers three ProfileSetting items for the main screen through the method at index 34;
        // below they serve, in order, as the current profile, the create item and the import item.
        ShadowVireJNI.methods[34].invoke(null, "main", "[{'type':'ProfileSetting','name':'Default profile'},"
                + "{'type':'ProfileSetting','name':'New','item_type':1},{'type':'ProfileSetting','name':'Import','item_type':2}]");
        VirePreferences screen = Robolectric.buildActivity(VirePreferences.class).setup().get();
        ProfilePreference current = (ProfilePreference) screen.getPreferenceScreen().getPreference(0);
        ProfilePreference create = (ProfilePreference) screen.getPreferenceScreen().getPreference(1);
        create.performClick(screen.getPreferenceScreen());
        // Typing an existing name only toasts profile_exists, and the preference screen stays
        // open.
        pressOk("Default profile");
        assertEquals(launcher.getString(StringIds.profile_exists), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        create.performClick(screen.getPreferenceScreen());
        pressOk("Home");
        // A new name is appended to PROFILE_NAMES and becomes current, and the screen finishes.
        assertEquals("[\"Default profile\",\"Home\"]", prefs.getString("PROFILE_NAMES", null));
        assertEquals("Home", prefs.getString("PROFILE_CURRENT", null));
        assertTrue(lastEvent().contains("\"delete\":true"));
        assertTrue(screen.isFinishing());

        // A standalone item for Home, used only to reach its delete control.
        ProfilePreference home = new ProfilePreference(screen, "Home", screen, 0, 0);
        // Home is current at this point, so deleting it is refused with a toast and the list is
        // unchanged.
        deleteThrough(home);
        assertEquals(launcher.getString(StringIds.cannot_delete_profile), ShadowToast.getTextOfLatestToast());
        assertEquals("[\"Default profile\",\"Home\"]", prefs.getString("PROFILE_NAMES", null));
        // Clicking the Default profile item switches away from Home, which lets the second delete
        // remove it.
        current.performClick(screen.getPreferenceScreen());
        deleteThrough(home);
        assertEquals("[\"Default profile\"]", prefs.getString("PROFILE_NAMES", null));

        // The import item starts the file chooser for result with request code 128.
        screen.getPreferenceScreen().getPreference(2).performClick(screen.getPreferenceScreen());
        ShadowActivity.IntentForResult picker = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(128, picker.requestCode);
        assertEquals(FileChooserActivity.class.getName(), picker.intent.getComponent().getClassName());
    }

    /**
     * Inflates the item's row, clicks the first child of its widget frame (the delete control) and
     * confirms the dialog that follows.
     */
    void deleteThrough(ProfilePreference item) {
        View row = item.getView(null, new FrameLayout(item.getContext()));
        ((ViewGroup) row.findViewById(android.R.id.widget_frame)).getChildAt(0).performClick();
        pressOk(null);
    }

    @Test
    public void fileChooserImportsAnExportedProfile() throws Throwable {
        // Exports the default profile, then renames the export into a saved subfolder as Trip.vpf,
        // so the chooser has to descend one level.
        profileEvent("{\"action\":\"export_profile\",\"default_profile\":true,\"name\":\"Default profile\"}");
        File folder = new File(virelabs, "saved");
        folder.mkdirs();
        assertTrue(new File(virelabs, "Default profile.vpf").renameTo(new File(folder, "Trip.vpf")));
        // Bad.vpf is 16 bytes, a whole block, but it is not an export, so the import must reject
        // it.
        Files.write(new File(folder, "Bad.vpf").toPath(), new byte[] {7, 1, 99, -3, 42, 0, 5, 8, 9, 10, 11, 12, 13, 14, 15, 16});
        Files.write(new File(folder, "notes.txt").toPath(), new byte[] {1});

        assertEquals("Default profile", prefs.getString("PROFILE_CURRENT", null));
        // A profile file named like the bad import, kept to prove that a failed import leaves it
        // untouched.
        Files.write(new File(state, "Bad.lua").toPath(), "kept".getBytes());
        assertEquals(null, choose("Bad.vpf"));
        assertEquals(launcher.getString(StringIds.corrupted_file), ShadowToast.getTextOfLatestToast());
        assertEquals("kept", new String(Files.readAllBytes(new File(state, "Bad.lua").toPath())));
        // The failed import adds no name either.
        assertEquals("[\"Default profile\"]", prefs.getString("PROFILE_NAMES", null));

        // The good file is imported under its file name without the extension, carries the
        // original profile text, and becomes current.
        assertEquals("Trip", choose("Trip.vpf"));
        assertEquals("state = { dock = true }", new String(Files.readAllBytes(new File(state, "Trip.lua").toPath())));
        assertEquals("[\"Default profile\",\"Trip\"]", prefs.getString("PROFILE_NAMES", null));
    }

    /** Opens the file chooser from the import item's picker, walks into "saved", picks the file; returns PROFILE_CURRENT after. */
    String choose(String name) {
        // Starts the picker as the import item does and takes the request it queued on the
        // launcher.
        ProfileManager.openFilePicker();
        ShadowActivity.IntentForResult request = shadowOf(launcher).getNextStartedActivityForResult();
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, request.intent).setup().get();
        ListView list = chooser.getListView();
        // After the rename, Virelabs holds only the saved folder, so the root lists one entry.
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        // Three files are in saved but two entries are listed, so the chooser leaves out
        // notes.txt.
        assertEquals(2, list.getAdapter().getCount());
        for (int i = 0; i < 2; i++)
            if (((File) list.getAdapter().getItem(i)).getName().equals(name)) shadowOf(list).performItemClick(i);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // Hands the chooser's result intent back to the launcher as the result of the original
        // request.
        shadowOf(launcher).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        idle();
        String current = prefs.getString("PROFILE_CURRENT", null);
        // A PROFILE_CURRENT still at Default profile is reported as null, meaning nothing was
        // imported.
        return current.equals("Default profile") ? null : current;
    }

    @Test
    public void engineReadsAndRestoresSettings() throws Exception {
        // The settings manager is the instance registered at index 10, and the methods at indexes
        // 45 to 48 are invoked on it.
        Object manager = ShadowVireJNI.instances.get(10);
        // Index 45 returns the profile names as the same JSON array string that PROFILE_NAMES
        // holds.
        assertEquals("[\"Default profile\"]", ShadowVireJNI.methods[45].invoke(manager));
        prefs.edit().putFloat("__engine_config__scale", 0.5f).commit();
        // Index 46 returns a JSON snapshot of settings that includes the engine-config key just
        // written and leaves the PROFILE keys out.
        String snapshot = (String) ShadowVireJNI.methods[46].invoke(manager);
        assertTrue(snapshot.contains("{\"key\":\"__engine_config__scale\",\"value\":0.5}") && !snapshot.contains("PROFILE"));

        int restarts = ShadowVireJNI.restarts.size();
        // Index 47 restores a settings list, writing each value to preferences with its type kept;
        // a trailing entry with no value does not make the call throw.
        ShadowVireJNI.methods[47].invoke(manager, "{\"settings\":[{\"key\":\"__engine_config__dock\",\"value\":false},"
                + "{\"key\":\"__engine_config__scale\",\"value\":0.75},{\"key\":\"__os_specific__x\",\"value\":\"y\"},"
                + "{\"key\":\"no value\"}]}");
        assertFalse(prefs.getBoolean("__engine_config__dock", true));
        assertEquals(0.75f, prefs.getFloat("__engine_config__scale", 0), 0);
        // __engine_config__ keys also reach the engine config, with the prefix removed and the
        // value as a string; __os_specific__ keys stay in preferences only.
        assertEquals("false", ShadowVireJNI.config.get("dock"));
        assertFalse(ShadowVireJNI.config.containsKey("__os_specific__x"));
        assertEquals("y", prefs.getString("__os_specific__x", null));
        // One restore triggers one wallpaper update and one engine restart.
        assertEquals(1, ShadowVireJNI.wallPaperUpdatedCount);
        assertEquals(restarts + 1, ShadowVireJNI.restarts.size());

        // Unparseable input to index 47 and a call to index 48 together add exactly one restart.
        ShadowVireJNI.methods[47].invoke(manager, "not json");
        ShadowVireJNI.methods[48].invoke(manager);
        assertEquals(restarts + 2, ShadowVireJNI.restarts.size());
        // the snapshot restores as it was taken
        ShadowVireJNI.methods[47].invoke(manager, snapshot);
        assertEquals(0.5f, prefs.getFloat("__engine_config__scale", 0), 0);
    }
}
