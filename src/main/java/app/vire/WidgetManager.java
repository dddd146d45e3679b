/*
 * Hosts app widgets on a ScreenLayout, keeping ids, views, packages and refresh marks in
 * collections guarded by widgetsLock. A new widget passes through bindWidget, an optional
 * configure activity reported back through onWidgetResult, and createWidget, whose posted
 * AddWidgetTask builds, registers and lays out the view, then releases addSemaphore.
 * markForRefresh sets marks and needsRefresh, and refresh posts one RefreshWidgetsTask that
 * updates marked, ready widgets. Static cell sizes come from resources via initCellSize, and
 * getWidgetSize turns requested pixels into cells and resize flags. WallpaperUtil holds
 * touch-event state and static wallpaper helpers.
 */
package app.vire;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/** The host for all App Widgets on the desktop. */
public final class WidgetManager {
  /**
   * Shared by every manager: each construction replaces it, and removeWidget, onWidgetResult and
   * AddWidgetTask all use whichever host was made last.
   */
  public static WidgetHost appWidgetHost = null;

  /**
   * Points at the most recently constructed manager. The task classes do not read it; their own
   * instance fields refer to the manager that created them.
   */
  public static WidgetManager instance = null;

  /** The dimensions of a regular-sized widget cell. */
  public static int cellWidth, cellHeight;
  
  /** The layout the widget views are added to. */
  final ScreenLayout container;

  private final int stateNone = 0;
  private final int stateBinding = 1;
  private final int stateLoaded = 2;
  private final int stateDone = 3;

  /** Released when an add task has finished. */
  final Semaphore addSemaphore = new Semaphore(0);

  /** Lock for the touch dispatch task. */
  final Object dispatchLock = new Object();

  /** Widget id used when a bind result arrives without data. */
  int pendingWidgetId = -1;

  /** Hides all widgets. */
  public final HideWidgetsTask hideWidgetsTask = new HideWidgetsTask();

  /** Refreshes all widgets marked for refresh. */
  public final RefreshWidgetsTask refreshWidgetsTask = new RefreshWidgetsTask();

  /** List of widget view. */
  final SparseArray<BaseWidgetView> widgetViews;

  /** The package of a given widget. */
  public final SparseArray<String> widgetPackages;

  /** The internal IDs of all active widget. */
  public final ArrayList<Integer> widgetIds;

  WallpaperUtil wallpaperUtil;

  /** A touch-down held back for 200 ms before it reaches its widget (LauncherReceiver.dispatchTouch). */
  WallpaperUtil pendingTouch;

  /** Widgets marked for refresh and not yet refreshed. */
  final SparseBooleanArray refreshMarks;

  /** Handler used to post scheduled tasks. */
  public final Handler handler;
  
  /**
   * Read only by decodeKey. Its 22 entries are exactly what one decode from index 0 consumes, so a
   * decode from any higher index runs past the end and throws ArrayIndexOutOfBoundsException.
   */
  private static final byte[] encodedBytes = { 21, -2, 22, 5, 2, 3, -46, 61, 20, 
                                               7, 14, -7, 17, 14, -62, 29, 52, 
                                               7, 14, -7, 27, 4 };

  /** 
   *  Returns the widget at the given position if it is ready and marked for refresh,
   *  clearing the mark.
   */
  final BaseWidgetView takeMarkedWidget(final int pos) {
    // The check and the clearing happen under one lock, so a single mark hands its widget to at
    // most one refresh pass.
    synchronized (widgetsLock) {
      BaseWidgetView widget = null;

      // The bound check lets RefreshWidgetsTask loop to a count read earlier; a position past a
      // shrunken list gives null. A negative position is not checked.
      if (pos < widgetIds.size()) {
        final int id = widgetIds.get(pos);
        widget = widgetViews.get(id);
        // A widget that is missing or not ready keeps its mark and yields null, so a later pass
        // can still take it.
        if (widget != null && widget.isReady() && refreshMarks.get(id, false)) {
          refreshMarks.put(id, false);
          return widget;
        }
      }
      return null;
    }
  }

  /** Returns a widget-view by its id, if it is loaded. */
  final BaseWidgetView getWidget(final int id) { synchronized (widgetsLock) { return widgetViews.get(id); } }

  /** Returns the number of created widgets. */
  final int getWidgetCount() { synchronized (widgetsLock) { return widgetIds.size(); } }
  
  /** Whether the widgets need a refresh. */
  public volatile boolean needsRefresh = true;

  /**
   * Set by refresh when it posts a pass and cleared when that pass starts, so refresh does not
   * queue another pass while one is still waiting.
   */
  public volatile boolean refreshing = false;

  /** Lock-object for widget-add-remove operations. */
  public final Object widgetsLock = new Object();

  /** Reloads the cell size from the resources. */
  private static void initCellSize() throws Throwable {
    final VireActivity act = VireActivity.getInstance();
    if (act == null) return;

    final Context ctx = act.getApplicationContext();

    Resources r;
    try {
      // The wrapped cause is rethrown so the invoked method's own exception surfaces instead of
      // the reflection wrapper. With no activity the method returns early, and the previous cell
      // sizes stay in effect.
      r = (Resources) Class.forName(decodeKey(0, 0)).getMethod("getResources").invoke(ctx);
    } catch (Throwable e) {
      throw e.getCause();
    }
    // Width and height use two separate lookups; if the second one fails, its cause is thrown
    // after cellWidth has already been updated, leaving cellHeight at its old value.
    cellWidth = r.getDimensionPixelSize(ApplicationManager.vire_cell_width);

    try {
      r = (Resources) Class.forName(decodeKey(0, 0)).getMethod("getResources").invoke(ctx);
    } catch (Throwable e) {
      throw e.getCause();
    }
    cellHeight = r.getDimensionPixelSize(ApplicationManager.vire_cell_height);
  }
  
