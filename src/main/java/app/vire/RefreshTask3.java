package app.vire;

import java.util.TimerTask;

/**
 * Each tick only starts a refresh thread, so the timer thread is never blocked.
 */
final class RefreshTask3 extends TimerTask {
    private WeatherManager local;

    RefreshTask3(WeatherManager owner) {
        local = owner;
    }

    @Override
    public final void run() {
        local.refreshIfEnabled();
    }
}
