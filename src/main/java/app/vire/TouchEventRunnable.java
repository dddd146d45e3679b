package app.vire;

import android.view.MotionEvent;

final class TouchEventRunnable implements Runnable {
    private MotionEvent event;

    TouchEventRunnable(MotionEvent e) {
        event = e;
    }

    @Override
    public final void run() {
        // Hands the posted copy to handleTouch on the main thread.
        TouchInputHandler.handleTouch(event);
    }
}
