package app.vire;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

// Consumes every touch event and forwards it to the engine's input handler

final class TouchLayout extends RelativeLayout {
    
    private VireActivity engine;
    
    TouchLayout(VireActivity engine, Context context) {
        // The engine reference is stored but never read here; all input goes through
        // TouchInputHandler.
        super(context);
        this.engine = engine;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        TouchInputHandler.postTouchEvent(event);
        // Returning true for every event keeps the rest of the gesture in this view and stops it
        // reaching the parent.
        return(true);
    }
    
}