  public WidgetManager(final Context context, final ScreenLayout layout) throws Throwable {
    // Handler() binds to the Looper of the constructing thread, so the manager must be built on a
    // thread with a Looper, and every task posted here runs on that thread.
    handler = new Handler();
    appWidgetHost = new WidgetHost(context, 6969);
    
    widgetIds = new ArrayList<Integer>();
    widgetViews = new SparseArray<BaseWidgetView>();
    widgetPackages = new SparseArray<String>();
    refreshMarks = new SparseBooleanArray();
    
    new WeatherDatabaseOpener(context, this);

    container = layout;

    // instance is set before initCellSize, which reads the activity rather than the given context.
    instance = this;
    initCellSize();
  }
  
  /** Removes a widget, optionally releasing its id at the host. */
  public final void removeWidget(final int id, final boolean release) {
    // The view is flagged and released under the lock. Deleting the host id and detaching the view
    // happen outside it, and the detach is posted to the handler.
    synchronized(widgetsLock) {
      // With no view for the id nothing is flagged, yet the host id may still be deleted and the
      // removal task is still posted.
      if(widgetViews.get(id) != null) {
        widgetViews.get(id).setRemoved();
        widgetViews.get(id).release();
      }
    }

    if(release) {
      // release decides whether the id is also given back to the host; getWidgetSize passes false
      // because it re-adds the widget under the same id.
      if(appWidgetHost != null) appWidgetHost.deleteAppWidgetId(id);
    }
    handler.post(new RemoveWidgetTask(this, id));
  }

  /** Gets the minimum size for the given app-widget-provider info. */
  protected static int[] getProviderMinSize(final AppWidgetProviderInfo info) {
    // When there is no provider info, the fallback minimum is 0 × 1.
    final int[] dims = new int[2];
    if (info != null) {
      // minWidth and minHeight are taken as they are and later divided by the pixel cell sizes in
      // toCellCounts.
      dims[0] = info.minWidth;
      dims[1] = info.minHeight;
    } else {
      dims[0] = 0;
      dims[1] = 1;
    }

    return dims;
  }

  /** Returns the size of the widget, in cells. */
  public static int[] toCellCounts(final int[] size) {
    // The smaller cell dimension is used for both axes, rounding up. With cells of 100 × 80, a
    // size of {170, 90} becomes {3, 2}. If a cell dimension is 0, the float division gives
    // infinity, which casts to Integer.MAX_VALUE.
    final int cellSize = Math.min(
        cellWidth,
        cellHeight
        );

    final int[] rv = new int[2];
    // size must hold at least two entries; only the first two are read.
    rv[0] = (int) Math.ceil((float) size[0] / cellSize);
    rv[1] = (int) Math.ceil((float) size[1] / cellSize);

    return rv;
  }

  /** Attempts the configuration of the widget. */
  final void bindWidget(final VireActivity activity, final Intent data) throws Throwable {
    // An intent without the id extra yields -1, and the method then does nothing.
    final int id = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
    if (id != -1) {
      // The manager comes from the current activity's application context, not the activity
      // argument, so VireActivity.getInstance must be non-null here.
      final AppWidgetManager mgr = AppWidgetManager.getInstance(VireActivity.getInstance().getApplicationContext());
      AppWidgetProviderInfo pInfo = null;
      if (mgr != null) pInfo = mgr.getAppWidgetInfo(id);

      // When there is no provider info, the method returns without creating a widget or deleting
      // the id.
      if(pInfo == null) {
        return;
      }

      /* Configuration step. */
      if (pInfo.configure != null) {
        final Intent configIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        configIntent.setComponent(pInfo.configure);
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        activity.startActivityForResult(configIntent, WidgetManager.STATUS_CODE_CONFIG);
        return;
      }

      /* No configuration step needed. */
      onWidgetResult(activity, WidgetManager.STATUS_CODE_CONFIG, Activity.RESULT_OK, data);
    }
  }

  /** Request code of the widget configuration step. */
  public static final int STATUS_CODE_CONFIG = 0x00000001;

