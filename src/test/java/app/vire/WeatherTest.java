/*
 * Tests of the launcher's weather feature against a local WeatherServiceStub, run under
 * Robolectric. Each test starts the stub, points WEATHER_BASE_URL at it and launches VireLauncher.
 * It then sets off refreshes by dispatching the register event and reads what the engine was told
 * from the core.weather events that ShadowVireJNI records. RefreshThread and LocationSearchThread
 * run in the background, so awaitThreads makes their results settle before each assertion.
 * Teardown keeps a fixed order: destroy the launcher, then join the threads, then stop the stub.
 */
package app.vire;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.database.sqlite.SQLiteDatabase;
import android.location.*;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.*;

import com.gartalin.engine.ShadowVireJNI;
import com.gartalin.engine.VirePreferences;
import com.gartalin.launcher.VireLauncher;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The default preferences the weather code reads; tests that need saved locations seed them
     * before start().
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private WeatherServiceStub server;
    private ActivityController<VireLauncher> launcher;

    @Before
    public void startService() throws Exception {
        server = new WeatherServiceStub(WeatherServiceStub.DEFAULT_DATA);
        // The base URL returned by start is stored before any launcher exists, so every weather
        // request in the test goes to this stub.
        prefs.edit().putString("WEATHER_BASE_URL", server.start(0)).commit();
    }

    @After
    public void stopAll() throws Exception {
        // launcher is null when a test has already destroyed it itself, which keeps it from being
        // destroyed twice.
        if (launcher != null) launcher.pause().stop().destroy();
        // Joining before stopping the stub means no refresh or search thread still talks to it, or
        // outlives the test.
        awaitThreads();
        server.stop();
    }

    private void start() throws Exception {
        launcher = Robolectric.buildActivity(VireLauncher.class).setup();
        // setup() runs the launcher to its resumed state; any refresh that this starts is finished
        // before the test goes on.
        awaitThreads();
    }

    private static void register() throws Throwable {
        // The tests use this event to make the weather code publish a core.weather event.
        EventDispatcher.dispatchEvent("register.core.weather", 0, "{\"register\": true}".getBytes());
    }

    /** Joins the refresh and search threads and runs what they post. */
    private static void awaitThreads() throws InterruptedException {
        // The first idle runs main-thread work that may start the threads. The joins wait at most
        // 10 s each, and the second idle runs what the threads posted back.
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof RefreshThread || t instanceof LocationSearchThread) t.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the payload of the most recent core.weather event, or null when none was recorded;
     * weatherSwitchedOffRefreshesNothing depends on that null.
     */
    private static JSONObject lastWeather() throws Exception {
        JSONObject last = null;
        for (ShadowVireJNI.Event e : ShadowVireJNI.events)
            if (e.name().equals("core.weather")) last = new JSONObject(e.data());
        return last;
    }

    private static VirePreferences settings(String savedName, String savedKey) {
        // Caches a "main" template with three weather items in a fixed order: 0 is "Here", 1 is
        // "Search" (item_type 1) and 2 is the saved location (item_type 2) with the given name and
        // key. The click indices below refer to these positions.
        VirePreferences.cacheSettings("main", "[{'type':'WeatherSetting','name':'Here'},{'type':'WeatherSetting','name':"
                + "'Search','item_type':1},{'type':'WeatherSetting','name':'" + savedName + "','location_key':'" + savedKey
                + "','item_type':2}]");
        return Robolectric.buildActivity(VirePreferences.class).setup().get();
    }

    private static ActionPreference click(VirePreferences screen, int item) throws Exception {
        ActionPreference p = (ActionPreference) screen.getPreferenceScreen().getPreference(item);
        // Calls the listener directly, so only the item's own click handling runs.
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        awaitThreads();
        return p;
    }

    private static AlertDialog search(String text) throws Exception {
        click(settings("Berlin", "9003"), 1);
        // Item 1 opened the search prompt; the query is typed into its view and confirmed.
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText(text);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitThreads();
        // A second dialog must have replaced the prompt; that new dialog is the result list.
        assertNotSame(ask, ShadowAlertDialog.getLatestAlertDialog());
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void registerPublishesTheSavedLocationAndTheStartSchedulesTheRefresh() throws Throwable {
        // One saved location (Berlin, key 9003) is stored and made current before the launcher
        // starts.
        prefs.edit().putString("WEATHER_LOCATIONS", "[{\"name\":\"Berlin\",\"key\":\"9003\"}]")
                .putString("WEATHER_CURRENT_LOCATION", "9003").commit();
        start();
        WeatherManager manager = WeatherManager.getInstance();
        // Starting the launcher schedules the refresh timer.
        assertNotNull(manager.timer);
        // Clearing the events leaves lastWeather with only what this register produces.
        ShadowVireJNI.events.clear();
        register();
        awaitThreads();
        JSONObject w = lastWeather();
        // The six fields are joined with spaces, so one assertion compares the whole published
        // record.
        assertEquals("Berlin Light rain 8\u2103 47\u2109 5 http://weather.example/de/berlin/9003?partner=PARTNER_ID",
                String.join(" ", w.getString("location_name"), w.getString("condition"), w.getString("temperature"),
                        w.getString("temperatureF"), w.getString("numeric_condition"), w.getString("link")));
        // Destroying here, and nulling launcher, lets the test check that the timer is gone,
        // without stopAll destroying it again.
        launcher.pause().stop().destroy();
        launcher = null;
        assertNull(manager.timer);
    }

    @Test
    public void settingsSearchPickSelectDeleteAndUseCurrentLocation() throws Exception {
        start();
        // The padded query " par " still returns the two matches the stub holds, in this order.
        AlertDialog list = search(" par ");
        assertEquals(Arrays.asList("Paris, Ile-de-France, France", "Parma, Emilia-Romagna, Italy"),
                Arrays.asList(shadowOf(list).getItems()));
        // Item 1 is "Parma"; picking it saves that location and makes it current.
        shadowOf(list).clickOnItem(1);
        awaitThreads();
        // The engine callback at this index, invoked on WeatherManager, answers the saved list as
        // JSON, which now holds only Parma.
        assertEquals("[{\"name\":\"Parma\",\"key\":\"9002\"}]", ShadowVireJNI.methods[52].invoke(WeatherManager.getInstance()));
        assertEquals("9002", prefs.getString("WEATHER_CURRENT_LOCATION", ""));
        assertTrue(ShadowVireJNI.events.stream().anyMatch(e -> e.name().equals("vire.locations_changed")));
        // Picking a location also refreshes and publishes its weather.
        assertEquals("22\u2103", lastWeather().getString("temperature"));

        VirePreferences screen = settings("Berlin", "9003");
        // Item 2 is the saved Berlin entry; clicking it makes key 9003 current, publishes Berlin's
        // weather and closes the screen.
        click(screen, 2);
        assertEquals("9003", prefs.getString("WEATHER_CURRENT_LOCATION", ""));
        assertEquals("Berlin", lastWeather().getString("location_name"));
        assertTrue(screen.isFinishing());

        screen = settings("Parma", "9002");
        ActionPreference saved = (ActionPreference) screen.getPreferenceScreen().getPreference(2);
        // The saved row's delete control is the first child of its widget frame; the confirm
        // dialog it opens is then accepted.
        LinearLayout frame = saved.getView(null, screen.getListView()).findViewById(android.R.id.widget_frame);
        frame.getChildAt(0).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitThreads();
        // Deleting the only saved location leaves an empty JSON array stored.
        assertEquals("[]", prefs.getString("WEATHER_LOCATIONS", ""));
        assertTrue(screen.isFinishing());

        // Item 0, "Here", stores "0" as the current location key.
        click(screen = settings("Parma", "9002"), 0);
        assertEquals("0", prefs.getString("WEATHER_CURRENT_LOCATION", ""));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void startOpensTheWeatherDatabase() throws Exception {
        start();
        // Flag 0 opens read-write without create-if-necessary, so the call fails unless start()
        // has already made weather.db.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("weather.db").getPath(), null, 0);
        assertEquals(0, db.rawQuery("SELECT key, name FROM locations", null).getCount());
        db.close();
    }

    @Test
    public void deviceLocationIsLookedUpAndTheHourCacheServesWhileTheServiceIsDown() throws Throwable {
        start();
        // A last known location on the passive provider gives the device-location lookup a
        // position to use.
        Location here = new Location(LocationManager.PASSIVE_PROVIDER);
        here.setLatitude(48.85);
        here.setLongitude(2.35);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, here);
        register();
        awaitThreads();
        assertEquals("14\u2103", lastWeather().getString("temperature"));
        // With the stub down, a second register must still publish "Paris", taken from what the
        // first lookup stored.
        server.stop();
        ShadowVireJNI.events.clear();
        register();
        awaitThreads();
        assertEquals("Paris", lastWeather().getString("location_name"));
    }

    @Test
    public void unknownNameListsNothingAndWithoutServiceThePlaceholdersArePublished() throws Throwable {
        start();
        // An unknown name gives an empty result list and never writes WEATHER_LOCATIONS, so the ""
        // default is returned.
        assertEquals(0, shadowOf(search("qqq")).getItems().length);
        assertEquals("", prefs.getString("WEATHER_LOCATIONS", ""));
        server.stop();
        ShadowVireJNI.events.clear();
        register();
        awaitThreads();
        JSONObject w = lastWeather();
        // With no service and no saved data, both temperatures are "--" and the location name is
        // empty.
        assertEquals("--\u2103 --\u2109 ", w.getString("temperature") + " " + w.getString("temperatureF") + " "
                + w.getString("location_name"));
    }

    @Test
    public void weatherSwitchedOffRefreshesNothing() throws Throwable {
        // Turning this setting off before the launcher starts means register publishes no weather
        // at all.
        prefs.edit().putBoolean("__engine_config_restart__enable_weather", false).commit();
        start();
        register();
        awaitThreads();
        assertNull(lastWeather());
    }
}
