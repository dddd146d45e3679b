/*
 * STAND-IN (test only): a Robolectric shadow of com.gartalin.engine.VireJNI.
 * It replaces the native engine (the renderer library behind VireJNI's native methods), which
 * ships with no library here. It records everything Java hands the engine in public static fields
 * and answers plainly: createTextureObject gives increasing ids, init and widgetTextureFromBMP
 * answer true, the rest return nothing. reset() clears it (VireJNIShadowProvider calls it between
 * tests). Active for every Robolectric run through src/test/resources/robolectric.properties.
 */
package com.gartalin.engine;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import app.vire.BaseConfigHolder;
import app.vire.ConnectivityMonitor;
import app.vire.ContactsHelper;
import app.vire.DataPaths;
import app.vire.EngineState;
import app.vire.EventBus;
import app.vire.IconPackManager;
import app.vire.ImageLoader;
import app.vire.LauncherReceiver;
import app.vire.MissedCallCounter;
import app.vire.ProfileManager;
import app.vire.WeatherManager;
import app.vire.WifiStatus;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = VireJNI.class, isInAndroidSdk = false)
public class ShadowVireJNI {

    /** One sendEvent call; data decoded with the platform charset, as EventDispatcher encoded it. */
    public record Event(String name, int code, String data) {}
    /** One texture upload: handle (bitmapToTexture) or texture object id (uploadBitmapToTexture). */
    public record Texture(long id, int width, int height) {}
    public record WidgetTexture(int instanceId, String name, int texture, int callback, int width, int height) {}
    public record Touch(int x, int y, float xr, float yr, long time, int action) {}
    public record Sensor(int type, long timestamp, float[] values) {}
    public record Info(int type, String text, int value, float valueF) {}

    /** Listener ids registered and not yet unregistered, in registration order. */
    public static final List<String> listeners = new CopyOnWriteArrayList<>();
    public static final List<String> registered = new CopyOnWriteArrayList<>();
    public static final List<String> unregistered = new CopyOnWriteArrayList<>();
    public static final List<Event> events = new CopyOnWriteArrayList<>();
    /** Latest value of each configuration key; iteration order is the order of the latest changes. */
    public static final Map<String, String> config = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Every configuration change as {key, value}, in order. */
    public static final List<String[]> configChanges = new CopyOnWriteArrayList<>();
    public static Method[] methods = new Method[0];
    public static Class[] classes = new Class[0];
    /** passMethods' 13 helper instances, in parameter order (EngineState ... WeatherManager). */
    public static final List<Object> instances = new CopyOnWriteArrayList<>();
    /** Data arrays as last handed over; null until handed. */
    public static String[] applications, shortcuts, widgets, contacts;
    public static int applicationCount, shortcutCount, widgetCount, contactCount;
    public static final List<Texture> textures = new CopyOnWriteArrayList<>();
    public static final List<WidgetTexture> widgetTextures = new CopyOnWriteArrayList<>();
    public static final List<int[]> createdTextures = new CopyOnWriteArrayList<>();   // {id, type, flags}
    public static final List<int[]> resizedTextures = new CopyOnWriteArrayList<>();   // {id, w, h}
    public static final List<Integer> deletedTextures = new CopyOnWriteArrayList<>();
    public static final List<Integer> updatedTextures = new CopyOnWriteArrayList<>();
    public static final List<Integer> boundTargets = new CopyOnWriteArrayList<>();
    public static final List<Touch> touches = new CopyOnWriteArrayList<>();
    public static final List<double[]> locations = new CopyOnWriteArrayList<>();   // {longitude, latitude}
    public static final List<Sensor> sensors = new CopyOnWriteArrayList<>();
    public static final List<Info> infos = new CopyOnWriteArrayList<>();
    public static final List<Integer> screenStates = new CopyOnWriteArrayList<>();
    public static final List<int[]> resizes = new CopyOnWriteArrayList<>();   // {width, height}
    /** init's and restartEngine's argument arrays, in order. */
    public static final List<String[]> inits = new CopyOnWriteArrayList<>();
    public static final List<String[]> restarts = new CopyOnWriteArrayList<>();
    /** Lifecycle calls in order: onCreate(restored), onResume, onPause, onDestroy, init, deinit, restartEngine. */
    public static final List<String> lifecycle = new CopyOnWriteArrayList<>();
    public static int onCreateCount, onResumeCount, onPauseCount, onDestroyCount, renderCount, wallPaperUpdatedCount, redColorCount;
    public static int nextTextureId;

    public static synchronized void reset() {
        for (List<?> l : Arrays.<List<?>>asList(listeners, registered, unregistered, events, configChanges, instances,
                textures, widgetTextures, createdTextures, resizedTextures, deletedTextures, updatedTextures,
                boundTargets, touches, locations, sensors, infos, screenStates, resizes, inits, restarts, lifecycle)) {
            l.clear();
        }
        config.clear();
        methods = new Method[0];
        classes = new Class[0];
        applications = shortcuts = widgets = contacts = null;
        applicationCount = shortcutCount = widgetCount = contactCount = 0;
        onCreateCount = onResumeCount = onPauseCount = onDestroyCount = renderCount = wallPaperUpdatedCount = redColorCount = 0;
        nextTextureId = 0;
    }