  /** Handles activity results for the widget stuff. */
  public final void onWidgetResult(final VireActivity activity, final int requestCode, final int resultCode, final Intent data) throws Throwable {
    // Every non-OK result falls to the else branch, which acts only on cancellations.
    if (resultCode == Activity.RESULT_OK) {
      // Only the low byte of the request code is compared, so 0x101 is handled as
      // STATUS_CODE_CONFIG.
      switch (requestCode & 0xFF) {
      case STATUS_CODE_CONFIG:
        final int id = data.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        // createWidget's boolean result is ignored, so an id whose provider info is missing is
        // dropped without notice.
        if (id != -1) {
          createWidget(id);
        }
        break;

      // The event is sent before binding, whatever the bind outcome; bindWidget may call back into
      // this method with STATUS_CODE_CONFIG.
      case 2:
        // Send notification to lua system
        EventDispatcher.sendEvent("lua.system_widget_added", 0, "");
        bindWidget(activity, data);
        break;

      case 64:
        Intent request = data;
        // A bind result that arrives without data falls back to pendingWidgetId.
        if (data == null) {
          request = new Intent();
          request.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, pendingWidgetId);
        }
        bindWidget(activity, request);
        break;

      // Other request codes with RESULT_OK are ignored.
      default:
        break;
      }
    } else if (((requestCode & 0xFF) == 2
               || (requestCode & 0xFF) == STATUS_CODE_CONFIG
               || (requestCode & 0xFF) == 64)
               && resultCode == Activity.RESULT_CANCELED && data != null) {
      // A cancellation for one of the three handled codes gives its id back to the host; a
      // cancellation without data, or for another code, leaves the id allocated.
      final int id = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
      if (id != -1) { 
        appWidgetHost.deleteAppWidgetId(id);
      }
    }
  }

  /** Returns a widget by its id. */
  public final BaseWidgetView peekWidget(final int id) {
    // Same lookup as getWidget, but visible outside the package.
    synchronized (widgetsLock) { return widgetViews.get(id); }
  }

  /**
   * Builds and installs one widget view on the handler thread. It needs VireActivity.getInstance
   * and the shared host to be set, and its release of addSemaphore is the signal getWidgetSize
   * waits for.
   */
  final class AddWidgetTask implements Runnable {
    /**
     * Refers to the manager that created the task, not the static WidgetManager.instance, which
     * may differ after a second construction.
     */
    private WidgetManager instance = WidgetManager.this;

    private AppWidgetProviderInfo pInfo;
    private int id;

    AddWidgetTask(final int id, final AppWidgetProviderInfo pInfo) {
      this.id = id;
      this.pInfo = pInfo;
    }

    @Override final public void run() {
      final int[] minSize = WidgetManager.getProviderMinSize(pInfo);
      final int[] cellCounts = WidgetManager.toCellCounts(minSize);

      // Pixel size is cells times each axis' own cell size. With cells of 100 × 80 and a minimum
      // of {170, 90}, the counts are {3, 2} and the view is 300 × 160.
      final int width = cellCounts[0] * WidgetManager.cellWidth;
      final int height = cellCounts[1] * WidgetManager.cellHeight;

      final Context ctx = VireActivity.getInstance().getApplicationContext();
      // The cast requires the shared host to create BaseWidgetView instances for every id.
      final BaseWidgetView widget = (BaseWidgetView) WidgetManager.appWidgetHost.createView(ctx, id, pInfo);
      widget.setCellSize(cellCounts);

      widget.renderTexture(width, height, id, pInfo.label);
      // From here the widget is visible to getWidget, takeMarkedWidget and the visibility tasks,
      // before it is attached to the layout.
      instance.addWidget(id, pInfo.provider.getPackageName(), widget);
      widget.setAppWidget();

      final ScreenLayout layout = instance.container;

      final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
      params.addRule(RelativeLayout.CENTER_IN_PARENT);
      // The view is laid out at its pixel size before being added, and the layout keeps its
      // wrapper under the same id.
      params.setMargins(0, 0, 0, 0);
      widget.setLayoutParams(params);
      widget.layout(0, 0, width, height);
      widget.setId(id);
      layout.addView(widget);

      // The placement spans the view's own width and height fields from the origin and is stored
      // in layout.views under the widget id, replacing any earlier placement for that id.
      final WidgetPlacement placement = new WidgetPlacement(layout, widget);
      placement.setBounds(0, 0, widget.width, widget.height);
      placement.apply();
      layout.views.put(id, placement);
      placement.layoutParams = params;

      layout.invalidate();
      final VireActivity act = VireActivity.getInstance();
      // The widget layer is raised first and the overlay after it, so the overlay stays on top.
      act.widgetLayer.bringToFront();
      if (act.overlay != null) act.overlay.bringToFront();

      widget.update();
      // The show step is posted rather than run inline, so it happens after this task and after
      // anything already queued.
      instance.handler.post(new ShowWidgetTask(instance, widget));

      // The permit is released last. If any earlier step throws, no permit is released, and a
      // getWidgetSize waiter gives up after its 200 ms timeout.
      instance.addSemaphore.release();
    }
  }

  /** Decodes a string from the encoded table. */
  private static String decodeKey(int offset, int index) {
    // The decoder builds 23 bytes. The first is offset + 97, and each following byte is the
    // previous one plus data[index] - 8, reading 22 table entries from index on. The result is
    // read with the high-byte String constructor, so every char is the byte's unsigned value.
    final byte[] data = encodedBytes;
    int value = offset + 97;
    int pos = 0;
    final byte[] array = new byte[23];
    if (data == null) {
      index++;
      value = 23 + 0 - 8;
    }

    while (true) {
      array[pos] = (byte) value;
      if (++pos >= 23) {
        return new String(array, 0);
      }
      final byte b = data[index];
      index++;
      value = value + b - 8;
    }
  }

  /** Creates a widget for the particular id. */
  public final boolean createWidget(final int id) throws Throwable {
    if (id != -1) {
      // An id of -2 reports success without creating anything. An id of -1 or an unknown provider
      // reports failure.
      if (id == -2) {
        return true;
      }

      // Requires VireActivity.getInstance to be non-null.
      final Context ctx = VireActivity.getInstance().getApplicationContext();
      final AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
      AppWidgetProviderInfo pInfo = null;
      if (mgr != null) pInfo = mgr.getAppWidgetInfo(id);
      if (pInfo == null) {
        return false;
      }

      // Cell sizes are reloaded before the task is posted, so AddWidgetTask sizes the view from
      // the current resources.
      WidgetManager.initCellSize();

      // true means only that the add was queued; the view exists once the handler has run
      // AddWidgetTask.
      handler.post(new AddWidgetTask(id, pInfo));
      return true;
    }

    return false;
  }

  /** Posts a refresh pass when widgets are marked for one and no pass is pending. */
  public final void refresh() {
    // A pass is posted only while needsRefresh is set; in this class markForRefresh and
    // WidgetVisibilityTask set it, and it starts out true.
    if (needsRefresh && !refreshing) {
      refreshing = true;
      handler.post(refreshWidgetsTask);
    }
  }

  /** Marks a widget for refresh. */
  public final void markForRefresh(final int id) {
    // -1 is ignored, the same value used elsewhere for a missing widget id extra.
    if (id == -1) return;

    synchronized (widgetsLock) {
      // The mark is kept even when the widget is not ready yet, so a later refresh pass can still
      // pick it up. An immediate refresh is requested only for ready widgets.
      refreshMarks.put(id, true);
      final BaseWidgetView widget = widgetViews.get(id);
      if (widget != null && widget.isReady()) {
        needsRefresh = true;

        final VireActivity activity = VireActivity.getInstance();

        // This runs while widgetsLock is held, but refresh only posts; the pass takes the lock
        // itself later, on the handler thread.
        if (activity != null) activity.widgets.refresh();
      }
    }
  }

  /**
   * Computes the size of a widget for the requested pixel size.
   * Returns the cell counts, the pixel size and the resize flags, or null if the widget is unknown.
   */
  public final int[] getWidgetSize(final int id, final int width, final int height, final float aspectRatio) throws Throwable {
    // Cell sizes are reloaded first, so every result below uses the current resources.
    initCellSize();
    // An existing view's provider info is preferred; otherwise it is looked up by id, which needs
    // an activity instance.
    final BaseWidgetView widget = widgetViews.get(id);
    AppWidgetProviderInfo pInfo = null;
    if (widget != null) {
      pInfo = widget.getAppWidgetInfo();
    } else {
      final AppWidgetManager mgr = AppWidgetManager.getInstance(VireActivity.getInstance().getApplicationContext());
      if (mgr != null) pInfo = mgr.getAppWidgetInfo(id);
    }
    if (pInfo == null) return null;

    // Layout of the result: cells across, cells down, pixel width, pixel height, and resize flags.
    // Bit 1 means horizontally resizable and bit 2 vertically, so 3 means both.
    final int[] rv = new int[5];

    /* Widgets that can't be resized keep their minimum size. */
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 && pInfo.resizeMode == AppWidgetProviderInfo.RESIZE_NONE) {
      // Example with cells of 100 × 80 and a minimum of 250 × 110: the counts use the 80 pixel
      // cell, giving {4, 2}, so size becomes 400 × 160.
      final int[] cells = toCellCounts(getProviderMinSize(pInfo));
      final int[] size = { cells[0] * cellWidth, cells[1] * cellHeight };
      rv[0] = cells[0];
      rv[1] = cells[1];
      rv[4] = 0;

      final Point screen = new Point();
      ColorPicker.ColorPickerCallback.getScreenSize(VireActivity.getInstance().getApplicationContext(), screen);
      // Each axis snaps to the screen on its own when it is within one cell of it; with cellWidth
      // 100 and a 480 pixel wide screen, a width of 400 snaps to 480.
      if (size[0] + (cellWidth - 1) >= screen.x) size[0] = screen.x;
      if (size[1] + (cellHeight - 1) >= screen.y) size[1] = screen.y;

      if (widget != null) {
        final int[] current = { widget.width, widget.height };
        // The view is recreated only when its current pixel size differs from the computed one;
        // otherwise the size is returned at once.
        if (current[0] != size[0] || current[1] != size[1]) {
          /* Recreates the widget with the new size and waits briefly for it. */
          removeWidget(id, false);
          final AddWidgetTask task = new AddWidgetTask(id, pInfo);
          // Stale permits are dropped before posting, so an earlier add cannot end this wait at
          // once. The wait lasts at most 200 ms and its outcome is ignored, so the size is
          // returned whether or not the new view exists yet.
          addSemaphore.drainPermits();
          handler.post(task);
          try {
            addSemaphore.tryAcquire(200L, TimeUnit.MILLISECONDS);
          } catch (InterruptedException e) {}
        }
      }
      rv[2] = size[0];
      rv[3] = size[1];
      return rv;
    }

    // For resizable widgets the requested pixels are first rounded up to whole cells on each axis.
    rv[0] = width;
    rv[1] = height;
    final int[] cells = new int[2];
    // The cell count is the pixel size divided by the cell size, rounded up. With cellWidth 80, a
    // width of 150 gives (150 + 79) / 80 = 2 cells, and exactly 160 gives 2 cells.
    cells[0] = (rv[0] + cellWidth - 1) / cellWidth;
    cells[1] = (rv[1] + cellHeight - 1) / cellHeight;
    rv[0] = cells[0];
    rv[1] = cells[1];
    // size holds the rounded pixel size, so a width of 150 with cellWidth 80 becomes 160.
    final int[] size = { cells[0] * cellWidth, cells[1] * cellHeight };

    int[] minSize;
    // Before API 14 the resize minimums are not consulted, and the provider minimum is the floor.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      minSize = getProviderMinSize(pInfo);
      if (pInfo != null) {
        // The resize minimum can only lower the provider minimum. For example, minWidth 250 with
        // minResizeWidth 110 and horizontal resizing allowed gives a floor of 110.
        if ((pInfo.resizeMode & AppWidgetProviderInfo.RESIZE_HORIZONTAL) == AppWidgetProviderInfo.RESIZE_HORIZONTAL && pInfo.minResizeWidth < minSize[0]) {
          minSize[0] = pInfo.minResizeWidth;
        }
        if ((pInfo.resizeMode & AppWidgetProviderInfo.RESIZE_VERTICAL) == AppWidgetProviderInfo.RESIZE_VERTICAL && pInfo.minResizeHeight < minSize[1]) {
          minSize[1] = pInfo.minResizeHeight;
        }
      } else {
        minSize[0] = Integer.MAX_VALUE;
        minSize[1] = Integer.MAX_VALUE;
      }
    } else {
      minSize = getProviderMinSize(pInfo);
    }

    rv[4] = AppWidgetProviderInfo.RESIZE_BOTH;
    // minCells rounds the floors using the smaller cell dimension, as toCellCounts always does.
    final int[] minCells = toCellCounts(minSize);
    // A size below the floor takes the floor's exact pixels, not a whole number of cells. With 80
    // × 80 cells, a requested width of 60 rounds to 80; a floor of 110 then sets width 110 and a
    // count of ceil(110 / 80) = 2.
    if (size[0] < minSize[0]) {
      rv[0] = minCells[0];
      size[0] = minSize[0];
    }
    if (size[1] < minSize[1]) {
      rv[1] = minCells[1];
      size[1] = minSize[1];
    }

    // An axis that cannot be resized is pinned to the provider's minimum cells and loses its flag
    // bit. Before API 12 both axes are pinned and no flags are set.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
      // Example: a provider that resizes only vertically keeps its requested row count but is
      // pinned to minCells[0] columns, and rv[4] ends with only RESIZE_VERTICAL.
      if ((pInfo.resizeMode & AppWidgetProviderInfo.RESIZE_HORIZONTAL) == 0) {
        rv[0] = minCells[0];
        rv[4] &= ~AppWidgetProviderInfo.RESIZE_HORIZONTAL;
      }
      if ((pInfo.resizeMode & AppWidgetProviderInfo.RESIZE_VERTICAL) == 0) {
        rv[1] = minCells[1];
        rv[4] &= ~AppWidgetProviderInfo.RESIZE_VERTICAL;
      }
    } else {
      rv[0] = minCells[0];
      rv[1] = minCells[1];
      rv[4] = 0;
    }

    final Point screen = new Point();
    ColorPicker.ColorPickerCallback.getScreenSize(VireActivity.getInstance().getApplicationContext(), screen);
    // A width within one cell of the screen width snaps to the full screen width. The height is
    // then the width times aspectRatio.
    if (size[0] + (cellWidth - 1) >= screen.x) {
      size[0] = screen.x;
      // This height replaces any minimum applied above. With a 1080 pixel wide screen and
      // aspectRatio 0.5, the result is 1080 × 540.
      size[1] = (int) (size[0] * aspectRatio);
    }
    rv[2] = size[0];
    rv[3] = size[1];
    return rv;
  }

  /** Shows the given widgets and hides the others. */
  final class WidgetVisibilityTask implements Runnable {
    private WidgetManager instance = WidgetManager.this;

    private int[] visibleIds;

    /**
     * The array is kept by reference, so changing it before the task runs changes which widgets
     * are shown.
     */
    WidgetVisibilityTask(int[] visibleIds) {
      this.visibleIds = visibleIds;
    }

    @Override final public void run() {
      // widgetsLock is held for the whole pass; getWidget takes the same lock again, which Java's
      // reentrant monitors allow.
      synchronized (instance.widgetsLock) {
        BaseWidgetView view = null;
        final int size = instance.widgetIds.size();
        for (int i = 0; i < size; i++) {
          try {
            final int id = instance.widgetIds.get(i);
            boolean active = false;

            for (int s = 0; s < visibleIds.length; s++) {
              if (visibleIds[s] == id) {
                active = true;
                break;
              }
            }

            if (!active && (view = instance.getWidget(id)) != null) {
              view.setWidgetVisibility(false);
            }
            if (view != null) {
              view.setWidgetVisibility(false);
            }
          } catch (IndexOutOfBoundsException e) {}
        }

        // Ids in visibleIds that have no loaded view are skipped.
        if (visibleIds != null) {
          for (int i = 0; i < visibleIds.length; i++) {
            final BaseWidgetView shown = instance.getWidget(visibleIds[i]);
            if (shown != null) shown.setWidgetVisibility(true);
          }
        }

        // The refresh flag is set after visibility changes, so the next refresh pass updates the
        // widgets now shown.
        instance.needsRefresh = true;
      }
    }
  }

  /** Adds a new widget-view pair. */
  void addWidget(final int id, final String pkg, final BaseWidgetView widget) {
    // Adding an id that is already present replaces its view and package but appends a second
    // entry to widgetIds.
    synchronized (widgetsLock) {
      // All three collections are updated under one lock, so an id in widgetIds always has a view
      // and a package.
      widgetViews.put(id, widget);
      widgetPackages.put(id, pkg);
      widgetIds.add(id);
    }
  }

  /** Performs a widget touch event. */
  final class TouchDispatchTask implements Runnable {
    private WidgetManager instance = WidgetManager.this;

    private BaseWidgetView widget;
    private WallpaperUtil touch;
    private boolean cancelled;

    TouchDispatchTask(final BaseWidgetView widget, final WallpaperUtil touch, final boolean cancelled) {
      this.touch = touch;
      this.widget = widget;
      this.cancelled = cancelled;
    }

    @Override final public void run() {
      synchronized (instance.dispatchLock) {
        // A cancelled touch is not dispatched, but its event is still marked done and recycled.
        // touchRecycled ensures recycle runs at most once for the shared event.
        if (!cancelled) {
          // Several tasks can share one WallpaperUtil, and the first to run decides: later runs
          // find touchDone set and neither dispatch nor recycle.
          if (!touch.touchDone) {
            if (widget.dispatchTouchEvent(touch.event)) widget.invalidate();
          }
        }

        touch.touchDone = true;
        if (!touch.touchRecycled) {
          touch.event.recycle();
          touch.touchRecycled = true;
        }
      }
    }
  }

  /** Touch event state and wallpaper helpers. */
  public static final class WallpaperUtil {
    private WidgetManager instance;

    /**
     * TouchDispatchTask reads and writes both flags while holding dispatchLock.
     */
    boolean touchRecycled, touchDone;
    MotionEvent event;

    /**
     * The no-argument form leaves event null; touch tasks need the two-argument constructor
     * because they recycle event.
     */
    public WallpaperUtil() {}

    public static String getEffectName(final String filename) {
      String rv = WallpaperUtil.effectParallax;
      // Only the first character after the first "__" counts. "sky__loop" gives "picture_loop",
      // and any other character gives "parallax". A name that ends in "__" throws
      // StringIndexOutOfBoundsException at charAt.
      if (filename.contains(WallpaperUtil.keySeparator)) {
        final String line = filename.substring(filename.indexOf(WallpaperUtil.keySeparator) + WallpaperUtil.keySeparator.length());
        final char suffix = line.charAt(0);
        if (suffix == 'l') rv = "picture_loop";
      }

      return rv;
    }

    WallpaperUtil(final WidgetManager instance, final MotionEvent event) {
      this.instance = instance;

      touchRecycled = false;
      touchDone = false;
      this.event = event;
    }

    static boolean wallpaperConfigured = true;
    /**
     * Used only by the picture-loop branch of scaleWallpaper, which treats the source as this many
     * screens wide.
     */
    private static float parallaxFactor = 2.0f;
    private static String keySeparator = "__";
    static String effectParallax = "parallax";
    /**
     * When set, each syncWallpaperConfig call clears the stored flag and reports configured;
     * nothing in this class sets it back to false.
     */
    public static boolean resetWallpaper = false;

    static float offsetX = 0.0f;
    static float offsetY = 0.0f;

    /** Wallpaper scaling method. */
    public static Bitmap scaleWallpaper(Context context, Bitmap paper, final WallpaperManager wpManager, boolean isPictureLoop, final boolean shouldCache) {
      // Every throwable, checked or not, leaves through sneakyThrow unwrapped; the inner catch
      // rethrows the reflection cause first.
      try {
        final int origWidth = paper.getWidth();
        final int origHeight = paper.getHeight();

        float origAspectRatio;
        Resources resource;
        try {
          // The ratio is height over width, the same form as aspectRatio below, so a portrait
          // source gives a value above 1.
          origAspectRatio = (float) origHeight / origWidth;
          resource = (Resources) Class.forName(decodeKey(0, 0)).getMethod("getResources").invoke(context);
        } catch (Throwable e) {
          throw e.getCause();
        }

        final DisplayMetrics metrics = resource.getDisplayMetrics();
        final int dWidth = metrics.widthPixels;
        final int dHeight = metrics.heightPixels;

        if (isPictureLoop) {
          // The source is treated as parallaxFactor screens wide. For a 1080 × 1920 image on a
          // 1080 × 1920 display, widthFactor is 1080 / 960 = 1.125. The crop height is then 960 ×
          // 1920 / 1080 = 1706, centred 107 pixels from the top, and the crop is scaled to 1215 ×
          // 1920.
          final float widthFactor = origWidth / (origHeight / parallaxFactor);
          final int sHeight = (int) (origWidth / widthFactor * ((float) dHeight / dWidth));

          // The crop must fit inside the source: if sHeight exceeds origHeight, createBitmap
          // throws IllegalArgumentException, which leaves through sneakyThrow.
          Bitmap result = Bitmap.createBitmap(paper, 0, (origHeight - sHeight) / 2, origWidth, sHeight);
          // Without caching, a crop no taller than the display is returned unscaled; in the 1080 ×
          // 1920 example the 1706 pixel crop comes back at 1080 × 1706.
          if (result != null && (sHeight > dHeight || shouldCache)) {
            result = Bitmap.createScaledBitmap(result, (int) (dWidth * widthFactor), dHeight, true);
          }

          /* Pads the bitmap to the desired minimum wallpaper size. */
          if (shouldCache && result != null) {
            // If any of the caught errors occurs, padding is abandoned and result stays the
            // unpadded bitmap.
            try {
              final int wpWidth = wpManager.getDesiredMinimumWidth();
              final int wpHeight = wpManager.getDesiredMinimumHeight();

              final int iWidth = result.getWidth();
              final int iHeight = result.getHeight();

              // The bitmap is centred in the desired minimum size. A negative offset on an axis
              // means the source is larger there, so it is cropped from iLeft or iTop instead of
              // padded. iOff is the index of the first copied pixel in the row-major source array.
              if (wpWidth > iWidth || wpHeight > iHeight) {
                int left = (wpWidth - iWidth) / 2;
                // Example: a desired 2160 × 1920 and a 1215 × 1920 bitmap give left 472 and top 0,
                // so the image is copied whole into the middle of a new ARGB_8888 bitmap.
                int top = (wpHeight - iHeight) / 2;
                int iLeft = 0;
                int iTop = 0;
                int copyWidth = iWidth;
                int copyHeight = iHeight;

                /* Crops the wider source. */
                if (left < 0) {
                  iLeft = -left;
                  left = 0;
                  copyWidth = wpWidth;
                }
                /* Crops the higher source. */
                if (top < 0) {
                  iTop = -top;
                  top = 0;
                  copyHeight = wpHeight;
                }

                final int iOff = iTop * iWidth + iLeft;
                final int[] iPix = new int[iWidth * iHeight];

                result.getPixels(iPix, 0, iWidth, 0, 0, iWidth, iHeight);

                final Bitmap padded = Bitmap.createBitmap(wpWidth, wpHeight, Bitmap.Config.ARGB_8888);
                padded.setPixels(iPix, iOff, iWidth, left, top, copyWidth, copyHeight);
                // The unpadded bitmap is recycled only after its pixels are copied and must not be
                // used after this point.
                result.recycle();
                result = padded;
              }
            }
            catch (OutOfMemoryError err) {}
            catch (IllegalStateException err) {}
            catch (IllegalArgumentException err) {}
            catch (ArrayIndexOutOfBoundsException err) {}
          }

          return result;
        }

        int sHeight;
        int sWidth;
        // With no WallpaperManager the target is the source's own size, so equal ratios lead to
        // scaling only when caching, and that scaling keeps the size.
        if (wpManager != null) {
          sHeight = wpManager.getDesiredMinimumHeight();
          sWidth = wpManager.getDesiredMinimumWidth();
        } else {
          sHeight = paper.getHeight();
          sWidth = paper.getWidth();
        }
        // A non-positive desired size falls back to the display height and twice the display
        // width. A 1080 × 1920 display gives 2160 × 1920.
        if (sHeight <= 0 || sWidth <= 0) {
          if (sHeight <= 0) sHeight = dHeight;
          if (sWidth <= 0) sWidth = dWidth << 1;
        }

        final float aspectRatio = (float) sHeight / sWidth;
        // The aspect ratios are compared as exact floats. Scaling happens only when caching is
        // requested or the target is smaller than the source.
        if (aspectRatio == origAspectRatio && (shouldCache || sHeight < origHeight)) {
          paper = Bitmap.createScaledBitmap(paper, sWidth, sHeight, true);
        } else if (aspectRatio != origAspectRatio) {
          int sw;
          int sh;
          // When the target is proportionally taller, the full source height is kept and the width
          // is narrowed. Otherwise the full width is kept and the height is cut. In both cases the
          // crop is centred.
          if (aspectRatio > origAspectRatio) {
            sw = (int) (origHeight / aspectRatio);
            sh = origHeight;
          } else {
            // Example: a 2160 × 1920 target (ratio about 0.889) and a 1080 × 1920 source (about
            // 1.778) land here: sw stays 1080 and sh is about 960, cropped from y 480.
            sw = origWidth;
            sh = (int) (origWidth * aspectRatio);
          }

          paper = Bitmap.createBitmap(paper, (origWidth - sw) / 2, (origHeight - sh) / 2, sw, sh);
          // Continuing the example, without caching the target height 1920 is not below 960, so
          // the roughly 1080 × 960 crop is returned unscaled.
          if (paper != null && (shouldCache || sHeight < sh)) {
            paper = Bitmap.createScaledBitmap(paper, sWidth, sHeight, true);
          }
        }

        return paper;
      }
      catch (Throwable e) { throw sneakyThrow(e); }
    }

    public static boolean syncWallpaperConfig() {
      try {
        final WallpaperInfo liveWallpaper = VireActivity.getWallpaperManager().getWallpaperInfo();
        SharedPreferences prefs = null;
        // Preferences are read only when an activity exists; without one, enabled stays false, so
        // the result depends only on whether a live wallpaper is set.
        final VireActivity act = VireActivity.getInstance();
        if (act != null) {
          final Context ctx = VireActivity.getInstance().getApplicationContext();
          prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        }

        boolean enabled = false;
        String savedComponent = null;

        // A pending reset reports the wallpaper as configured without reading the stored flag.
        if (prefs != null) {
          if (WallpaperUtil.resetWallpaper) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) ed.putBoolean("__os_specific__wallpaper_config_enabled", false);
            ed.commit();
            WallpaperUtil.wallpaperConfigured = true;
            return true;
          } else {
            enabled =
                prefs.getBoolean("__os_specific__wallpaper_config_enabled", false);
            savedComponent = prefs.getString("android_current_wallpaper", "");
          }
        }

        // The stored flag holds only while the current live wallpaper's flattened component
        // matches the saved one. getWallpaperInfo returns null for a non-live wallpaper, which
        // clears the saved name and reports not configured.
        if (liveWallpaper != null) {
          final String currentComponent = liveWallpaper.getComponent().flattenToString();
          // enabled is false whenever prefs is null, so savedComponent is dereferenced only after
          // it has been read from preferences.
          if (enabled && savedComponent.contentEquals(currentComponent)) {
            WallpaperUtil.wallpaperConfigured = false;
            return false;
          } else {
            // A mismatch, or a flag that was never set, clears the stored flag, so it must be set
            // again for the wallpaper now in use.
            if (prefs != null) {
              final SharedPreferences.Editor ed = prefs.edit();
              if (ed != null) ed.putBoolean("__os_specific__wallpaper_config_enabled", false);
              ed.commit();
            }
            WallpaperUtil.wallpaperConfigured = true;
            return true;
          }
        } else {
          if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            ed.putString("android_current_wallpaper", "");
            ed.commit();
          }

          WallpaperUtil.wallpaperConfigured = false;
          return false;
        }
      }
      catch (NullPointerException e) {
        // Any NullPointerException thrown above is caught and reported as not configured.
        WallpaperUtil.wallpaperConfigured = false;
        return false;
      }
    }

    public static void saveCurrentWallpaper() {
      try {
        final WallpaperInfo liveWallpaper = VireActivity.getWallpaperManager().getWallpaperInfo();
        String component = "";
        // An empty string is stored when there is no live wallpaper. syncWallpaperConfig compares
        // against this value.
        if (liveWallpaper != null) component = liveWallpaper.getComponent().flattenToString();

        // Without an activity instance this throws NullPointerException, which is swallowed, so
        // nothing is stored.
        final Context ctx = VireActivity.getInstance().getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        final SharedPreferences.Editor ed = prefs.edit();
        ed.putString("android_current_wallpaper", component);
        ed.commit();
      }
      catch (NullPointerException e) {}
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
      // The cast to T is erased at runtime, so the original throwable, checked or not, is thrown
      // unwrapped; the RuntimeException return type only lets callers write throw sneakyThrow(e).
      throw (T) thrown;
    }
  }

  /** Sets a new cell size for the given widget. */
  final class CellSizeTask implements Runnable {
    private WidgetManager instance = WidgetManager.this;

    private int id, cellsX, cellsY, x, y;

    CellSizeTask(final int id, final int cellsX, final int cellsY, final int x, final int y) {
      this.id = id;
      this.cellsX = cellsX;
      this.cellsY = cellsY;
      this.x = x;
      this.y = y;
    }

    @Override final public void run() {
      // An id with no loaded view ends the task with no effect.
      final BaseWidgetView widget = instance.widgetViews.get(id);
      if (widget == null) return;

      widget.setCellSize(new int[] { cellsX, cellsY });

      final int[] padding = BaseWidgetView.getPadding();
      // Locked widgets keep x and y as given. Unlocked ones are shifted by padding[0] + padding[2]
      // horizontally and padding[1] + padding[3] vertically.
      if (!widget.isLocked()) {
        // The shift changes the task's own fields, so running the same task twice shifts twice.
        // Example: padding {8, 4, 8, 4} moves an unlocked widget from (10, 20) to (26, 28).
        x += padding[0] + padding[2];
        y += padding[1] + padding[3];
      }

      widget.moveTo(x, y);
    }
  }

  /** Touches a widget with an event. */
  final class TouchEventTask implements Runnable {
    private WidgetManager instance = WidgetManager.this;

    private MotionEvent event;
    private BaseWidgetView widget;

    TouchEventTask(final BaseWidgetView view, final MotionEvent event) {
      this.event = event;
      widget = view;
    }

    @Override final public void run() {
      // The event is recycled here, so the caller must not use it after posting this task.
      if (widget.dispatchTouchEvent(event)) widget.invalidate();
      event.recycle();
    }
  }  

  /** Hides all widgets. */
  final class HideWidgetsTask implements Runnable {
    private WidgetManager instance = WidgetManager.this;

    @Override final public void run() {
      // This runs without widgetsLock. The caught IndexOutOfBoundsException covers ids removed
      // while the loop runs.
      final int n = instance.widgetIds.size();
      for (int i = 0; i < n; i++) {
        BaseWidgetView widget = null;
        try {
          widget = instance.getWidget(instance.widgetIds.get(i));
          // Only views still present are hidden; ids whose view is gone are skipped.
          if (widget != null) widget.setWidgetVisibility(false);
        } catch (IndexOutOfBoundsException e) {}
      }
    }
  }

  /** Refreshes all widgets marked for refresh. */
  final class RefreshWidgetsTask implements Runnable {
    private WidgetManager instance = WidgetManager.this;

    @Override final public void run() {
      // Both flags are cleared before the loop, so a mark set during the pass raises needsRefresh
      // again. The count is read once. takeMarkedWidget bounds-checks each position, so a list
      // that shrinks meanwhile gives null rather than an exception.
      instance.needsRefresh = false;
      instance.refreshing = false;
      final int size = instance.getWidgetCount();
      for (int i = 0; i < size; i++) {
        final BaseWidgetView widget = instance.takeMarkedWidget(i);
        if (widget != null) widget.update();
      }
    }
  }
}
