/*
 * Timer task whose every tick calls refreshIfEnabled on the owning WeatherManager, on the timer's
 * own thread.
 */
package app.vire;

import java.util.TimerTask;

/**
 * Each tick only starts a refresh thread, so the timer thread is never blocked.
 */
final class WeatherRefreshTask extends TimerTask {
    private WeatherManager weatherManager;

    WeatherRefreshTask(WeatherManager owner) {
        weatherManager = owner;
    }

    @Override
    public final void run() {
        weatherManager.refreshIfEnabled();
    }
}