    private static int width(Bitmap b) { return b == null ? -1 : b.getWidth(); }
    private static int height(Bitmap b) { return b == null ? -1 : b.getHeight(); }

    @Implementation
    protected static synchronized int createTextureObject(int type, int flags) {
        // Ids start at 1 after reset and only grow; nothing is allocated for them, and
        // deleteTexture frees no id for reuse.
        int id = ++nextTextureId;
        createdTextures.add(new int[] {id, type, flags});
        return id;
    }

    @Implementation
    protected static void resizeTextureObject(int id, int w, int h) { resizedTextures.add(new int[] {id, w, h}); }

    @Implementation
    protected static void deleteTexture(int id) { deletedTextures.add(id); }

    @Implementation
    protected static void passMethods(Method[] m, Class[] c, EngineState s, LauncherReceiver r, ContactsHelper ch,
            EventBus b, DataPaths d, BaseConfigHolder bc, MissedCallCounter mc, WifiStatus w, ConnectivityMonitor con,
            ImageLoader i, ProfileManager pm, IconPackManager im, WeatherManager wm) {
        methods = m;
        classes = c;
        instances.clear();
        instances.addAll(Arrays.asList(s, r, ch, b, d, bc, mc, w, con, i, pm, im, wm));
    }

    @Implementation
    protected static void render() { renderCount++; }

    @Implementation
    protected static void onCreate(boolean restored) { onCreateCount++; lifecycle.add("onCreate(" + restored + ")"); }

    @Implementation
    protected static boolean init(String[] str) { inits.add(str); lifecycle.add("init"); return true; }

    @Implementation
    protected static void onPause() { onPauseCount++; lifecycle.add("onPause"); }

    @Implementation
    protected static void onResume() { onResumeCount++; lifecycle.add("onResume"); }

    @Implementation
    protected static void onDestroy() { onDestroyCount++; lifecycle.add("onDestroy"); }

    @Implementation
    protected static void deinit() { lifecycle.add("deinit"); }

    @Implementation
    protected static void restartEngine(String[] str) { restarts.add(str); lifecycle.add("restartEngine"); }

    @Implementation
    protected static void resize(int width, int height) { resizes.add(new int[] {width, height}); }

    @Implementation
    protected static void bitmapToTexture(long texture, Bitmap texData) {
        textures.add(new Texture(texture, width(texData), height(texData)));
    }

    @Implementation
    protected static void uploadBitmapToTexture(int textureObject, Bitmap texData) {
        textures.add(new Texture(textureObject, width(texData), height(texData)));
    }

    @Implementation
    protected static void onScreenState(int state) { screenStates.add(state); }

    @Implementation
    protected static boolean widgetTextureFromBMP(int instanceID, Bitmap bmpData, int[] pixels, int[] bounds, String name,
            int tex, int cb) {
        widgetTextures.add(new WidgetTexture(instanceID, name, tex, cb, width(bmpData), height(bmpData)));
        return true;
    }

    @Implementation
    protected static void textureUpdated(int id) { updatedTextures.add(id); }

    @Implementation
    protected static synchronized void registerListener(String name) { registered.add(name); listeners.add(name); }

    @Implementation
    protected static synchronized void unregisterListener(String name) { unregistered.add(name); listeners.remove(name); }

    @Implementation
    protected static void eventTouchInput(int x, int y, float xr, float yr, long time, int actionFlag, MotionEvent event) {
        touches.add(new Touch(x, y, xr, yr, time, actionFlag));
    }

    @Implementation
    protected static void eventConfigurationChange(String key, String value) {
        synchronized (config) {
            config.remove(key);
            config.put(key, value);
        }
        configChanges.add(new String[] {key, value});
    }

    @Implementation
    protected static void eventSensors(int type, long timestamp, float[] values) {
        sensors.add(new Sensor(type, timestamp, values == null ? null : values.clone()));
    }

    @Implementation
    protected static void bindToTarget(int id) { boundTargets.add(id); }

    @Implementation
    protected static void updateInfo(int type, String text, int value, float valueF) {
        infos.add(new Info(type, text, value, valueF));
    }

    @Implementation
    protected static void sendEvent(String name, int paramType, byte[] data) {
        events.add(new Event(name, paramType, data == null ? null : new String(data)));
    }

    @Implementation
    protected static void setContactData(int count, String[] data) { contactCount = count; contacts = data; }

    @Implementation
    protected static void setApplicationData(int count, String[] data) { applicationCount = count; applications = data; }

    @Implementation
    protected static void setShortcutData(int count, String[] data) { shortcutCount = count; shortcuts = data; }

    @Implementation
    protected static void setWidgetData(int count, String[] data) { widgetCount = count; widgets = data; }

    @Implementation
    protected static void locationSensor(double longitude, double latitude) {
        locations.add(new double[] {longitude, latitude});
    }

    @Implementation
    protected static void wallPaperUpdated() { wallPaperUpdatedCount++; }

    /**
     * The native method receives the bitmap, but here it is ignored and only the call is counted.
     */
    @Implementation
    protected static void setRedColor(Bitmap bmp) { redColorCount++; }
}
