/*
 * Handles two separate jobs. As a message listener it turns an uninstall request carrying a JSON
 * package name into the system delete dialog. Its static registerNativeMethods looks up public
 * Java methods by reflection and passes them, with helper classes and live instances, to the
 * native engine in one VireJNI.passMethods call. The two jobs share no state: onEvent reads only
 * the message, and registration reads only its own arguments.
 */
package app.vire;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;

import com.gartalin.engine.VireJNI;
import com.gartalin.engine.VirePreferences;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers Java methods with the native engine and handles package
 * uninstall requests.
 */
public final class NativeBridge implements MessageListener {
    private LauncherReceiver target;

    /**
     * Leaves target null; onEvent never reads target, so an instance built this way still handles
     * uninstall requests.
     */
    public NativeBridge() {
    }

    /**
     * Stores the receiver; the registration path does not use it and takes its own
     * LauncherReceiver argument instead.
     */
    public NativeBridge(LauncherReceiver r) {
        target = r;
    }

    /**
     * Start the system uninstall dialog for the package named in the request.
     */
    @Override
    public final void onEvent(EventMessage msg) {
        // The message bytes are decoded with the platform default charset and then parsed as a
        // JSON object such as {"package_name":"a.b"}.
        String payload = new String(msg.data);
        try {
            JSONObject obj = new JSONObject(payload);
            // getString throws JSONException when the key is absent, so a request without
            // package_name starts no dialog.
            String packageName = obj.getString("package_name");
            // ACTION_DELETE with a package: URI asks the system for its uninstall confirmation for
            // that package; for a.b the data becomes package:a.b. The user still has to confirm,
            // and nothing is removed by this code itself.
            Intent intent = new Intent("android.intent.action.DELETE");
            intent.setData(Uri.parse("package:" + packageName));
            // Started from the current activity rather than from an application context, so the
            // intent needs no new-task flag.
            VireActivity.getInstance().startActivity(intent);
        } catch (JSONException e) {
            e.getMessage();
        }
    }

    /**
     * Registration callbacks carry no work for this listener.
     */
    @Override
    public final void onRegistered(String eventName) {
    }

    /**
     * Likewise empty; the listener keeps no record of which events it is registered for.
     */
    @Override
    public final void onUnregistered(String messageId) {
    }

