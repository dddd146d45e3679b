/*
 * Launches apps and built-in actions, binds and drives home-screen widgets, and loads the
 * wallpaper into a texture through VireJNI, and it reacts to package and external-storage
 * broadcasts by reloading the application list. A broadcast reaches onReceive, which sends a
 * "renderer.reset_applications" event; the BitmapHelper that the constructor registers for that
 * name answers by calling reloadApps and requesting a UI reset. Widget work goes to a
 * WidgetManager that may be null, so each widget method checks it first, and most post their work
 * on that manager's handler. launchAction clears launchEnabled, and a ResumeTask posted a second
 * later sets it again. Several PackageManager lookups use reflection with class and member names
 * built at run time by decodeString.
 */
package app.vire;

import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.MotionEvent;

import com.gartalin.engine.VireJNI;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LauncherReceiver extends BroadcastReceiver {
    /**
     * Byte table that decodeString reads from a caller-given index, adding each byte as a step to
     * a running value.
     */
    private static final byte[] encodedKey = {15, -8, 16, -1, -4, -3, -52, 55, 14, 1, 8, -13, 11, 8, -68, 68, -1, -61, 36, 19,
            4, 10, -8, 8, 0, -26, 39, -6, 11, 0, 17, -34, 19, 4, 10, -8, 8, 0, -26, 39, -6, 11, 8, -9, 8, 14, 15, -8,
            16, -1, -4, -3, -52, 55, 14, 1, 8, -13, 11, 8, -68, 68, -1, -61, 21, 49, 2, -2, -1, -4, 0, 21, -9, 8, 1,
            -35, 39, -6, 11, 15, -8, 16, -1, -4, -3, -52, 55, 14, 1, 8, -13, 11, 8, -68, 68, -1, -61, 36, 19, 4, 10, -8,
            8, 0, -22, 22, 15, -11, 8, 0, 15};

    /**
     * Gates launchAction: it is cleared when an intent is started and set back by ResumeTask, so
     * launch requests that arrive while it is false start nothing.
     */
    private boolean launchEnabled;
    private final boolean trackingEnabled;
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that runs the
     * constructor; launchAction uses it for the delayed ResumeTask.
     */
    private final Handler handler;
    /**
     * May be null, and appWidgetHost is null with it, so every widget method below returns early
     * or returns false or null when it is.
     */
    final WidgetManager widgetManager;
    final WidgetHost appWidgetHost;
    private final ApplicationManager appsManager;
    private final ColorPicker colorPicker;

    /**
     * Runnable posted by launchAction one second after a launch to allow launches again.
     */
    final class ResumeTask extends TimerTask {
        private LauncherReceiver owner;

        private ResumeTask() {
            super();
            this.owner = LauncherReceiver.this;
        }

        /**
         * Writes the outer launchEnabled through the captured owner, on the thread that owns
         * handler.
         */
        @Override
        public final void run() {
            this.owner.launchEnabled = true;
        }
    }

    /**
     * Listener for "renderer.reset_applications" events, also holding static bitmap utilities used
     * by applyWallpaperTexture.
     */
    public static final class BitmapHelper implements MessageListener {
        /**
         * Step table that loadBitmap turns into a 23-byte class name.
         */
        private static byte[] assetBytes = {21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29, 52, 7, 14, -7,
                27, 4};
        private LauncherReceiver owner;

        public BitmapHelper() {
        }

        private BitmapHelper(LauncherReceiver referrer) {
            this.owner = referrer;
        }

        /**
         * Reloads the application list first, then tells the UI layer that media changed, so the
         * reset runs against the new list.
         */
        @Override
        public final void onEvent(EventMessage message) {
            this.owner.reloadApps();
            JSONObject payload = new JSONObject();
            try {
                payload.put("media_changed", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            EventDispatcher.sendEvent("lua.force_ui_reset", 42, payload.toString());
        }

        @Override
        public final void onRegistered(String messageId) {
        }

        @Override
        public final void onUnregistered(String messageId) {
        }

        /**
         * Returns null for a zero or negative size and when allocation fails with OutOfMemoryError
         * or IllegalArgumentException, so callers only need a null check.
         */
        private static Bitmap createBitmap(int width, int height) {
            Bitmap result = null;
            if (width <= 0 || height <= 0) {
                return result;
            }
            try {
                return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                return result;
            } catch (IllegalArgumentException e2) {
                return result;
            }
        }

        /**
         * A BitmapDrawable that is already ARGB_8888 and needs no flip is returned as its own
         * bitmap, with no copy. Any other case is drawn into a new bitmap of the drawable's
         * intrinsic size, which is null when that size is not positive, for example -1 for
         * drawables that have no intrinsic size.
         */
        public static Bitmap drawableToBitmap(Drawable drawable, boolean flipVertical) {
            if (!flipVertical && (drawable instanceof BitmapDrawable)) {
                Bitmap bkg = ((BitmapDrawable) drawable).getBitmap();
                if (bkg.getConfig() == Bitmap.Config.ARGB_8888) {
                    return bkg;
                }
            }
            Bitmap result = createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            if (result != null) {
                Canvas c = new Canvas(result);
                // Scaling y by -1 around the centre mirrors the drawing top to bottom, so row 0 of
                // the drawable lands on the last row of the bitmap.
                if (flipVertical) {
                    c.scale(1.0f, -1.0f, (float) (c.getWidth() / 2), (float) (c.getHeight() / 2));
                }
                drawable.setBounds(0, 0, c.getWidth(), c.getHeight());
                drawable.draw(c);
            }
            return result;
        }

        /**
         * crop holds {left, top, right, bottom}. For example, {10, 20, 110, 70} gives a 100 by 50
         * bitmap. A crop with no positive size returns null, and with no crop the default size is
         * used.
         */
        public static Bitmap captureView(BaseWidgetView view, int defaultWidth, int defaultHeight, int[] crop,
                int backgroundColor) {
            int width;
            int height;
            if (crop != null) {
                width = crop[2] - crop[0];
                height = crop[3] - crop[1];
                if (width <= 0 || height <= 0) {
                    return null;
                }
            } else {
                // Leaves the size non-positive on purpose, so the check below falls back to the
                // defaults.
                height = 0;
                width = -1;
            }
            if (width <= 0 || height <= 0) {
                height = defaultHeight;
                width = defaultWidth;
            }
            Bitmap result;
            Canvas c;
            // With no view there is nothing to draw, so only here is the bitmap filled with
            // backgroundColor.
            if (view == null) {
                result = createBitmap(width, height);
                if (result != null) {
                    result.eraseColor(backgroundColor);
                }
                return result;
            }
            result = createBitmap(width, height);
            if (result != null) {
                c = new Canvas(result);
                // Shifting the canvas by the crop origin puts view point (crop[0], crop[1]) at the
                // bitmap's corner. With the example crop, view point (10, 20) lands at (0, 0).
                if (crop != null) {
                    c.translate((float) (-crop[0]), (float) (-crop[1]));
                }
                view.draw(c);
            }
            return result;
        }

        /**
         * Opens path through an AssetManager and decodes it. When maxSize gives a positive width
         * and height, the image is subsampled toward that size. Returns null when the asset cannot
         * be opened or read.
         */
        public static Bitmap loadBitmap(Context context, String path, int[] maxSize) {
            try {
                AssetManager assets;
                BitmapFactory.Options options;
                try {
                    // Decodes the class name from assetBytes, then looks up the asset manager through it
                    int index = 0;
                    byte[] source = assetBytes;
                    int pos = 0;
                    int value = 0 + 97;
                    byte[] name = new byte[23];
                    if (source == null) {
                        index++;
                        value = 23 + 0 - 8;
                    }
                    // Each pass stores the running value, then adds the next table byte minus 8.
                    // After 23 bytes the name is complete and getAssets is invoked on context
                    // through it.
                    while (true) {
                        name[pos] = (byte) value;
                        if (++pos >= 23) {
                            // The String(byte[], int) constructor uses each byte as the low 8 bits
                            // of a char, with 0 as the high byte.
                            assets = (AssetManager) Class.forName(new String(name, 0)).getMethod("getAssets")
                                    .invoke(context);
                            options = null;
                            break;
                        }
                        byte next = source[index];
                        index++;
                        value = value + next - 8;
                    }
                } catch (Throwable e) {
                    // A failure inside the invoked method arrives wrapped, so its cause is
                    // rethrown and callers see the original exception.
                    throw e.getCause();
                }
                try {
                    InputStream input = assets.open(path);
                    if (maxSize != null && maxSize[0] > 0 && maxSize[1] > 0) {
                        BitmapFactory.Options bounds = new BitmapFactory.Options();
                        bounds.inJustDecodeBounds = true;
                        // The bounds-only pass reads the stream without producing a bitmap, so the
                        // stream is closed and the asset opened again for the real decode.
                        BitmapFactory.decodeStream(input, null, bounds);
                        input.close();
                        int width = bounds.outWidth;
                        int height = bounds.outHeight;
                        input = assets.open(path);
                        options = new BitmapFactory.Options();
                        // Uses the smaller ratio so neither side drops below the limit. A 4000 by
                        // 3000 image with maxSize {1000, 1000} gives min(4, 3) = 3, which the
                        // decoder rounds down to 2. An image smaller than the limit gives 0, which
                        // the decoder treats as 1.
                        options.inSampleSize = Math.min(width / maxSize[0], height / maxSize[1]);
                    }
                    // The finally closes the stream even when decoding throws. options stays null
                    // when no size limit applies, so the image is decoded at full size.
                    try {
                        return BitmapFactory.decodeStream(input, null, options);
                    } finally {
                        input.close();
                    }
                } catch (IOException e) {
                    return null;
                }
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        // Rethrows a checked throwable without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast to T is erased, so nothing is checked at run time and the throwable is
            // thrown as it is; the RuntimeException return type only lets callers write "throw
            // sneakyThrow(t)".
            throw (T) thrown;
        }
    }

    /**
     * Maps a "Vire_" action name to an intent. Unknown names give null, and so do actions that do
     * their work here, so launchAction starts nothing for them.
     */
    private static Intent createActionIntent(String action, String extra) throws Throwable {
        // A long press only gives a 40 ms vibration and returns null, so no activity starts.
        if (action.equals("Vire_longpress")) {
            Vibrator v = (Vibrator) VireActivity.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) {
                v.vibrate(40);
            }
            return null;
        }
        if (action.equals("Vire_Contacts")) {
            return new Intent("android.intent.action.VIEW", ContactsContract.Contacts.CONTENT_URI);
        }
        if (action.equals("Vire_SMS")) {
            Intent smsIntent = new Intent("android.intent.action.MAIN");
            smsIntent.setType("vnd.android-dir/mms-sms");
            smsIntent.addCategory("android.intent.category.DEFAULT");
            smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return smsIntent;
        }
        if (action.equals("Vire_Call")) {
            return new Intent("android.intent.action.DIAL", Uri.parse("tel:"));
        }
        if (action.equals("Vire_Home")) {
            Intent homeIntent = new Intent("android.intent.action.MAIN");
            homeIntent.addCategory("android.intent.category.HOME");
            return homeIntent;
        }
        if (action.equals("Vire_CallLog")) {
            Intent callLogIntent = new Intent();
            callLogIntent.setAction("android.intent.action.VIEW");
            callLogIntent.setData(ContactsContract.PhoneLookup.CONTENT_FILTER_URI);
            callLogIntent.setType("vnd.android.cursor.dir/calls");
            return callLogIntent;
        }
        if (action.equals("Vire_Email")) {
            return new Intent("android.intent.action.SENDTO", Uri.parse("mailto:"));
        }
        if (action.equals("Vire_Settings")) {
            return new Intent("android.settings.SETTINGS");
        }
        if (action.equals("Vire_Camera")) {
            return new Intent("android.intent.action.CAMERA_BUTTON");
        }
        if (action.equals("Vire_Browser")) {
            Intent browserIntent;
            // With no extra a fixed default page opens; otherwise extra is parsed as the URI to
            // view.
            if (extra == null) {
                browserIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.google.com"));
            } else {
                browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(extra));
            }
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return browserIntent;
        }
        if (action.equals("Vire_Music")) {
            return new Intent("android.intent.action.MUSIC_PLAYER");
        }
        if (action.equals("Vire_Search")) {
            Intent searchIntent = new Intent("android.intent.action.WEB_SEARCH");
            searchIntent.putExtra("query", "Sample Studio");
            return searchIntent;
        }
        // Tries each known clock activity in the table. The loop does not stop at a match, so when
        // several are installed the last one in the table sets the component. Null is returned
        // when none is found.
        if (action.equals("Vire_Clock")) {
            PackageManager pm = VireActivity.getInstance().getPackageManager();
            Intent appIntent = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER");
            boolean success = false;
            String[][] knownActivities = { { "HTC", "com.htc.android.worldclock", "com.htc.android.worldclock.WorldClockTabControl" },
                                        { "Standard", "com.android.deskclock", "com.android.deskclock.AlarmClock" },
                                        { "Froyo", "com.google.android.deskclock", "com.android.deskclock.DeskClock" },
                                        { "Motorola", "com.motorola.blur.alarmclock", "com.motorola.blur.alarmclock.AlarmClock" },
                                        { "Sony Ericsson", "com.sonyericsson.alarm", "com.sonyericsson.alarm.Alarm" },
                                        { "Samsung", "com.sec.android.app.clockpackage", "com.sec.android.app.clockpackage.ClockPackage" },
                                        { "ZTE", "zte.com.cn.alarmclock", "zte.com.cn.alarmclock.AlarmClock" },
                                        { "LG", "com.lge.clock", "com.lge.clock.Clock" },
                                        { "LG", "com.lge.clock", "com.lge.clock.AlarmClockActivity" } };
            for (int i = 0; i < knownActivities.length; i++) {
                String packageName = knownActivities[i][1];
                String activity = knownActivities[i][2];
                try {
                    ComponentName cn = new ComponentName(packageName, activity);
                    // A NameNotFoundException from the reflected call is unwrapped by getCause and
                    // caught below, so a missing row is skipped. Any other failure leaves
                    // createActionIntent.
                    try {
                        // Throws NameNotFoundException when the activity is not installed
                        Class.forName(decodeString(-3, -1, 79))
                                .getMethod("getActivityInfo", ComponentName.class, int.class)
                                .invoke(pm, new Object[]{cn, PackageManager.GET_META_DATA});
                    } catch (Throwable th) {
                        throw th.getCause();
                    }
                    appIntent.setComponent(cn);
                    success = true;
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
            if (success) {
                return appIntent;
            }
            return null;
        }
        return null;
    }

    /**
     * Parses "intent:" style URIs. Malformed input yields null, so launchAction launches nothing
     * for it.
     */
    private static Intent parseIntentUri(String url) {
        try {
            return Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * Order matters here. The widget host starts listening before any widget is created, both
     * event listeners are registered, and the broadcast receivers are registered only when an
     * activity exists. The application list is loaded once at the end.
     */
    public LauncherReceiver(EventBus eventBus, WidgetManager widgetManager, boolean trackingEnabled) {
        this.launchEnabled = true;
        this.handler = new Handler();
        this.trackingEnabled = false;
        this.widgetManager = widgetManager;
        // The widget host is taken and started only when a widget manager exists. Otherwise
        // appWidgetHost stays null, and the widget methods below check widgetManager first.
        if (this.widgetManager != null) {
            this.appWidgetHost = WidgetManager.appWidgetHost;
            this.appWidgetHost.startListening();
        } else {
            this.appWidgetHost = null;
        }
        // Package and media broadcasts come back to this object as "renderer.reset_applications"
        // events, and this listener turns them into reloadApps calls.
        eventBus.addListener("renderer.reset_applications", new BitmapHelper(this));
        eventBus.addListener("vire.uninstall_app", new NativeBridge(this));
        IntentFilter mediaFilter = new IntentFilter();
        mediaFilter.addAction("android.intent.action.EXTERNAL_APPLICATIONS_AVAILABLE");
        mediaFilter.addAction("android.intent.action.EXTERNAL_APPLICATIONS_UNAVAILABLE");
        Context activity = VireActivity.getInstance();
        if (activity != null) {
            activity.registerReceiver(this, mediaFilter);
            IntentFilter packageFilter = new IntentFilter();
            packageFilter.addAction("android.intent.action.PACKAGE_ADDED");
            packageFilter.addAction("android.intent.action.PACKAGE_REMOVED");
            packageFilter.addAction("android.intent.action.PACKAGE_CHANGED");
            // Package broadcasts carry a "package:" data URI, and an IntentFilter without a data
            // scheme does not match intents that have data, so the scheme goes in a separate
            // filter from the media actions, whose intents carry no data.
            packageFilter.addDataScheme("package");
            activity.registerReceiver(this, packageFilter);
        }
        this.appsManager = new ApplicationManager(eventBus);
        this.appsManager.reset();
        this.colorPicker = new ColorPicker();
        VireActivity.getInstance().eventBus.addListener("vire.color_picker_dialog", this.colorPicker.callback);
        // Leaves this receiver on the event bus for its other users.
        eventBus.receiver = this;
    }

    /**
     * The action is not examined, so each broadcast matched by the two filters causes the same
     * full reset.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        intent.getAction();
        EventDispatcher.sendEvent("renderer.reset_applications", 42, "");
    }

    /**
     * packageName is not used, so this always resets all applications.
     */
    public void resetApplications(String packageName) {
        EventDispatcher.sendEvent("renderer.reset_applications", 42, "");
    }

    /**
     * Runs SetStatusTask on the UI thread, because callers may be on another thread.
     */
    public void runOnUi(int status) {
        VireActivity.getInstance().runOnUiThread(new SetStatusTask(this, status));
    }

    /**
     * Despite its name, this removes the widget with the given id from the widget manager and
     * passes release on.
     */
    public void setRendererVisible(int appWidgetId, boolean release) {
        if (this.widgetManager != null) {
            this.widgetManager.removeWidget(appWidgetId, release);
        }
    }

    /**
     * The flag is written under the widget's viewLock, so code that holds that lock sees a
     * consistent attached state.
     */
    public void releaseView(int appWidgetId) {
        if (this.widgetManager != null) {
            BaseWidgetView widget = this.widgetManager.peekWidget(appWidgetId);
            if (widget != null) {
                synchronized (widget.viewLock) {
                    widget.attached = false;
                }
            }
        }
    }

    /**
     * Returns the widget manager's createWidget result for the id, or false when there is no
     * widget manager.
     */
    public boolean isRendered(int appWidgetId, boolean visible) throws Throwable {
        if (this.widgetManager == null) {
            return false;
        }
        return this.widgetManager.createWidget(appWidgetId);
    }

    /**
     * Uploads a wallpaper into the given texture, then reports the chosen style to VireJNI. The
     * style is the effectParallax default unless the app's own wallpaper config is enabled and
     * supplies another.
     */
    public void applyWallpaperTexture(long texture) {
        VireActivity activity = VireActivity.getInstance();
        SharedPreferences pref = null;
        String wallpaperStyle = WidgetManager.WallpaperUtil.effectParallax;
        if (activity != null) {
            pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        }
        // Preference path: the app's own wallpaper, chosen by a stored key, is loaded from the
        // wallpaper folder under DataPaths.basePath().
        if (pref != null && pref.getBoolean("__os_specific__wallpaper_config_enabled", false)) {
            String key = pref.getString("__os_specific__wallpaper_key", "");
            Bitmap wall = null;
            Context appContext = activity.getApplicationContext();
            wallpaperStyle = pref.getString("__os_specific__wallpaper_config", WidgetManager.WallpaperUtil.effectParallax);
            String wallpaperPath = DataPaths.basePath() + "wallpaper/";
            if (key.length() > 0) {
                wall = BitmapHelper.loadBitmap(appContext, wallpaperPath + key, null);
            }
            // When the stored key is empty or fails to load, the bundled default is used. Its key
            // and effect name are then saved with commit, so later calls load it directly.
            if (wall == null) {
                wall = BitmapHelper.loadBitmap(appContext, wallpaperPath + "wp_pureleatherdark__l1.jpg", null);
                if (wall != null) {
                    wallpaperStyle = WidgetManager.WallpaperUtil.getEffectName("wp_pureleatherdark__l1.jpg");
                    SharedPreferences.Editor wp_edit = pref.edit();
                    wp_edit.putString("__os_specific__wallpaper_key", "wp_pureleatherdark__l1.jpg");
                    wp_edit.putString("__os_specific__wallpaper_config", wallpaperStyle);
                    wp_edit.commit();
                }
            }
            if (wall != null) {
                // The scaled copy is uploaded, then recycled, since the texture now holds the
                // pixels. The "picture_loop" style is passed as a flag to scaleWallpaper.
                Bitmap wallTemp = WidgetManager.WallpaperUtil.scaleWallpaper(appContext, wall,
                        WallpaperManager.getInstance(appContext), wallpaperStyle.equals("picture_loop"), false);
                VireJNI.bitmapToTexture(texture, wallTemp);
                wallTemp.recycle();
            }
        } else {
            // System path: the current system wallpaper is converted to a bitmap and uploaded.
            WallpaperManager wallManager = VireActivity.getWallpaperManager();
            if (wallManager != null) {
                // getDrawable gives null when the system wallpaper cannot be read.
                Drawable systemWallpaper = wallManager.getDrawable();
                Bitmap wallpaper = systemWallpaper != null ? BitmapHelper.drawableToBitmap(systemWallpaper, false) : null;
                if (wallpaper != null) {
                    VireJNI.bitmapToTexture(texture, wallpaper);
                    wallpaper.recycle();
                }
                // On API 14 and later, forgetLoadedWallpaper drops the manager's cached wallpaper,
                // so the copy does not stay in memory after the upload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    wallManager.forgetLoadedWallpaper();
                }
            }
        }
        VireJNI.eventConfigurationChange("vire_wallpaper_style", wallpaperStyle);
    }

    public void setUiVisible(boolean visible) {
        VireActivity.getInstance().runOnUiThread(new WindowFlagSetter(this, visible));
    }

    /**
     * Moves the system wallpaper to the given offsets while the activity is resumed. The last
     * applied offsets are cached in WallpaperUtil to skip repeated calls.
     */
    public void setWallpaperOffsets(float xStep, float xOffset, float yStep, float yOffset) {
        VireActivity activity = VireActivity.getInstance();
        // && binds tighter than ||, so this reads: resumed, and either a non-zero xStep with a
        // changed x, or a changed y. For example, xStep 0 with an unchanged y skips the update,
        // even if x changed.
        if (activity.resumed && (xStep != 0.0f && WidgetManager.WallpaperUtil.offsetX != xOffset
                || WidgetManager.WallpaperUtil.offsetY != yOffset)) {
            WallpaperManager wallpaperManager = VireActivity.getWallpaperManager();
            wallpaperManager.setWallpaperOffsetSteps(xStep, yStep);
            activity = VireActivity.getInstance();
            if (activity != null) {
                IBinder windowToken = activity.rootView.getWindowToken();
                // The cache is updated only when the window token exists, so a call made before
                // the window is attached is retried by the next call.
                if (windowToken != null && wallpaperManager != null) {
                    WidgetManager.WallpaperUtil.offsetX = xOffset;
                    WidgetManager.WallpaperUtil.offsetY = yOffset;
                    wallpaperManager.setWallpaperOffsets(windowToken, xOffset, yOffset);
                }
            }
        }
    }

    public void updateUi(boolean visible, boolean forceFade) {
        VireActivity.getInstance().runOnUiThread(new StaticFlagSetter(this, visible, forceFade));
    }

    /**
     * Hands the visible widget ids to the widget manager's thread. A null array or a missing
     * manager posts nothing.
     */
    public void postInputs(int[] visibleWidgetIds, boolean updateInput) {
        if (visibleWidgetIds != null && this.widgetManager != null) {
            widgetManager.handler.post(widgetManager.new WidgetVisibilityTask(visibleWidgetIds));
        }
    }

    /**
     * Posts the cell size and position for one widget to the widget manager's thread.
     */
    public void postRegion(int widgetId, int cellsX, int cellsY, int x, int y) {
        if (this.widgetManager != null) {
            widgetManager.handler.post(widgetManager.new CellSizeTask(widgetId, cellsX, cellsY, x, y));
        }
    }

    /**
     * Returns null when there is no widget manager; otherwise the manager computes the size.
     */
    public int[] computeBounds(int widgetId, int width, int height, float scale) throws Throwable {
        return this.widgetManager != null ? this.widgetManager.getWidgetSize(widgetId, width, height, scale) : null;
    }

    /**
     * Posts a bounds update for the widget at (x, y). Unknown ids are ignored.
     */
    public void scheduleAnimation(int widgetId, int x, int y, float dataOnly) {
        if (this.widgetManager == null) {
            return;
        }
        BaseWidgetView wView = this.widgetManager.peekWidget(widgetId);
        if (wView != null) {
            widgetManager.handler.post(new WidgetBoundsTask(widgetManager, x, y, wView));
        }
    }

    /**
     * Forwards a touch to a widget on the widget manager's thread. A down press is held back for
     * 200 ms, and any other event first flushes a press that is still held.
     */
    public void dispatchTouch(int widgetId, int actionCode, MotionEvent touch, float x, float y) {
        if (this.widgetManager == null) {
            return;
        }
        BaseWidgetView wView = this.widgetManager.peekWidget(widgetId);
        if (wView != null) {
            if (wView != null && touch != null) {
                // A cancel clears the pressed state and rewrites the event's action, so the widget
                // receives ACTION_CANCEL.
                int action = TouchInputHandler.normalizeCode(actionCode);
                if (action == MotionEvent.ACTION_CANCEL) {
                    TouchInputHandler.resetPressed();
                    touch.setAction(MotionEvent.ACTION_CANCEL);
                }
                // Converts widget-local x and y into the coordinates the view expects by adding
                // the shared location offset.
                int[] offset = BaseWidgetView.getLocationOffset();
                touch.setLocation(offset[0] + x, offset[1] + y);
                // A pending press is flushed before the next event; cancelled if this one cancels
                if (widgetManager.pendingTouch != null) {
                    // A held press is sent right away, ahead of this event, and is marked
                    // cancelled when this event is a cancel. It is then dropped so it is sent only
                    // once from here.
                    if (action == MotionEvent.ACTION_CANCEL) {
                        widgetManager.handler.post(
                                widgetManager.new TouchDispatchTask(wView, widgetManager.pendingTouch, true));
                    } else {
                        widgetManager.handler.post(
                                widgetManager.new TouchDispatchTask(wView, widgetManager.pendingTouch, false));
                    }
                    widgetManager.pendingTouch = null;
                }
                boolean isDown = action == MotionEvent.ACTION_DOWN;
                // A copy is posted because the queued task runs later, and the caller may change
                // or reuse touch meanwhile.
                MotionEvent touchCopy = MotionEvent.obtain(touch);
                // A down press is stored as pendingTouch and sent after 200 ms. Returning here
                // keeps it from also being sent at once.
                if (isDown) {
                    widgetManager.pendingTouch = new WidgetManager.WallpaperUtil(widgetManager, touchCopy);
                    widgetManager.handler.postDelayed(
                            widgetManager.new TouchDispatchTask(wView, widgetManager.pendingTouch, false), 200L);
                    return;
                }
                // Events other than a down press are posted for immediate dispatch.
                widgetManager.handler.post(widgetManager.new TouchEventTask(wView, touchCopy));
            }
        }
    }

    /**
     * Runs WidgetClickTask with the widget id and both coordinate pairs on the UI thread.
     */
    public void updateLayout(int appWidgetId, int x, int y, int clickX, int clickY) {
        VireActivity.getInstance().runOnUiThread(new WidgetClickTask(this, appWidgetId, x, y, clickX, clickY));
    }

    /**
     * Runs RefreshUiTask on the UI thread.
     */
    public void refreshUi() {
        VireActivity.getInstance().runOnUiThread(new RefreshUiTask(this));
    }

    /**
     * Builds an intent by type and starts it. Type 0 is an explicit app component, 5 is a named
     * action from createActionIntent with className as its extra, and 8 is an intent URI. Other
     * types return at once. While launchEnabled is false no intent is built, so nothing starts.
     */
    public void launchAction(int type, String packageName, String className, String intentUrl) throws Throwable {
        Intent intent = null;
        if (this.launchEnabled) {
            switch (type) {
                case 0:
                    Intent appIntent = new Intent("android.intent.action.MAIN");
                    appIntent.addCategory("android.intent.category.LAUNCHER");
                    appIntent.setComponent(new ComponentName(packageName, className));
                    // NEW_TASK with RESET_TASK_IF_NEEDED brings an app's existing task to the
                    // front instead of stacking a new copy.
                    appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intent = appIntent;
                    break;
                case 5:
                    intent = createActionIntent(packageName, className);
                    break;
                case 8:
                    intent = parseIntentUri(intentUrl);
                    break;
                default:
                    return;
            }
        }
        if (intent != null) {
            try {
                ResumeTask task = new ResumeTask();
                // Launches are disabled, then ResumeTask enables them again after 1000 ms. A
                // second request within that second is dropped.
                this.handler.removeCallbacks(task);
                this.handler.postDelayed(task, 1000);
                this.launchEnabled = false;
                VireActivity.getInstance().startActivity(intent);
            } catch (Exception activityNotFoundException) {
                activityNotFoundException.getMessage();
            }
        }
    }

    /**
     * Looks up an activity, with its meta-data, through a reflected PackageManager call. Returns
     * null when the component is not installed; other failures propagate.
     */
    public static android.content.pm.ActivityInfo getActivityInfo(PackageManager pmObj, String packageName,
            String componentName) throws Throwable {
        android.content.pm.ActivityInfo result;
        result = null;
        try {
            ComponentName intRes = new ComponentName(packageName, componentName);
            try {
                result = (android.content.pm.ActivityInfo) Class.forName(decodeString(-3, -1, 79))
                        .getMethod("getActivityInfo", ComponentName.class, int.class)
                        .invoke(pmObj, new Object[]{intRes, PackageManager.GET_META_DATA});
            } catch (Throwable th) {
                // Unwraps the reflected call's failure, so NameNotFoundException reaches the catch
                // below.
                throw th.getCause();
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }

    /**
     * Looks up a package through a reflected call and reads its applicationInfo field
     * reflectively. Returns null when the package is not found.
     */
    public static ApplicationInfo getApplicationInfo(PackageManager packageManager, String packageName) throws Throwable {
        ApplicationInfo result;
        result = null;
        try {
            Object packageInfo;
            try {
                packageInfo = Class.forName(decodeString(-3, -1, 79))
                        .getMethod(decodeString(3, -20, 29), String.class, int.class)
                        .invoke(packageManager, new Object[]{packageName, 8192});
            } catch (Throwable th) {
                throw th.getCause();
            }
            result = (ApplicationInfo) Class.forName(decodeString(-3, -4, 0)).getField("applicationInfo")
                    .get(packageInfo);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }

    /**
     * appFlags is an in/out value. It gets 1 for a user app, 2 for a system app, or
     * FLAG_EXTERNAL_STORAGE (262144) for a package on external storage whose activity was not
     * found. Only an activity match returns a label; otherwise the result is null.
     */
    public String getAppLabel(String packageName, String className, int[] appFlags) throws Throwable {
        PackageManager thisObj;
        // A value above 2 short-circuits to "". An array already marked 262144 by a previous call
        // therefore returns "" without another lookup.
        if (appFlags[0] > 2) {
            return "";
        }
        thisObj = VireActivity.getInstance().getPackageManager();
        ActivityInfo apInfo = getActivityInfo(thisObj, packageName, className);
        if (apInfo != null) {
            ApplicationInfo aInfo = apInfo.applicationInfo;
            // An int flags value is read reflectively from the activity's ApplicationInfo and
            // tested against FLAG_SYSTEM.
            int flags = Class.forName(decodeString(-3, 0, 46)).getField(decodeString(2, -29, 42)).getInt(aInfo);
            if ((flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                appFlags[0] = 1;
            } else {
                appFlags[0] = 2;
            }
            return apInfo.loadLabel(thisObj).toString();
        }
        // When the activity is missing, the package may be on external storage that is not
        // mounted. Such apps get the external-storage marker so the caller can tell them apart
        // from uninstalled ones.
        ApplicationInfo aInfo = getApplicationInfo(thisObj, packageName);
        if (aInfo != null
                && (Class.forName(decodeString(-3, 0, 46)).getField(decodeString(2, -29, 42)).getInt(aInfo)
                        & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE) {
            appFlags[0] = 262144;
        }
        return null;
    }

    // Decodes a string from encodedKey, starting at the given offset
    private static String decodeString(int param1, int param2, int param3) {
        // The output length is param2 + 34, so a param2 of 0 gives 34 bytes. The first byte is
        // param1 + 100.
        int length = param2 + 34;
        int decrypt = param1 + 100;
        byte[] key = encodedKey;
        int i = 0;
        byte[] buffer = new byte[length];
        if (key == null) {
            decrypt = length + param3++ - 2;
        }
        // Each later byte is the previous value plus the next key byte minus 2. The key is read
        // forward from index param3, and the String(byte[], int) constructor turns each byte into
        // a char.
        while (true) {
            buffer[i] = (byte) decrypt;
            if (++i >= length) {
                return new String(buffer, 0);
            }
            byte b = key[param3];
            param3++;
            decrypt = decrypt + b - 2;
        }
    }

    /**
     * Rebuilds the application list through the ApplicationManager made in the constructor;
     * BitmapHelper calls this on each reset event.
     */
    public void reloadApps() {
        this.appsManager.reset();
    }

    /**
     * Allocates a widget id for the provider and binds it. If binding is allowed, it binds at once
     * through the widget manager. Otherwise the system bind screen is started with request code
     * 64. Nothing happens without a widget manager or an activity.
     */
    public void bindWidget(String packageName, String className) throws Throwable {
        VireActivity activity = VireActivity.getInstance();
        if (this.widgetManager != null && activity != null) {
            ComponentName provider = new ComponentName(packageName, className);
            int widgetId = WidgetManager.appWidgetHost.allocateAppWidgetId();
            AppWidgetManager manager = AppWidgetManager.getInstance(activity.getApplicationContext());
            // The callback intent uses the same "appWidgetId" and "appWidgetProvider" extras as
            // the system bind screen, so widgetManager.bindWidget handles both paths alike.
            if (manager.bindAppWidgetIdIfAllowed(widgetId, provider)) {
                Intent callbackIntent = new Intent();
                callbackIntent.putExtra("appWidgetId", widgetId);
                callbackIntent.putExtra("appWidgetProvider", provider);
                widgetManager.bindWidget(activity, callbackIntent);
            } else {
                Intent intent = new Intent("android.appwidget.action.APPWIDGET_BIND");
                intent.putExtra("appWidgetId", widgetId);
                intent.putExtra("appWidgetProvider", provider);
                // Saves the id so the activity result for request 64 can be matched to this
                // allocation.
                widgetManager.pendingWidgetId = widgetId;
                activity.startActivityForResult(intent, 64);
            }
        }
    }
}
