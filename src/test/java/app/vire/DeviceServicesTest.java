/*
 * Tests the launcher's device-facing services under Robolectric. Each test starts a fresh
 * VireLauncher and then does one of three things: invokes, by index, the callbacks that the code
 * registered with ShadowVireJNI; sends system broadcasts; or dispatches touches to the home view.
 * Results are checked through what ShadowVireJNI recorded as events, touches, textures, contacts
 * and locations, or through Robolectric shadows. Contacts and the call log are backed by in-memory
 * SQLite providers. Tests that count frame permits or touches first stop the render thread, so
 * that a running loop does not consume what is being counted.
 */
package app.vire;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.*;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.*;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.gartalin.engine.ShadowVireJNI;
import com.gartalin.launcher.VireLauncher;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {
    /**
     * The controller is kept so stop() can drive pause, stop and destroy in order after each test.
     */
    private ActivityController<VireLauncher> launcher;
    private VireLauncher activity;

    /** Contacts and call log as SQLite tables; each query runs the caller's own selection. */
    public static final class Provider extends ContentProvider {
        /**
         * create(null) gives an in-memory database, so each Provider has its own tables.
         */
        final SQLiteDatabase db = SQLiteDatabase.create(null);
        /**
         * Every cursor handed out is kept so a test can check afterwards that the caller closed
         * all of them.
         */
        final List<Cursor> cursors = new ArrayList<>();
        /**
         * Runs the SQL in order, creating and then filling the tables. It then registers this
         * provider for the authority, so it must be built before the code under test queries that
         * authority.
         */
        Provider(String authority, String... sql) {
            for (String statement : sql) db.execSQL(statement);
            ShadowContentResolver.registerProviderInternal(authority, this);
        }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // A phone_lookup URI carries the number as its last path segment. It is answered from
            // the contacts table by exact number match, ignoring the caller's projection,
            // selection and sort. Any other URI names its table in the first path segment and
            // passes all of those through.
            boolean lookup = uri.getPathSegments().get(0).equals("phone_lookup");
            cursors.add(lookup ? db.query("contacts", null, "number = ?", new String[] {uri.getLastPathSegment()}, null, null, null)
                    : db.query(uri.getPathSegments().get(0), columns, where, args, null, null, order));
            return cursors.get(cursors.size() - 1);
        }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Before
    public void start() {
        activity = (launcher = Robolectric.buildActivity(VireLauncher.class).setup()).get();
    }

    @After
    public void stop() {
        launcher.pause().stop().destroy();
    }

    /** Invokes callback i as the engine does, on the helper instance passMethods was given. */
    private static Object call(int i, Object... args) throws Exception {
        Method m = ShadowVireJNI.methods[i];
        Object target = null;
        if (!Modifier.isStatic(m.getModifiers()))
            for (Object o : ShadowVireJNI.instances) if (m.getDeclaringClass().isInstance(o)) target = o;
        return m.invoke(target, args);
    }

    /**
     * Idling after sending lets the receivers registered on the main looper run before the test
     * asserts.
     */
    private void broadcast(String action, String extra, int value) {
        activity.sendBroadcast(new Intent(action).putExtra(extra, value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> events(String name) {
        return ShadowVireJNI.events.stream().filter(e -> e.name().equals(name)).map(e -> e.data()).collect(Collectors.toList());
    }

    /** The render loop takes frame permits: ended, they stay countable. */
    private EngineRenderThread stopRenderThread() throws InterruptedException {
        EngineRenderThread thread = activity.eventBus.renderThread;
        // Clearing the flag and releasing one permit wakes a loop that is blocked on the
        // semaphore, so it can see the flag and exit. The join waits at most 5 s, and draining
        // afterwards removes any permit it left, so later counts start at zero.
        thread.running = false;
        thread.releasePermits(1);
        thread.join(5000);
        thread.frameSemaphore.drainPermits();
        return thread;
    }

    private List<Integer> touch(int... actions) {
        ViewGroup home = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Event i is sent at x = 10 + i, with y twice x and event time x. The first event
        // therefore lands at (10, 20), the point later checked for the wallpaper tap.
        for (int x = 10; x < 10 + actions.length; x++) {
            home.dispatchTouchEvent(MotionEvent.obtain(0, x, actions[x - 10], x, 2 * x, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<Integer> sent = ShadowVireJNI.touches.stream().map(t -> t.x()).collect(Collectors.toList());   // x: the action
        // Clearing the touches lets the next call to this helper return only its own touches.
        ShadowVireJNI.touches.clear();
        return sent;
    }

    private int wallpaperTaps() {
        // The number of wallpaper commands is compared before and after a gesture to show whether
        // a tap was sent.
        return shadowOf(WallpaperManager.getInstance(activity)).getWallpaperCommandRecords().size();
    }

    @Test
    public void contactsWithPhoneAndNewMissedCalls() throws Exception {
        // The four rows are a contact with a phone and a three-word name, one without a phone, one
        // with a one-word name, and one with a phone but an empty name.
        Provider contactsProvider = new Provider("com.android.contacts", "CREATE TABLE contacts (_id, display_name, has_phone_number, number)",
                "INSERT INTO contacts VALUES (1, 'Ann Lee Roy', '1', '555'), (2, 'Nophone', '0', NULL), (3, 'Cher', '1', '556'),"
                + " (4, '', '1', '557')");
        call(6, 0);
        // Only the three rows with has_phone_number '1' count. In the expected array the first
        // name is split after its first word with a newline and ends in a space, the empty name
        // becomes "No name", and the unused slots are null.
        assertEquals(3, ShadowVireJNI.contactCount);
        assertArrayEquals(new String[] {"Ann\nLee Roy ", "Cher", "No name", null, null, null}, ShadowVireJNI.contacts);
        assertEquals("Ann Lee Roy", ContactsHelper.lookupContactName(activity, "555"));
        // A number with no matching contact comes back unchanged, in place of a name.
        assertEquals("999", ContactsHelper.lookupContactName(activity, "999"));
        // Three queries ran in all, the listing plus the two lookups, and every cursor must be
        // closed.
        assertTrue(contactsProvider.cursors.size() == 3 && contactsProvider.cursors.stream().allMatch(Cursor::isClosed));
        // Of the four call rows, only the two with type 3 and new 1 are expected to count. The
        // type 3 row with new 0 and the type 1 row are excluded, which gives the 2 below.
        new Provider("call_log", "CREATE TABLE calls (type INTEGER, new INTEGER)", "INSERT INTO calls VALUES (3, 1), (3, 1), (3, 0), (1, 1)");
        assertEquals(2, call(28));
    }

    @Test
    public void batterySendsOnlyChangesAfterTheFirstLevel() throws Exception {
        // Setting -1 makes the broadcast of 50 the first level. That one is stored without an
        // event, 70 is a change and is sent, and the repeated 70 sends nothing. Callback 27 then
        // returns the stored 70.
        BaseConfigHolder.batteryLevel = -1;
        for (int level : new int[] {50, 70, 70}) broadcast(Intent.ACTION_BATTERY_CHANGED, "level", level);
        assertEquals(List.of("{\"type\":\"battery\",\"enabled\":true,\"state\":70}"), events("core.system"));
        assertEquals(70, call(27));
    }

    @Test
    public void networkStateAndItsCallbacks() throws Exception {
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        // With no active network, callback 29 is expected to read 0; after a connected Wi-Fi
        // network is set it reads 2.
        connectivity.setActiveNetworkInfo(null);
        broadcast(WifiManager.WIFI_STATE_CHANGED_ACTION, WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
        assertFalse(WifiStatus.wifiEnabled);
        assertEquals(0, call(29));
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        broadcast(WifiManager.WIFI_STATE_CHANGED_ACTION, WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED);
        assertTrue(WifiStatus.wifiEnabled);
        assertEquals(2, call(29));

        // result is a one-element out-parameter. The callbacks set it to 1 when an activity was
        // started and to 0 when nothing handles the action, as the unknown action shows.
        int[] result = new int[1];
        call(15, result, Intent.ACTION_VIEW, "file:///sdcard/a.png", "image/png");
        assertEquals(1, result[0]);
        assertEquals("image/png", shadowOf(activity).getNextStartedActivity().getType());
        call(16, result, Intent.ACTION_DIAL, "tel:555");
        assertEquals(Uri.parse("tel:555"), shadowOf(activity).getNextStartedActivity().getData());
        call(50, result, "app.vire.NO_SUCH_ACTION", null);
        assertEquals(0, result[0]);
        List<String> got = new ArrayList<>();
        MessageListener listener = new MessageListener() {
            public void onEvent(EventMessage m) { got.add(new String(m.data)); }
            public void onRegistered(String s) {}
            public void onUnregistered(String s) {}
        };
        EventDispatcher.addListener("test.gesture", listener);
        // The callback builds JSON from the pointer ids, actions, coordinates and text, then
        // dispatches it on the given event id. The floats 2f and 3f appear as 2 and 3.
        call(17, "test.gesture", new int[] {0}, new int[] {1}, 2f, 3f, "tap");
        EventDispatcher.removeListener("test.gesture", listener);
        assertEquals(List.of("{\"pointers\":[0],\"actions\":[1],\"x\":2,\"y\":3,\"text\":\"tap\"}"), got);
    }

    @Test
    public void dateIsSentAtRegistrationAndOnEveryTickOrZoneChange() throws Exception {
        // One date event is already sent when the activity registers during setup; the tick and
        // the time zone change each add one.
        assertEquals(1, events("core.date").size());
        broadcast(Intent.ACTION_TIME_TICK, "", 0);
        broadcast(Intent.ACTION_TIMEZONE_CHANGED, "", 0);
        assertEquals(3, events("core.date").size());
        JSONObject date = new JSONObject(events("core.date").get(2));
        assertEquals(java.time.LocalDate.now().getMonthValue(), date.getInt("month"));
        assertEquals(java.time.LocalDate.now().getDayOfWeek().getValue(), date.getInt("day_of_week"));
    }

    @Test
    public void locationChangesReachTheEngine() {
        Location here = new Location(LocationManager.PASSIVE_PROVIDER);
        here.setLatitude(48.85);
        here.setLongitude(2.35);
        // The simulated fix is delivered through the main looper, so it must be idled before the
        // engine's recorded locations are checked.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new double[] {2.35, 48.85}, ShadowVireJNI.locations.get(0), 1e-9);   // {longitude, latitude}
    }

    @Test
    public void soundIsCreatedRestartedAndReleased() throws Exception {
        // Registers a 500 ms duration with no preparation delay for the file under /sdcard/data.
        // That is where callback 1 is expected to resolve the bare name "click.ogg", so the player
        // can be prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse("file:///sdcard/data/click.ogg")),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        MediaPlayer player = (MediaPlayer) call(1, "click.ogg");
        call(3, player);
        assertTrue(player.isPlaying());
        call(2, player);
        // The END state shows callback 2 released the player, not just stopped it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void imagesAssetsTimersBusAndTouchRecycling() throws Exception {
        String image = "wallpaper/wp_plainblue.jpg";
        // Decoding the asset records one texture with the handle and size that were passed. A
        // missing asset returns false.
        assertEquals(true, call(40, image, 77L, 16, 8));
        assertEquals(List.of(new ShadowVireJNI.Texture(77, 16, 8)), ShadowVireJNI.textures);
        assertEquals(false, call(40, "none.jpg", 78L, 4, 4));
        AssetFileDescriptor fd = (AssetFileDescriptor) call(21, image);
        // The first two bytes of a JPEG file are FF D8, so reading two bytes at offset 0 proves
        // the descriptor points at the asset's data.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, (byte[]) call(23, fd, 0, 2));
        // The length from callback 22 must match the full byte array that callback 25 reads for
        // the same asset.
        assertEquals(call(22, fd), (long) ((byte[]) call(25, image)).length);
        call(24, fd);
        assertEquals(List.of(true, false), List.of(call(26, image), call(26, "none.jpg")));
        assertNull(call(21, "none.jpg"));

        // With the render loop stopped, permits accumulate and can be counted.
        EngineRenderThread render = stopRenderThread();
        // With callback 5 set to 1, a 10 ms timer from callback 4 adds exactly one frame permit.
        // With it set to 0, the same timer adds none, and the single permit counted after callback
        // 0 comes from that call alone.
        call(5, 1);
        call(4, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(1, render.frameSemaphore.drainPermits());
        call(4, 10);
        call(5, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        call(0);
        assertEquals(1, render.frameSemaphore.availablePermits());
        // Each call to callback 31 adds one permit, so two calls raise the count from 1 to 3.
        call(31, 7, 3);
        call(31, 7, 2);
        assertEquals(3, render.frameSemaphore.availablePermits());
        assertEquals(true, call(38));

        MotionEvent used = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
        // Callback 44 recycles the event, so recycling it a second time throws.
        call(44, used);
        assertThrows(RuntimeException.class, used::recycle);
    }

    @Test
    public void touchReachesTheEngineWithHeldMovesAndAWallpaperTap() throws Exception {
        stopRenderThread();
        // the held move reaches the engine before the up, and leaves no pointer pressed
        assertEquals(List.of(0, 2, 2, 1), touch(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP));
        // No pointer may stay pressed after the up, or later gestures would start from a stale
        // state.
        assertFalse(TouchInputHandler.hasPressed());
        ShadowWallpaperManager.WallpaperCommandRecord tap =
                shadowOf(WallpaperManager.getInstance(activity)).getWallpaperCommandRecords().get(0);
        // The tap is sent at the first event's coordinates, (10, 20).
        assertEquals(WallpaperManager.COMMAND_TAP + " 10 20", tap.action + " " + tap.x + " " + tap.y);
    }

    @Test
    public void touchFoldsPointerActionsAndSendsACancelBeforeOutside() throws Exception {
        stopRenderThread();
        // An outside action reaches the engine as a cancel, code 3, followed by the outside code
        // 4. Pointer down and pointer up are folded to plain down and up, codes 0 and 1.
        assertEquals(List.of(3, 4), touch(MotionEvent.ACTION_OUTSIDE));
        assertEquals(List.of(0, 1), touch(MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP));
        int taps = wallpaperTaps();
        // With the wallpaper marked as not configured, a down and up must send no tap. The flag is
        // restored in finally, so a failure here cannot leave other tests without taps.
        WidgetManager.WallpaperUtil.wallpaperConfigured = false;
        try {
            touch(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        } finally {
            WidgetManager.WallpaperUtil.wallpaperConfigured = true;
        }
        assertEquals(taps, wallpaperTaps());
    }
}
