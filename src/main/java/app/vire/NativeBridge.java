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

    public NativeBridge() {
    }

    public NativeBridge(LauncherReceiver r) {
        target = r;
    }

    /**
     * Start the system uninstall dialog for the package named in the request.
     */
    @Override
    public final void onRequest(EventMessage msg) {
        String payload = new String(msg.data);
        try {
            JSONObject obj = new JSONObject(payload);
            // A missing package_name throws into the catch below, so no dialog starts.
            String packageName = obj.getString("package_name");
            Intent intent = new Intent("android.intent.action.DELETE");
            // ACTION_DELETE identifies the app to uninstall by a URI with the package: scheme.
            intent.setData(Uri.parse("package:" + packageName));
            VireActivity.getInstance().startActivity(intent);
        } catch (JSONException e) {
            e.getMessage();
        }
    }

    @Override
    public final void onEvent(String eventName) {
    }

    @Override
    public final void onClose(String closeReason) {
    }

    /**
     * Look up the Java methods the native engine calls, by name, and pass them
     * together with the helper classes and instances to {@link VireJNI#passMethods}.
     * A missing method or a security restriction makes this a no-op.
     */
    public static void registerNativeMethods(
            TimerHooks timerHooks,
            LauncherReceiver lwRcvr,
            ContactsHelper contactsHelper,
            EventBus bus,
            DataPaths soundPlayer,
            BaseConfigHolder bcReceiver,
            MissedCallCounter missedCallCounter,
            WifiStatus voiceAssistant,
            GestureHooks notificationListener,
            ImageLoader downloadsProvider,
            ProfileManager imageLoader,
            IconPackManager profileManager,
            WeatherManager profileProcessor) {
        try {
            // VireJNI.passMethods receives this array in exactly this order, so inserting,
            // removing or reordering an entry shifts every later position. getMethod finds public
            // methods only, so each name must stay public with exactly these parameter types.
            Method[] methods = {
                    EventBus.class.getMethod("\u9ded"),
                    SoundPlayer.class.getMethod("\u9ded", String.class),
                    SoundPlayer.class.getMethod("\u6aef", MediaPlayer.class),
                    SoundPlayer.class.getMethod("\u9ded", MediaPlayer.class),
                    TimerHooks.class.getMethod("\u9ded", int.class),
                    TimerHooks.class.getMethod("\u6aef", int.class),
                    ContactsHelper.class.getMethod("\u9ded", int.class),
                    LauncherReceiver.class.getMethod("\u6aef"),
                    LauncherReceiver.class.getMethod("\u9ded", int.class, String.class, String.class, String.class),
                    LauncherReceiver.class.getMethod("\u9ded", int.class, int.class, MotionEvent.class, float.class, float.class),
                    LauncherReceiver.class.getMethod("\u6aef", int.class, int.class, int.class, int.class, int.class),
                    LauncherReceiver.class.getMethod("\u9ded", int.class),
                    LauncherReceiver.class.getMethod("\u9ded", int.class, boolean.class),
                    LauncherReceiver.class.getMethod("\u6aef", int.class, boolean.class),
                    LauncherReceiver.class.getMethod("\u9ded", int[].class, boolean.class),
                    GestureHooks.class.getMethod("\u9ded", int[].class, String.class, String.class, String.class),
                    GestureHooks.class.getMethod("\u9ded", int[].class, String.class, String.class),
                    GestureHooks.class.getMethod("\u9ded", String.class, int[].class, int[].class, float.class, float.class, String.class),
                    LauncherReceiver.class.getMethod("\u9ded", long.class),
                    LauncherReceiver.class.getMethod("\u9ded", float.class, float.class, float.class, float.class),
                    LauncherReceiver.class.getMethod("\u9ded", boolean.class),
                    DataPaths.class.getMethod("\u9ded", String.class),
                    DataPaths.class.getMethod("\u9ded", AssetFileDescriptor.class),
                    DataPaths.class.getMethod("\u9ded", AssetFileDescriptor.class, int.class, int.class),
                    DataPaths.class.getMethod("\u6aef", AssetFileDescriptor.class),
                    DataPaths.class.getMethod("\u02ee\u0348", String.class),
                    DataPaths.class.getMethod("\u6aef", String.class),
                    BaseConfigHolder.class.getMethod("\u9ded"),
                    MissedCallCounter.class.getMethod("\u9ded"),
                    WifiStatus.class.getMethod("\u9ded"),
                    LauncherReceiver.class.getMethod("\u9ded"),
                    EventBus.class.getMethod("\u9ded", int.class, int.class),
                    PlaceholderHooks.class.getMethod("\u9ded", int.class),
                    LauncherReceiver.class.getMethod("\u6aef", int.class),
                    VirePreferences.class.getMethod("\u9ded", String.class, String.class),
                    LauncherReceiver.class.getMethod("\u9ded", String.class),
                    EventDispatcher.class.getMethod("\u9ded", String.class, int.class, byte[].class),
                    LauncherReceiver.class.getMethod("\u9ded", boolean.class, boolean.class),
                    EventBus.class.getMethod("\u6aef"),
                    LauncherReceiver.class.getMethod("\u9ded", String.class, String.class, int[].class),
                    ImageLoader.class.getMethod("\u9ded", String.class, long.class, int.class, int.class),
                    LauncherReceiver.class.getMethod("\u6aef", int.class, int.class, int.class, float.class),
                    LauncherReceiver.class.getMethod("\u9ded", int.class, int.class, int.class, int.class, int.class),
                    LauncherReceiver.class.getMethod("\u9ded", int.class, int.class, int.class, float.class),
                    TouchInputHandler.class.getMethod("\u02ee\u0348", MotionEvent.class),
                    ProfileManager.class.getMethod("\u0203"),
                    ProfileManager.class.getMethod("\u0104"),
                    ProfileManager.class.getMethod("\u0104", String.class),
                    ProfileManager.class.getMethod("\u0105"),
                    LauncherReceiver.class.getMethod("\u9ded", String.class, String.class),
                    GestureHooks.class.getMethod("\u6aef", int[].class, String.class, String.class),
                    IconPackManager.class.getMethod("\u9ded"),
                    WeatherManager.class.getMethod("\u02ee\u0348")
            };
            // These classes are passed alongside the methods; none of them appears among the
            // instance arguments.
            Class[] remoteSigs = {
                    SoundPlayer.class,
                    PlaceholderHooks.class,
                    VirePreferences.class,
                    EventDispatcher.class,
                    TouchInputHandler.class
            };
            // Instances follow the declared parameter types, not the parameter names; for example,
            // soundPlayer is a DataPaths. Any failed lookup throws before this call, so either
            // everything is registered or nothing is.
            VireJNI.passMethods(methods, remoteSigs, timerHooks, lwRcvr, contactsHelper, bus, soundPlayer, bcReceiver, missedCallCounter, voiceAssistant, notificationListener, downloadsProvider, imageLoader, profileManager, profileProcessor);
        } catch (SecurityException se) {
            // Reflection not permitted — nothing is registered
        } catch (NoSuchMethodException nsme) {
            nsme.getMessage();
        }
    }
}
