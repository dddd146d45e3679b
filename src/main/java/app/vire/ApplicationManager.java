/*
 * Gathers the installed launcher activities, shortcut activities and widget providers as flat
 * string arrays, and starts one loader thread per list. reset() marks types 0, 8 and 7 as loading
 * under the lock, then hands each type to its own RendererUpdateThread. queryItems(type) builds
 * the items of one type from the running VireActivity's package manager and returns an empty array
 * when no activity exists. The three flag arrays are indexed by type and are written here only
 * while holding lock.
 */
package app.vire;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import com.gartalin.launcher.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Collects the installed launcher apps (type 0), shortcut activities (type 8) and widget
 * providers (type 7) and offers each list to the engine through its listener.
 */
public final class ApplicationManager {
    public static final int vire_cell_width = R.dimen.vire_cell_width;
    public static final int vire_cell_height = R.dimen.vire_cell_height;

    public final EventBus owner;
    public final ReentrantLock lock = new ReentrantLock();
    /**
     * Indexed directly by type code (0, 7 or 8), so each array needs nine slots even though only
     * three are used.
     */
    public final boolean[] loadedFlags = new boolean[9];
    public final boolean[] loadingFlags = new boolean[9];
    public final boolean[] pendingFlags = new boolean[9];
    public ApplicationsListener appListener = null;
    public ShortcutsListener shortcutListener = null;
    public WidgetsListener widgetListener = null;

    public ApplicationManager(EventBus owner) {
        this.owner = owner;
    }

    /** Reloads the three lists, each on its own thread. */
    public void reset() {
        int[] types = {0, 8, 7};
        for (int type : types) {
            // The flag is set before start(), so it is already true when the loader thread begins
            // to run.
            lock.lock();
            loadingFlags[type] = true;
            lock.unlock();
            new RendererUpdateThread(this, type).start();
        }
    }

    /** Asks the engine to draw a frame, since list code has just been handed new data. */
    public static void notifyNewEvent(int code) {
        // No frame is asked for when no activity exists or its event bus is not set yet.
        VireActivity activity = VireActivity.getInstance();
        if (activity != null && activity.eventBus != null) activity.eventBus.鷭();
    }

    /** The widget provider's preview image, or its icon when it has none. */
    public static Drawable loadPreview(AppWidgetProviderInfo info) {
        Context context = VireActivity.getInstance();
        // Density 0 asks for the preview at the default density; a provider with no preview image
        // gets its icon instead.
        Drawable preview = info.loadPreviewImage(context, 0);
        return preview != null ? preview : info.loadIcon(context, 0);
    }

    /**
     * The items of one type as a flat array: package, class, label and icon-pack icon for an app
     * or shortcut; package, provider class and label for a widget.
     */
    public static String[] queryItems(int type) {
        Context context = VireActivity.getInstance();
        List<String> items = new ArrayList<String>();
        // Without a running activity the result is an empty array, never null, so callers can
        // always read its length.
        if (context == null) return new String[0];
        PackageManager pm = context.getPackageManager();
        // Widgets give three strings each and apps or shortcuts four, so a reader must know the
        // type to step through the array; e.g. two launcher apps give eight entries. Any other
        // type gives an empty array.
        if (type == 7) {
            for (AppWidgetProviderInfo info : AppWidgetManager.getInstance(context).getInstalledProviders()) {
                items.add(info.provider.getPackageName());
                items.add(info.provider.getClassName());
                items.add(info.loadLabel(pm));
            }
        } else if (type == 0 || type == 8) {
            Intent intent = type == 0 ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    : new Intent(Intent.ACTION_CREATE_SHORTCUT);
            IconPackManager icons = IconPackManager.getInstance();
            for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
                String pkg = info.activityInfo.packageName;
                String cls = info.activityInfo.name;
                String icon = null;
                // Any failure of the icon pack lookup, even a runtime error, leaves that app
                // without a custom icon and does not stop the rest of the list.
                try {
                    if (icons != null) icon = icons.getIconResource(pkg + "/" + cls);
                } catch (Throwable t) {
                    icon = null;
                }
                items.add(pkg);
                items.add(cls);
                items.add(String.valueOf(info.loadLabel(pm)));
                // An empty string, not null, marks a missing icon-pack icon, which keeps every
                // record exactly four entries long.
                items.add(icon != null ? icon : "");
            }
        }
        return items.toArray(new String[items.size()]);
    }
}
