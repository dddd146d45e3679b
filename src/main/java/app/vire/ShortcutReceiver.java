/*
 * Connects launcher shortcut broadcasts and shortcut-creation requests with the event system.
 * onReceive accepts only the install-shortcut action. It fills a JSON object through
 * fillShortcutInfo with name, intent URI, package, class, duplicate flag and icon, and sends it as
 * event 42. The bus constructor subscribes to activation requests. onEvent then hands the package
 * and alias of each request whose create flag is true to DeferredCallTask on the UI thread.
 * startShortcutCreation launches a named activity with the create-shortcut action and waits for
 * its result.
 */
package app.vire;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for launcher shortcut install broadcasts and reports them as
 * "vire.new_shortcut_broadcast" events; on "vire.activate_shortcut" requests
 * it starts the shortcut-creation activity of the requested package.
 */
public final class ShortcutReceiver extends BroadcastReceiver implements MessageListener {
    // Encoded name of the class whose getPackageName method is called reflectively
    private static final byte[] classNameBytes = {21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29, 52, 7, 14, -7, 27, 4};

    /**
     * Null when the receiver is built with the no-argument constructor, which registers no
     * listener.
     */
    private final EventBus eventBus;

    /** Starts the shortcut-creation activity of the given package and class for a result. */
    static void startShortcutCreation(String packageName, String className) {
        Intent intent = new Intent("android.intent.action.CREATE_SHORTCUT");
        intent.setClassName(packageName, className);
        // Request code 32 comes back with the result in the activity's onActivityResult.
        VireActivity.getInstance().startActivityForResult(intent, 32);
    }

    public ShortcutReceiver() { this.eventBus = null; }

    public ShortcutReceiver(EventBus bus) {
        this.eventBus = bus;
        // The receiver registers for activation requests as soon as it is built. onEvent is the
        // only callback with a body.
        this.eventBus.addListener("vire.activate_shortcut", this);
    }

    @Override
    public final void onRegistered(String messageId) {
    }

    @Override
    public final void onUnregistered(String messageId) {
    }

    @Override
    public final void onEvent(EventMessage msg) {
        // Parses a payload such as {"create":true,"package":"a.b","alias":"a.b.C"}. A false create
        // flag does nothing. A missing key throws JSONException, which is caught, so the request
        // is dropped.
        String payload = new String(msg.data);
        try {
            JSONObject obj = new JSONObject(payload);
            if (obj.getBoolean("create")) {
                String pkg = obj.getString("package");
                String cls = obj.getString("alias");
                // The task runs later on the UI thread, so onEvent returns before it executes.
                VireActivity.getInstance().runOnUiThread(new DeferredCallTask(this, pkg, cls));
            }
        } catch (JSONException e) {
        }
    }

    public static void fillShortcutInfo(Context ctx, JSONObject out, Intent intent) {
        Bundle extras = intent.getExtras();
        try {
            out.put("name", extras.getString("android.intent.extra.shortcut.NAME"));
            Intent payload = (Intent) extras.get("android.intent.extra.shortcut.INTENT");
            // URI_INTENT_SCHEME renders the whole intent, extras included, as an intent: URI
            // string that Intent.parseUri can rebuild.
            out.put("intent_uri", payload.toUri(Intent.URI_INTENT_SCHEME));
            String pkg = null;
            String cls = "com.gartalin.dummy";
            ComponentName cn = payload.getComponent();
            if (cn != null) {
                pkg = cn.getPackageName();
                cls = cn.getClassName();
            }
            // Without a component, the package falls back to the context's own package name and
            // class_name keeps its default value.
            if (pkg == null) {
                try {
                    int offset = 0;
                    int charIndex = 0;
                    byte[] src = classNameBytes;
                    // Builds a 23-character class name: the first code is 97, and each next code
                    // is the previous one plus the next table byte minus 8.
                    int acc = 0 + 97;
                    byte[] buffer = new byte[23];
                    if (src == null) {
                        offset++;
                        acc = 23 + 0 - 8;
                    }
                    while (true) {
                        buffer[charIndex] = (byte) acc;
                        if (++charIndex >= 23) {
                            break;
                        }
                        byte b = src[offset];
                        offset++;
                        acc = acc + b - 8;
                    }
                    String targetClassName = new String(buffer, 0);
                    Class<?> ctxClass = Class.forName(targetClassName);
                    Method getter = ctxClass.getMethod("getPackageName");
                    pkg = (String) getter.invoke(ctx);
                } catch (Throwable t) {
                    // The cause of a failed lookup or call is rethrown unchecked. It leaves both
                    // fillShortcutInfo and onReceive, since only JSONException is caught on that
                    // path.
                    throw rethrow(t.getCause());
                }
            }
            out.put("package", pkg);
            out.put("class_name", cls);
            if (extras.containsKey("duplicate")) {
                out.put("duplicate", extras.getBoolean("duplicate"));
            }
            // A resource reference takes precedence, so at most one of icon_resource and
            // icon_file_name is written; a shortcut with neither icon gets neither.
            if (extras.containsKey("android.intent.extra.shortcut.ICON_RESOURCE")) {
                out.put("icon_resource", extras.get("android.intent.extra.shortcut.ICON_RESOURCE").toString());
            } else if (extras.get("android.intent.extra.shortcut.ICON") != null) {
                Bitmap bmp = (Bitmap) extras.get("android.intent.extra.shortcut.ICON");
                try {
                    File dir = VireActivity.getInstance().getDir("saved_state", Context.MODE_PRIVATE);
                    // createTempFile puts a unique part between prefix and suffix, so repeated
                    // shortcuts do not overwrite each other's icons. Only the bare file name goes
                    // into the JSON, so a reader must resolve it against the saved_state
                    // directory.
                    File tmp = File.createTempFile("shortcut_", ".png", dir);
                    FileOutputStream fos = new FileOutputStream(tmp);
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.close();
                    out.put("icon_file_name", tmp.getName());
                } catch (IOException e) {
                    e.getMessage();
                }
            }
            // An IOException while saving the icon is caught above, so success is still written in
            // that case; a JSONException skips this line.
            out.put("success", true);
        } catch (JSONException e) {
            e.getMessage();
        }
    }

    @Override
    public final void onReceive(Context ctx, Intent intent) {
        // Any other action delivered to this receiver is ignored.
        if (!"com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())) return;
        JSONObject result = new JSONObject();
        fillShortcutInfo(ctx, result, intent);
        EventDispatcher.sendEvent("vire.new_shortcut_broadcast", 42, result.toString());
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased, so the cast is unchecked and any throwable, checked ones included, escapes
        // without a throws clause. The RuntimeException return type lets callers write throw
        // rethrow(...), so the compiler sees that path end.
        throw (T) thrown;
    }
}
