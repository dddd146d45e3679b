/*
 * Robolectric tests that install fake activities, a widget provider and an icon pack in the shadow
 * package manager, start VireLauncher and check what reaches ShadowVireJNI. Each list listener
 * announces itself with event code 42. The tests wait for those announcements, dispatch one
 * request per list through EventDispatcher, idle the main looper and read the arrays the shadow
 * recorded. call reaches helper objects the shadow registered, by index and method name, to test
 * labels and icon packs directly.
 */
package app.vire;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.*;
import android.content.*;
import android.content.pm.*;
import android.content.res.*;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import com.gartalin.engine.ShadowVireJNI;
import com.gartalin.launcher.VireLauncher;
import java.io.StringReader;
import java.lang.reflect.*;
import java.util.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.xmlpull.v1.*;

/** App, shortcut and widget lists, labels and icon packs as the engine gets them. */
@RunWith(RobolectricTestRunner.class)
public class AppListsTest {
    /**
     * Event ids of the three list listeners, used both to request the lists and to count
     * announcements.
     */
    static final String PACK = "com.example.pack", APPS = "renderer.update_applications",
            SHORTCUTS = "renderer.update_shortcuts", WIDGETS = "renderer.update_widgets";
    Context app = RuntimeEnvironment.getApplication();
    ShadowPackageManager spm = shadowOf(app.getPackageManager());
    ActivityController<VireLauncher> controller;

    /**
     * Clears dispatcher registrations so listeners from an earlier test do not answer in this one.
     */
    @Before public void setUp() { EventDispatcher.clearAll(); }

    /**
     * Only a test that started the activity tears it down, in lifecycle order.
     */
    @After public void tearDown() { if (controller != null) controller.pause().stop().destroy(); }

    /**
     * Adds the activity unless it is already present, gives it a plain label and one intent
     * filter, and returns the info so callers can change its flags or affinity.
     */
    ActivityInfo install(String pkg, String cls, String label, String action, String category) {
        ComponentName cn = new ComponentName(pkg, cls);
        ActivityInfo ai = spm.addActivityIfNotPresent(cn);
        ai.nonLocalizedLabel = label;
        IntentFilter f = new IntentFilter(action);
        if (category != null) f.addCategory(category);
        spm.addIntentFilterForActivity(cn, f);
        return ai;
    }

