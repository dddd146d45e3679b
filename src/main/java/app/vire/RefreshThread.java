package app.vire;

/**
 * Runs one weather refresh (WeatherManager.loadWeather) off the calling thread.
 */
final class RefreshThread extends Thread {
    private WeatherManager local;

    RefreshThread(WeatherManager owner) {
        local = owner;
    }

    @Override
    public final void run() {
        local.loadWeather();
    }
}
