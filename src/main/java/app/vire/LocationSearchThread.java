/*
 * Runs a location search off the UI thread, then posts a ShowCompletionsRunnable carrying the
 * results and their display names to the main activity's UI thread.
 */
package app.vire;

final class LocationSearchThread extends Thread {
    private String query;
    final ActionPreference preference;

    LocationSearchThread(ActionPreference preference, String search_query) {
        this.preference = preference;
        query = search_query;
    }

    @Override
    public final void run() {
        WeatherManager.WeatherLocation[] locations = preference.weatherManager.searchLocations(query);

        // displayNames[i] comes from locations[i], so a row index in the pick dialog maps straight
        // back to its location.
        String[] displayNames = new String[locations.length];
        int i = 0;
        for (WeatherManager.WeatherLocation location : locations) {
            displayNames[i++] = location.displayName;
        }

        VireActivity.getInstance().runOnUiThread(new ShowCompletionsRunnable(this, displayNames, locations));
    }
}