    /** Three apps (A mapped by the active icon pack), a shortcut activity, a widget provider, the pack. */
    VireLauncher installAllAndStart() throws Exception {
        for (String n : new String[] {"a", "b", "c"}) {
            install("com.example." + n, "com.example." + n + ".Main", "App " + n, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        }
        install("com.example.sc", "com.example.sc.Create", "Shortcut", Intent.ACTION_CREATE_SHORTCUT, null);
        AppWidgetProviderInfo w = new AppWidgetProviderInfo();
        w.provider = new ComponentName("com.example.w", "com.example.w.Clock");
        w.providerInfo = new ActivityInfo();
        w.providerInfo.nonLocalizedLabel = "Clock";
        w.providerInfo.applicationInfo = new ApplicationInfo();
        shadowOf(AppWidgetManager.getInstance(app)).addInstalledProvider(w);
        install(PACK, PACK + ".Theme", "My Pack", "com.gau.go.launcherex.theme", null).taskAffinity = PACK;
        String xml = "<resources><item component=\"ComponentInfo{com.example.a/com.example.a.Main}\""
                + " drawable=\"ic_a\"/><item component=\"bad\" drawable=\"ic_x\"/></resources>";
        Resources own = app.getResources();
        // These resources resolve only the appfilter xml id, as 1, and serve the xml string
        // through a proxy over a plain pull parser, so the pack's map has one valid entry and one
        // malformed one.
        ShadowPackageManager.resources.put(PACK, new Resources(own.getAssets(), own.getDisplayMetrics(), own.getConfiguration()) {
            @Override public int getIdentifier(String n, String t, String p) { return n.equals(PACK + ":xml/appfilter") ? 1 : 0; }
            @Override public XmlResourceParser getXml(int id) {
                try {
                    XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
                    p.setInput(new StringReader(xml));
                    return (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(),
                            new Class<?>[] {XmlResourceParser.class}, (o, m, a) -> m.invoke(p, a));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        // The active pack is stored before the activity starts, so it is in place while the
        // launcher sets up.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("__engine_config_restart__active_icon_pack", PACK).commit();
        controller = Robolectric.buildActivity(VireLauncher.class).setup();
        // Waits for one announcement per list before any request is sent.
        awaitLists(1);
        return controller.get();
    }

    static int announced(String id) {
        int n = 0;
        // Only code 42 counts; other events with the same id are ignored.
        for (ShadowVireJNI.Event e : ShadowVireJNI.events) if (e.name().equals(id) && e.code() == 42) n++;
        return n;
    }

    /** Waits (bounded) until each list listener (made on RendererUpdateThread) has announced itself n times. */
    static void awaitLists(int n) throws InterruptedException {
        // At most 500 waits of 10 ms, about five seconds, before the assertion below fails.
        for (int i = 0; i < 500 && (announced(APPS) < n || announced(SHORTCUTS) < n || announced(WIDGETS) < n); i++) {
            Thread.sleep(10);
        }
        assertTrue(announced(APPS) >= n && announced(SHORTCUTS) >= n && announced(WIDGETS) >= n);
    }

    static void requestAll() throws Throwable {
        // Each id gets one request with an empty payload; idling the main looper then runs
        // whatever the dispatch posted there.
        for (String id : new String[] {APPS, SHORTCUTS, WIDGETS}) EventDispatcher.dispatchEvent(id, 42, new byte[0]);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Object call(int helper, String name, Object... args) throws Exception {
        for (Method m : ShadowVireJNI.methods) {
            // The first method with that name is invoked, so overloads are not told apart; a name
            // that is not found fails the test.
            if (m.getName().equals(name)) return m.invoke(ShadowVireJNI.instances.get(helper), args);
        }
        throw new AssertionError(name);
    }

    @Test
    public void engineGetsTheThreeListsAndEachListenerEndsItsTurn() throws Throwable {
        installAllAndStart();
        requestAll();
        List<String> apps = Arrays.asList(ShadowVireJNI.applications);
        // Applications arrive as a flat array of four strings each (package, class, label, icon),
        // so the count is the length over four, for example 12 strings for 3 apps.
        assertEquals(apps.size() / 4, ShadowVireJNI.applicationCount);
        assertTrue(apps.contains("com.example.c.Main"));
        int a = apps.indexOf("com.example.a");
        // App a's icon comes from the pack's map as package:drawable/name; b is not in the map and
        // gets an empty icon.
        assertEquals(Arrays.asList("com.example.a", "com.example.a.Main", "App a", PACK + ":drawable/ic_a"), apps.subList(a, a + 4));
        assertEquals("", apps.get(apps.indexOf("com.example.b.Main") + 2));
        // Shortcuts use the same four-field layout with an empty icon, while widgets carry three
        // fields and no icon.
        assertEquals(Arrays.asList("com.example.sc", "com.example.sc.Create", "Shortcut", ""), Arrays.asList(ShadowVireJNI.shortcuts));
        assertEquals(Arrays.asList("com.example.w", "com.example.w.Clock", "Clock"), Arrays.asList(ShadowVireJNI.widgets));
        // each listener's turn ended after the dispatch loop: the three ids are unregistered
        assertTrue(ShadowVireJNI.unregistered.containsAll(Arrays.asList(APPS, SHORTCUTS, WIDGETS)));
    }

    @Test
    public void installedAndRemovedAppsFollowPackageAndMediaBroadcastsAndReset() throws Throwable {
        VireLauncher activity = installAllAndStart();
        install("com.example.d", "com.example.d.Main", "App d", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        // Each package or media broadcast is expected to announce one reset, so the count climbs
        // 1, 2, 3.
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.d")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, announced("renderer.reset_applications"));
        // b's filter and package are removed before its broadcast, so the rebuilt list no longer
        // finds it.
        spm.clearIntentFilterForActivity(new ComponentName("com.example.b", "com.example.b.Main"));
        spm.removePackage("com.example.b");
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.b")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, announced("renderer.reset_applications"));
        activity.sendBroadcast(new Intent("android.intent.action.EXTERNAL_APPLICATIONS_UNAVAILABLE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, announced("renderer.reset_applications"));
        // Handling the reset sends lua.force_ui_reset with media_changed set, and the list
        // listeners announce again, hence awaitLists(2).
        EventDispatcher.dispatchEvent("renderer.reset_applications", 42, new byte[0]);
        ShadowVireJNI.Event last = ShadowVireJNI.events.get(ShadowVireJNI.events.size() - 1);
        assertEquals("lua.force_ui_reset", last.name());
        assertTrue(new JSONObject(last.data()).getBoolean("media_changed"));
        awaitLists(2);
        requestAll();
        List<String> apps = Arrays.asList(ShadowVireJNI.applications);
        assertTrue(apps.contains("com.example.a") && apps.contains("com.example.c") && apps.contains("com.example.d"));
        assertFalse(apps.contains("com.example.b"));
    }

    @Test
    public void appLabelsAndFlags() throws Throwable {
        installAllAndStart();
        // Installed after the launcher has started, with FLAG_SYSTEM set on its application info.
        install("com.example.sys", "com.example.sys.Main", "Sys", Intent.ACTION_MAIN, null)
                .applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        // Each int array is both input and output: a found user app is expected to set 1, a system
        // app 2, and an unknown app 0 with a null label, while 3 skips the lookup, returns an
        // empty label and stays 3.
        int[] user = {0}, sys = {0}, none = {0}, skip = {3};   // above 2: no lookup
        assertEquals("App a", call(1, "getAppLabel", "com.example.a", "com.example.a.Main", user));
        assertEquals("Sys", call(1, "getAppLabel", "com.example.sys", "com.example.sys.Main", sys));
        assertNull(call(1, "getAppLabel", "com.example.none", "com.example.none.Main", none));
        assertEquals("", call(1, "getAppLabel", "com.example.a", "com.example.a.Main", skip));
        assertArrayEquals(new int[] {1, 2, 0, 3}, new int[] {user[0], sys[0], none[0], skip[0]});
    }

    @Test
    public void iconPacksListedAndActivePackMapsComponents() throws Throwable {
        installAllAndStart();
        // Helper 11 is the IconPackManager; the pack is listed with its package and label.
        JSONObject json = new JSONObject((String) call(11, "listIconPacks"));
        assertEquals("[{\"package\":\"" + PACK + "\",\"title\":\"My Pack\"}]", json.getJSONArray("iconpacks").toString());
        IconPackManager icons = (IconPackManager) ShadowVireJNI.instances.get(11);
        assertEquals(PACK + ":drawable/ic_a", icons.getIconResource("com.example.a/com.example.a.Main"));
        // The malformed component entry is not mapped, so its lookup gives null.
        assertNull(icons.getIconResource("bad"));
    }
}
