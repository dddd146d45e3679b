/*
 * Starts the native engine, wires every launcher helper to it in onCreate, and then drives the
 * engine's lifecycle from the activity callbacks. The static instance is set during creation.
 * onDestroy clears it only when it still points to the same activity. The static helpers read it,
 * so they do little or nothing outside that span. Engine settings arrive through applySetting or
 * through preference changes, and the key prefix decides between a live change and a full reload
 * with currentConfig. onDestroy stops the listeners and threads that onCreate started before it
 * tells the engine.
 */
package app.vire;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.gartalin.engine.VireJNI;
import com.gartalin.engine.VirePreferences;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.microedition.khronos.egl.EGLContext;

import org.json.JSONObject;

/**
 * The activity that starts the engine and owns every helper that talks to it.
 */
public class VireActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * The launcher created last. The static helpers read it, and onDestroy clears it only when it
     * is still this activity.
     */
    public static VireActivity instance = null;
    public static EGLContext eglContext = null;
    public static RenderThread eglHolder = null;

    /**
     * Engine setting values keyed by unprefixed name. applySetting and restart-prefixed preference
     * changes fill it, and currentConfig flattens it for a reload.
     */
    public final HashMap<String, String> configValues = new HashMap<String, String>();
    /**
     * Set in onResume and cleared in onPause and onDestroy. It is volatile so that isActive sees
     * the latest value on any thread.
     */
    public volatile boolean resumed = false;
    public Class settingsActivity = VirePreferences.class;

    public EventBus eventBus;
    public TouchLayout rootView;
    public ScreenLayout widgetLayer;
    public View overlay = null;
    public WidgetManager widgetHost;
    /**
     * After onCreate, this and widgetHost refer to the same WidgetManager.
     */
    public WidgetManager widgets;
    public EngineSurfaceView engineView;
    public ImageLoader imageLoader;

    /**
     * Bound to the main looper, so post always queues the task on the UI thread, whichever thread
     * calls it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final FullscreenHost fullscreen = new FullscreenHost(this);
    private final DateTimeReporter dateTimeReporter = new DateTimeReporter();
    private final LocationReporter locationReporter = new LocationReporter();
    private SharedPreferences prefs;
    private EngineRenderThread renderThread;
    private IdleWatchdog watchdog;
    private BaseConfigHolder baseConfigHolder;
    private ConnectivityMonitor connectivityMonitor;
    private ShortcutReceiver shortcutReceiver;
    private LauncherReceiver launcherReceiver;
    private WeatherManager weatherManager;

    public static VireActivity getInstance() {
        return instance;
    }

    public static WallpaperManager getWallpaperManager() {
        return instance == null ? null : WallpaperManager.getInstance(instance);
    }

    /** Whether the launcher is in front, so the render thread reports texture updates. */
    public static boolean isActive() {
        return instance != null && instance.resumed;
    }

    /** Runs r on the UI thread; false when no launcher is running. */
    public static boolean post(Runnable r) {
        return instance != null && instance.handler.post(r);
    }

    /** The engine configuration as key, value pairs. */
    static String[] currentConfig() {
        VireActivity activity = instance;
        if (activity == null) return new String[0];
        // Flattened as key, value, key, value. Two entries give an array of four, in the HashMap's
        // iteration order, which is unspecified.
        String[] config = new String[activity.configValues.size() * 2];
        int i = 0;
        for (Map.Entry<String, String> e : activity.configValues.entrySet()) {
            config[i++] = e.getKey();
            config[i++] = e.getValue();
        }
        return config;
    }

    /** Hands one engine setting (its prefix already stripped) to the engine. */
    public static void applySetting(String key, String value) {
        VireActivity activity = instance;
        if (activity != null) {
            // Recorded first, so a later reloadEngine passes this value as well.
            activity.configValues.put(key, value);
            // hidden_status_bar is also applied to the window, on the UI thread.
            // Boolean.parseBoolean gives true only for "true" in any letter case; every other
            // value gives false.
            if (key.equals("hidden_status_bar"))
                activity.runOnUiThread(new StatusBarFlagTask(activity.fullscreen, Boolean.parseBoolean(value)));
        }
        // The engine is told even when no launcher exists; in that case nothing is recorded
        // locally.
        VireJNI.eventConfigurationChange(key, value);
    }

    /** Restarts the engine with the current configuration. */
    public void reloadEngine() {
        // Sends the whole recorded configuration, not just the key that changed.
        EventBus.dispatch(currentConfig());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so getInstance and the static helpers already work for the rest of creation.
        instance = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        try {
            // The flag tells the engine whether the activity is being recreated from a saved
            // state.
            VireJNI.onCreate(savedInstanceState != null);
            VireJNI.eventConfigurationChange("language_region", Locale.getDefault().toString());
            DataPaths.initialize(this);
            EngineState engineState = new EngineState();
            engineState.context = this;
            engineState.enabled = true;
            connectivityMonitor = new ConnectivityMonitor();
            connectivityMonitor.register(this);
            eventBus = new EventBus(this);
            imageLoader = new ImageLoader();

            rootView = new TouchLayout(this, this);
            widgetLayer = new ScreenLayout(this);
            widgetHost = new WidgetManager(this, widgetLayer);
            widgets = widgetHost;
            // Made before LauncherReceiver, whose list threads look up icons through it.
            IconPackManager iconPackManager = new IconPackManager(eventBus);
            launcherReceiver = new LauncherReceiver(eventBus, widgetHost, false);
            ProfileManager profileManager = new ProfileManager(eventBus, prefs);
            weatherManager = new WeatherManager(this, eventBus);
            new TextInputDialogHandler(this, eventBus);
            shortcutReceiver = new ShortcutReceiver(eventBus);
            eventBus.billingManager = new o.Ī(this, eventBus);
            // The same stats listener object is stored in MemoryStatsHolder.instance and
            // registered for applet.stat_update.
            MemoryStatsHolder.instance = new MemoryStatsHolder().new MemoryStatsListener(fullscreen);
            eventBus.addListener("applet.stat_update", MemoryStatsHolder.instance);
            // The same class serves both events, and the flag chooses between the settings screen
            // and the wallpaper chooser.
            eventBus.addListener("vire.show_settings", new SettingsHost(false));
            eventBus.addListener("vire.show_wallpaper_chooser", new SettingsHost(true));

            baseConfigHolder = new BaseConfigHolder();
            baseConfigHolder.batteryReceiver = new BatteryReceiver(baseConfigHolder);
            // The battery broadcast is sticky, so registering also delivers the last known battery
            // state right away.
            registerReceiver(baseConfigHolder.batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            dateTimeReporter.register(this);
            ContactsHelper.setContext(this);
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            try {
                // Passive updates at most every 60000 ms or 100 m, taking fixes other apps
                // request. A SecurityException is caught and startup continues without location.
                locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 60000, 100, locationReporter);
            } catch (SecurityException e) {
                e.getMessage();
            }

            // Hands all the helpers built above to the native side in a single call, so each of
            // them is constructed before this line.
            NativeBridge.registerNativeMethods(engineState, launcherReceiver, new ContactsHelper(), eventBus,
                    new DataPaths(), baseConfigHolder, new MissedCallCounter(), new WifiStatus(), connectivityMonitor,
                    imageLoader, profileManager, iconPackManager, weatherManager);

            engineView = new EngineSurfaceView(this, eventBus, false, true, null);
            rootView.addView(engineView);
            // Added after the engine surface, the widget layer is drawn over it in the default
            // child order.
            rootView.addView(widgetLayer);
            setContentView(rootView);
            watchdog = new IdleWatchdog();
            watchdog.start();
            // The watchdog is started first and then passed to the render thread.
            renderThread = new EngineRenderThread(engineView, watchdog);
            // The event bus gets the render thread before the thread starts.
            eventBus.renderThread = renderThread;
            renderThread.start();
            weatherManager.scheduleRefresh();
            // Preference changes reach the engine only from here on, after the render thread is
            // running, and the event bus starts last.
            prefs.registerOnSharedPreferenceChangeListener(this);
            eventBus.start();
        } catch (Throwable t) {
            // Any failure during setup, checked or not, ends creation with an unchecked exception.
            throw new RuntimeException(t);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // resumed is set before the engine resumes, and the watchdog and the render thread each
        // get one permit to wake them.
        resumed = true;
        watchdog.markActive(0);
        watchdog.releasePermits(1);
        VireJNI.onResume();
        renderThread.releasePermits(1);
    }

    @Override
    protected void onPause() {
        // Cleared first, so isActive is already false by the time the engine pauses.
        resumed = false;
        watchdog.markActive(0x10001);
        VireJNI.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        resumed = false;
        // Listeners, receivers and timers go first, then the threads, and the engine is destroyed
        // last.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        weatherManager.stopTimers();
        try {
            dateTimeReporter.unregister(this);
        } catch (Throwable t) {
            t.getMessage();
        }
        unregisterReceiver(baseConfigHolder.batteryReceiver);
        unregisterReceiver(launcherReceiver);
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationReporter);
        connectivityMonitor.unregister(this);
        watchdog.interrupt();
        // The render loop stops once running is false and frameSemaphore is released, which wakes
        // it if it is waiting. join waits at most 10 seconds, and the engine is destroyed either
        // way.
        renderThread.running = false;
        renderThread.frameSemaphore.release();
        try {
            renderThread.join(10000);
        } catch (InterruptedException e) {
            e.getMessage();
        }
        VireJNI.onDestroy();
        EventDispatcher.clearAll();
        // Cleared only if no newer launcher has replaced it, so a late destroy of an old activity
        // keeps the new one reachable.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // && binds tighter than ||. Requests STATUS_CODE_CONFIG and 2 go to the widget host
            // only with data, while 64 goes there even when data is null.
            if ((requestCode == WidgetManager.STATUS_CODE_CONFIG || requestCode == 2) && data != null || requestCode == 64) {
                widgetHost.onWidgetResult(this, requestCode, resultCode, data);
            } else if (resultCode == RESULT_OK && data != null) {
                if (requestCode == 32) {
                    JSONObject result = new JSONObject();
                    ShortcutReceiver.fillShortcutInfo(this, result, data);
                    // For request 32, the shortcut's details are collected into a JSON object and
                    // sent as vire.new_shortcut_broadcast.
                    EventDispatcher.sendEvent("vire.new_shortcut_broadcast", 42, result.toString());
                } else if (requestCode == 128) {
                    String path = data.getStringExtra("file_path");
                    // For request 128, a file_path extra is imported as a profile; without the
                    // extra nothing happens.
                    if (path != null) ProfileManager.getInstance().importProfile(new File(path), false);
                }
            }
            // Request 8 syncs the wallpaper config whatever the result code or data.
            if (requestCode == 8) WidgetManager.WallpaperUtil.syncWallpaperConfig();
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A null key and removed keys are ignored, so deleting a setting never reaches the engine.
        if (key == null || !sharedPreferences.contains(key)) return;
        // getAll returns the stored typed value, and String.valueOf turns a Boolean true into
        // "true" and a float 1.5 into "1.5".
        Object value = sharedPreferences.getAll().get(key);
        // __engine_config_restart__x does not start with __engine_config__, because the character
        // after __engine_config_ is r rather than _. The two branches therefore never overlap.
        if (key.startsWith("__engine_config__")) {
            applySetting(key.substring("__engine_config__".length()), String.valueOf(value));
        } else if (key.startsWith("__engine_config_restart__")) {
            // Restart settings skip applySetting. For example, __engine_config_restart__x is
            // recorded as x, and then the whole engine reloads with the full configuration.
            configValues.put(key.substring("__engine_config_restart__".length()), String.valueOf(value));
            reloadEngine();
        }
    }
}