    /**
     * Look up the Java methods the native engine calls, by name, and pass them
     * together with the helper classes and instances to {@link VireJNI#passMethods}.
     * A missing method or a security restriction makes this a no-op.
     */
    public static void registerNativeMethods(
            EngineState engineState,
            LauncherReceiver launcherReceiver,
            ContactsHelper contactsHelper,
            EventBus bus,
            DataPaths dataPaths,
            BaseConfigHolder baseConfigHolder,
            MissedCallCounter missedCallCounter,
            WifiStatus wifiStatus,
            ConnectivityMonitor connectivityMonitor,
            ImageLoader imageLoader,
            ProfileManager profileManager,
            IconPackManager iconPackManager,
            WeatherManager weatherManager) {
        try {
            // getMethod finds only public methods, inherited ones included, and needs the exact
            // parameter types: primitive classes such as int.class, array classes such as
            // int[].class. Renaming a listed Java method or changing its parameters makes its
            // lookup throw NoSuchMethodException. Several names appear more than once with
            // different parameter lists, which selects one overload, for example the SoundPlayer
            // entries taking String versus MediaPlayer. Positions in this array are passed on
            // unchanged, so inserting or reordering entries changes what the engine receives at
            // each index.
            Method[] methods = {
                    EventBus.class.getMethod("\u9ded"),
                    SoundPlayer.class.getMethod("\u9ded", String.class),
                    SoundPlayer.class.getMethod("\u6aef", MediaPlayer.class),
                    SoundPlayer.class.getMethod("\u9ded", MediaPlayer.class),
                    EngineState.class.getMethod("\u9ded", int.class),
                    EngineState.class.getMethod("\u6aef", int.class),
                    ContactsHelper.class.getMethod("\u9ded", int.class),
                    LauncherReceiver.class.getMethod("reloadApps"),
                    LauncherReceiver.class.getMethod("launchAction", int.class, String.class, String.class, String.class),
                    LauncherReceiver.class.getMethod("dispatchTouch", int.class, int.class, MotionEvent.class, float.class, float.class),
                    LauncherReceiver.class.getMethod("updateLayout", int.class, int.class, int.class, int.class, int.class),
                    LauncherReceiver.class.getMethod("runOnUi", int.class),
                    LauncherReceiver.class.getMethod("setRendererVisible", int.class, boolean.class),
                    LauncherReceiver.class.getMethod("isRendered", int.class, boolean.class),
                    LauncherReceiver.class.getMethod("postInputs", int[].class, boolean.class),
                    ConnectivityMonitor.class.getMethod("\u9ded", int[].class, String.class, String.class, String.class),
                    ConnectivityMonitor.class.getMethod("\u9ded", int[].class, String.class, String.class),
                    ConnectivityMonitor.class.getMethod("\u9ded", String.class, int[].class, int[].class, float.class, float.class, String.class),
                    LauncherReceiver.class.getMethod("applyWallpaperTexture", long.class),
                    LauncherReceiver.class.getMethod("setWallpaperOffsets", float.class, float.class, float.class, float.class),
                    LauncherReceiver.class.getMethod("setUiVisible", boolean.class),
                    DataPaths.class.getMethod("\u9ded", String.class),
                    DataPaths.class.getMethod("\u9ded", AssetFileDescriptor.class),
                    DataPaths.class.getMethod("\u9ded", AssetFileDescriptor.class, int.class, int.class),
                    DataPaths.class.getMethod("\u6aef", AssetFileDescriptor.class),
                    DataPaths.class.getMethod("\u02ee\u0348", String.class),
                    DataPaths.class.getMethod("\u6aef", String.class),
                    BaseConfigHolder.class.getMethod("getCurrentId"),
                    MissedCallCounter.class.getMethod("\u9ded"),
                    WifiStatus.class.getMethod("getState"),
                    LauncherReceiver.class.getMethod("refreshUi"),
                    EventBus.class.getMethod("\u9ded", int.class, int.class),
                    PlaceholderHooks.class.getMethod("setUpdateInterval", int.class),
                    LauncherReceiver.class.getMethod("releaseView", int.class),
                    VirePreferences.class.getMethod("cacheSettings", String.class, String.class),
                    LauncherReceiver.class.getMethod("resetApplications", String.class),
                    EventDispatcher.class.getMethod("dispatchEvent", String.class, int.class, byte[].class),
                    LauncherReceiver.class.getMethod("updateUi", boolean.class, boolean.class),
                    EventBus.class.getMethod("\u6aef"),
                    LauncherReceiver.class.getMethod("getAppLabel", String.class, String.class, int[].class),
                    ImageLoader.class.getMethod("\u9ded", String.class, long.class, int.class, int.class),
                    LauncherReceiver.class.getMethod("computeBounds", int.class, int.class, int.class, float.class),
                    LauncherReceiver.class.getMethod("postRegion", int.class, int.class, int.class, int.class, int.class),
                    LauncherReceiver.class.getMethod("scheduleAnimation", int.class, int.class, int.class, float.class),
                    TouchInputHandler.class.getMethod("recycle", MotionEvent.class),
                    ProfileManager.class.getMethod("getProfilesJson"),
                    ProfileManager.class.getMethod("getSettingsJson"),
                    ProfileManager.class.getMethod("restoreSettings", String.class),
                    ProfileManager.class.getMethod("restartEngine"),
                    LauncherReceiver.class.getMethod("bindWidget", String.class, String.class),
                    ConnectivityMonitor.class.getMethod("\u6aef", int[].class, String.class, String.class),
                    IconPackManager.class.getMethod("listIconPacks"),
                    WeatherManager.class.getMethod("getLocationsJson")
            };
            // These classes are passed as Class objects rather than as instances. The instance
            // arguments follow in passMethods in this method's parameter order, engineState first
            // and weatherManager last.
            Class[] helperClasses = {
                    SoundPlayer.class,
                    PlaceholderHooks.class,
                    VirePreferences.class,
                    EventDispatcher.class,
                    TouchInputHandler.class
            };
            // Any failed lookup throws before this call, so either
            // everything is registered or nothing is.
            VireJNI.passMethods(methods, helperClasses, engineState, launcherReceiver, contactsHelper, bus, dataPaths, baseConfigHolder, missedCallCounter, wifiStatus, connectivityMonitor, imageLoader, profileManager, iconPackManager, weatherManager);
        } catch (SecurityException se) {
            // Reflection not permitted — nothing is registered
        } catch (NoSuchMethodException nsme) {
            nsme.getMessage();
        }
    }
}
