/*
 * Each instance calls loadWeather once. The work runs off the caller's thread only when the thread
 * is started; calling run directly blocks the caller.
 */
package app.vire;

/**
 * Runs one weather refresh (WeatherManager.loadWeather) off the calling thread.
 */
final class RefreshThread extends Thread {
    private WeatherManager weatherManager;

    RefreshThread(WeatherManager owner) {
        weatherManager = owner;
    }

    @Override
    public final void run() {
        weatherManager.loadWeather();
    }
}
