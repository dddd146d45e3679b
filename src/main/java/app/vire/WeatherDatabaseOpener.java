/*
 * Creates the weather database helper and opens, then closes, a writable database once, so setup
 * happens at construction.
 */
package app.vire;

import android.content.Context;

public final class WeatherDatabaseOpener {
    private WeatherDbHelper database;
    private boolean ready;

    public WeatherDatabaseOpener(Context context, WidgetManager host) {
        database = null;
        ready = false;
        database = new WeatherDbHelper(context, host);
        database.getWritableDatabase().close();
    }
}
