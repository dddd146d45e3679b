package app.vire;

import android.content.Context;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * The widget layer inside TouchLayout: forwards all touch events to {@link TouchInputHandler}
 * and keeps a {@code views} map of {@link WidgetPlacement} entries.
 */
public final class ScreenLayout extends RelativeLayout {
    private final String tag;
    private int counter;
    public final SparseArray<WidgetPlacement> views;

    /** Always returns 0. */
    static int counterValue() {
        return 0;
    }

    /**
     * Create the ScreenLayout with an empty views map.
     */
    public ScreenLayout(Context ctx) {
        super(ctx);
        tag = "VireScreenLayout";
        counter = 0;
        views = new SparseArray<WidgetPlacement>();
    }

    /**
     * Forward the touch event to TouchInputHandler and return true so the
     * event is consumed here.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        // Returning true for every event, including ACTION_DOWN, keeps the rest of each gesture
        // coming to this layout.
        TouchInputHandler.postTouchEvent(motionEvent);
        return true;
    }
}
