/*
 * Forwards touch input to the engine through VireJNI.eventTouchInput, one pointer at a time.
 * postTouchEvent copies each event and posts it for handleTouch, which keeps only index-0 actions,
 * folds pointer-down and pointer-up into down and up, and holds back moves for a pointer already
 * marked as moving, keeping only the latest held move per pointer. Two static maps keyed by
 * pointer id carry this state between calls. A down also sends a tap to a configured wallpaper,
 * and each action that reaches the end refreshes the widget host before the engine call.
 */
package app.vire;

import android.app.WallpaperManager;
import android.os.IBinder;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;

import com.gartalin.engine.VireJNI;

public class TouchInputHandler {

    /**
     * Pointer id to a flag set true once a move is handled for it; an entry lives from down until
     * up, cancel or outside.
     */
    private static volatile SparseBooleanArray pressedPointers = new SparseBooleanArray();

    /**
     * Pointer id to the latest move held back while that pointer is flagged; each replaced or
     * dropped event is recycled.
     */
    private static volatile SparseArray<MotionEvent> pendingEvents = new SparseArray<>();

    /**
     * Clears every flag to false but keeps the keys, so hasPressed still reports true until the
     * pointers are removed.
     */
    public static synchronized void resetPressed() {
        int i = 0;
        SparseBooleanArray pointers = pressedPointers;
        int size = pointers.size();
        while (i < size) {
            int keyAt = pointers.keyAt(i);
            pointers.put(keyAt, false);
            i++;
        }
    }

    public static synchronized boolean postTouchEvent(MotionEvent event) {
        // A copy is posted because the caller keeps ownership of event. The copy is recycled here if
        // posting fails.
        MotionEvent copy = MotionEvent.obtain(event);
        if (!VireActivity.post(new TouchEventRunnable(copy))) {
            copy.recycle();
        }
        // Reports the event as consumed even when posting failed.
        return true;
    }

    public static void handleTouch(MotionEvent event) {
        int rawAction = event.getAction();
        int count = event.getPointerCount();
        int rawIndex = event.getActionIndex();
        int pointerId = event.getPointerId(rawIndex);
        long eventTime = event.getEventTime();

        // Example: with two pointers down, a pointer-up at index 1 returns here and nothing is
        // sent for it.
        if (count > 1 && rawIndex != 0) {
            return;
        }

        // An out-of-range action index sends a cancel with zeroed coordinates and no event.
        if (rawIndex >= count) {
            VireJNI.eventTouchInput(MotionEvent.ACTION_CANCEL, pointerId, 0.0f, 0.0f, eventTime, count, null);
            return;
        }

        float x = event.getX(rawIndex);
        float y = event.getY(rawIndex);
        int maskedAction = rawAction & MotionEvent.ACTION_MASK;
        if ((maskedAction == MotionEvent.ACTION_POINTER_DOWN) || (maskedAction == MotionEvent.ACTION_POINTER_UP)) {
            // ACTION_POINTER_DOWN (5) and ACTION_POINTER_UP (6) minus 5 become ACTION_DOWN (0) and
            // ACTION_UP (1).
            maskedAction -= 5;
        }

        MotionEvent pending;
        if (maskedAction == MotionEvent.ACTION_MOVE) {
            // A move for an unflagged pointer drops any other held event and falls through, so it
            // is sent and flags the pointer; later moves are held instead of sent.
            boolean pressed = pressedPointers.get(pointerId);
            if (!pressed) {
                pending = pendingEvents.get(pointerId);
                // MotionEvent compares by identity here, so the held event replayed from the up
                // case is not recycled while it is being handled.
                if (pending != null && !pending.equals(event)) {
                    pendingEvents.delete(pointerId);
                    pending.recycle();
                }
            } else {
                pending = pendingEvents.get(pointerId);
                if (pending != null) {
                    pending.recycle();
                }
                // The event object is stored, not copied; from postTouchEvent it is the posted
                // copy, recycled when replaced or dropped.
                pendingEvents.put(pointerId, event);
                return;
            }
        }

        VireActivity activity;
        WallpaperManager wallpaperManager;
        EngineSurfaceView engineView;

        switch (maskedAction) {
            case MotionEvent.ACTION_DOWN:
                // Down registers the pointer unflagged, so its first move is sent rather than
                // held.
                pressedPointers.put(pointerId, false);

                if (WidgetManager.WallpaperUtil.wallpaperConfigured) {
                    wallpaperManager = VireActivity.getWallpaperManager();

                    VireActivity activity2 = VireActivity.getInstance();
                    if (activity2 != null) {
                        engineView = activity2.engineView;
                        if (engineView != null && wallpaperManager != null) {
                            IBinder token = engineView.getWindowToken();
                            int intX = (int) x;
                            int intY = (int) y;
                            // Coordinates are truncated toward zero for the tap, e.g. 120.7
                            // becomes 120.
                            wallpaperManager.sendWallpaperCommand(token,
                                    WallpaperManager.COMMAND_TAP, intX, intY, 0, null);
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                pressedPointers.delete(pointerId);
                pending = pendingEvents.get(pointerId);
                if (pending != null) {
                    // The held move is handled now, after the pointer is removed, so it reaches
                    // the engine before the up instead of being held again.
                    handleTouch(pending);
                    pendingEvents.delete(pointerId);
                    // Removed again because the replayed move flagged the pointer once more.
                    pressedPointers.delete(pointerId);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                pressedPointers.put(pointerId, true);
                break;

            case MotionEvent.ACTION_CANCEL:
                pressedPointers.delete(pointerId);
                pending = pendingEvents.get(pointerId);
                if (pending != null) {
                    pendingEvents.delete(pointerId);
                    pending.recycle();
                }
                break;

            case MotionEvent.ACTION_OUTSIDE:
                pressedPointers.delete(pointerId);
                pending = pendingEvents.get(pointerId);
                if (pending != null) {
                    pendingEvents.delete(pointerId);
                    pending.recycle();
                }
                // The engine receives this cancel and then, at the end, the outside action itself.
                VireJNI.eventTouchInput(MotionEvent.ACTION_CANCEL, pointerId, x, y, eventTime, count, null);
                break;

            default:
                // Other actions, such as hover or scroll, return without refreshing widgets or
                // reaching the engine.
                return;
        }

        activity = VireActivity.getInstance();
        if (activity != null) {
            activity.widgetHost.refresh();
        }
        VireJNI.eventTouchInput(maskedAction, pointerId, x, y, eventTime, count, event);
    }

    public static boolean hasPressed() {
        // True while any pointer has an entry, including ones whose flag is false.
        return pressedPointers.size() != 0;
    }

    public static void recycle(MotionEvent event) {
        if (event != null) {
            event.recycle();
        }
    }

    /**
     * Values 0 through 4 pass through; anything else, including negatives, becomes 3.
     */
    public static int normalizeCode(int code) {
        switch (code) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                return code;

            default:
                return 3;
        }
    }
}
