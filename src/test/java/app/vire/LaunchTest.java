/*
 * Drives the launcher's launch paths under Robolectric and checks what each one starts. These are
 * the engine's launch callback, reached by reflection through ShadowVireJNI; the uninstall and
 * activate-shortcut events sent through EventDispatcher; and the install-shortcut broadcast, whose
 * result comes back as an event recorded by ShadowVireJNI. Each test gets a fresh VireLauncher
 * with its setup launches drained, so ShadowActivity's queue holds only what the test starts. A
 * launch within a second of the previous one starts nothing, so tests that need several launches
 * to succeed go through launchThenWait, which idles the main looper for a second after each.
 */
package app.vire;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.graphics.Bitmap;
import android.os.*;
import com.gartalin.engine.ShadowVireJNI;
import com.gartalin.launcher.VireLauncher;
import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Launching apps and actions, uninstall, install-shortcut broadcast, activate_shortcut. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Built in setUp and taken down in tearDown, so every test starts from a newly created and
     * resumed launcher.
     */
    ActivityController<VireLauncher> controller;
    VireLauncher activity;
    ShadowActivity shadow;
    /**
     * The engine-facing launch callback, found by name among ShadowVireJNI.methods in setUp and
     * invoked by launch.
     */
    Method launch;

    @Before
    public void setUp() {
        // Clears listeners left from an earlier test so events dispatched below reach only this
        // launcher.
        EventDispatcher.clearAll();
        // Registers a deskclock AlarmClock activity with the shadow package manager, so the
        // Vire_Clock action has an alarm clock to resolve to.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addActivityIfNotPresent(new ComponentName("com.android.deskclock", "com.android.deskclock.AlarmClock"));
        controller = Robolectric.buildActivity(VireLauncher.class).setup();
        activity = controller.get();
        shadow = shadowOf(activity);
        // Drains every activity started while the launcher came up; without this, a test's first
        // getNextStartedActivity would return a setup launch instead of the one under test.
        while (shadow.getNextStartedActivity() != null) { }
        // Keeps the last registered method named launchAction, since the loop does not stop at the
        // first match.
        for (Method m : ShadowVireJNI.methods) if (m.getName().equals("launchAction")) launch = m;
    }

    /**
     * Walks the launcher through pause, stop and destroy so it does not outlive the test.
     */
    @After public void tearDown() { controller.pause().stop().destroy(); }

    /** Calls the registered launch callback as the engine does; returns what started. */
    Intent launch(int type, String pkg, String cls, String uri) throws Exception {
        // Passes the four arguments the engine would, on the instance registered at index 1, then
        // reads the next started intent, or null when the call started nothing.
        launch.invoke(ShadowVireJNI.instances.get(1), type, pkg, cls, uri);
        return shadow.getNextStartedActivity();
    }

    /**
     * Same as launch, but lets a second of main-looper time pass so a following launch is not
     * swallowed by the one-second guard.
     */
    Intent launchThenWait(int type, String pkg, String cls, String uri) throws Exception {
        Intent started = launch(type, pkg, cls, uri);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));   // ResumeTask re-enables
        return started;
    }

    @Test
    public void launchesAppsNamedActionsAndIntentUris() throws Exception {
        Intent app = launchThenWait(0, "com.example.a", "com.example.a.Main", null);
        assertEquals(new ComponentName("com.example.a", "com.example.a.Main"), app.getComponent());
        // An app launch of type 0 carries exactly these two flags and no others, because getFlags
        // is compared for equality.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED, app.getFlags());
        assertEquals("tel:", launchThenWait(5, "Vire_Call", null, null).getDataString());
        assertEquals("http://www.google.com", launchThenWait(5, "Vire_Browser", null, null).getDataString());
        // With Vire_Browser, a class argument, when given, replaces the default page as the data
        // URI.
        assertEquals("http://example.org/x", launchThenWait(5, "Vire_Browser", "http://example.org/x", null).getDataString());
        assertEquals("com.android.deskclock.AlarmClock", launchThenWait(5, "Vire_Clock", null, null).getComponent().getClassName());
        // Type 8 parses the URI argument as an intent: URI, so the started intent's package comes
        // from its package= part.
        assertEquals("com.example.b",
                launchThenWait(8, null, null, "intent:#Intent;action=android.intent.action.VIEW;package=com.example.b;end").getPackage());
    }

    @Test
    public void secondLaunchWithinASecondAndUnknownsStartNothing() throws Exception {
        assertNotNull(launch(5, "Vire_Contacts", null, null));
        // Started well under a second after the contacts launch, so it is suppressed.
        assertNull(launch(5, "Vire_Email", null, null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // unknown type or action, long press and a bad URI start nothing and do not block the next launch
        assertNull(launch(3, "com.example.a", "com.example.a.Main", null));
        assertNull(launch(5, "Vire_Nothing", null, null));
        assertNull(launch(5, "Vire_longpress", null, null));
        assertNull(launch(8, null, null, "intent:#Intent;bad"));
        // After these calls the vibrator's last requested duration is 40 ms.
        assertEquals(40, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // None of the calls that started nothing reset the one-second guard, so this launch goes
        // through: it comes more than a second after the contacts one.
        assertNotNull(launch(5, "Vire_Music", null, null));
    }

    @Test
    public void uninstallStartsTheSystemScreenAndBadJsonNothing() throws Throwable {
        // The JSON names a package, and the started intent is ACTION_DELETE on a package: URI for
        // it.
        EventDispatcher.dispatchEvent("vire.uninstall_app", 42, "{\"package_name\":\"com.example.a\"}".getBytes());
        Intent uninstall = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.a", uninstall.getDataString());
        // Unparseable JSON and JSON without package_name both start nothing.
        for (String bad : new String[] {"{bad", "{}"}) EventDispatcher.dispatchEvent("vire.uninstall_app", 42, bad.getBytes());
        assertNull(shadow.getNextStartedActivity());
    }

    /**
     * Returns the payload of the newest recorded engine event, first asserting that it is a
     * new_shortcut_broadcast so an unrelated newest event fails the test here.
     */
    static JSONObject lastShortcut() throws Exception {
        ShadowVireJNI.Event e = ShadowVireJNI.events.get(ShadowVireJNI.events.size() - 1);
        assertEquals("vire.new_shortcut_broadcast", e.name());
        return new JSONObject(e.data());
    }

    @Test
    public void installShortcutBroadcastReachesTheEngine() throws Exception {
        Intent target = new Intent(Intent.ACTION_VIEW).setClassName("com.example.a", "com.example.a.Show");
        Intent install = new Intent("com.android.launcher.action.INSTALL_SHORTCUT")
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Show").putExtra(Intent.EXTRA_SHORTCUT_INTENT, target)
                .putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // The broadcast is delivered on the main looper, so idling it is what lets the event reach
        // ShadowVireJNI.
        activity.sendBroadcast(install);
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject s = lastShortcut();
        assertEquals("Show", s.getString("name"));
        // The target intent is passed on as its intent: scheme URI string.
        assertEquals(target.toUri(Intent.URI_INTENT_SCHEME), s.getString("intent_uri"));
        assertEquals("com.example.a/com.example.a.Show", s.getString("package") + "/" + s.getString("class_name"));
        // A bitmap icon is written to a non-empty file in the saved_state directory, and only its
        // file name goes into the JSON.
        assertTrue(new File(activity.getDir("saved_state", 0), s.getString("icon_file_name")).length() > 0);
        assertTrue(s.getBoolean("success"));
        // an icon resource wins over the bitmap; no component: own package and the placeholder class
        activity.sendBroadcast(install.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_DIAL)).putExtra(
                Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(activity, android.R.drawable.ic_menu_call)));
        shadowOf(Looper.getMainLooper()).idle();
        s = lastShortcut();
        // ACTION_DIAL has no component, so package and class fall back to these fixed values.
        assertEquals("com.gartalin.launcher/com.gartalin.dummy", s.getString("package") + "/" + s.getString("class_name"));
        assertTrue(s.getString("icon_resource").endsWith("ic_menu_call"));
        assertFalse(s.has("icon_file_name"));
        // neither icon: the shortcut still reaches the engine, with none
        activity.sendBroadcast(new Intent("com.android.launcher.action.INSTALL_SHORTCUT")
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Bare").putExtra(Intent.EXTRA_SHORTCUT_INTENT, target));
        shadowOf(Looper.getMainLooper()).idle();
        s = lastShortcut();
        assertTrue(s.getBoolean("success") && !s.has("icon_file_name") && !s.has("icon_resource"));
    }

    @Test
    public void activateShortcutStartsCreateShortcutForResult32() throws Throwable {
        // A create request with a package and an alias starts that component for result with
        // request code 32.
        EventDispatcher.dispatchEvent("vire.activate_shortcut", 42,
                "{\"create\":true,\"package\":\"com.example.sc\",\"alias\":\"com.example.sc.Create\"}".getBytes());
        ShadowActivity.IntentForResult req = shadow.getNextStartedActivityForResult();
        assertEquals(32, req.requestCode);
        assertEquals(new ComponentName("com.example.sc", "com.example.sc.Create"), req.intent.getComponent());
        // create false, a missing key or bad JSON start nothing
        for (String bad : new String[] {"{\"create\":false,\"package\":\"p\",\"alias\":\"a\"}", "{\"create\":true}", "{bad"}) {
            EventDispatcher.dispatchEvent("vire.activate_shortcut", 42, bad.getBytes());
        }
        // One check covers all three bad payloads by confirming that no request for a result was
        // queued at all.
        assertNull(shadow.getNextStartedActivityForResult());
    }
}
