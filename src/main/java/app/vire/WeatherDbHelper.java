/*
 * SQLite helper for a version-1 database holding a single locations table keyed by a text column.
 */
package app.vire;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The weather database (weather.db), opened once by WeatherDatabaseOpener when the widget host is
 * built. It creates a locations table (key, name) that nothing reads or writes; the saved weather
 * locations are kept in the WEATHER_LOCATIONS preference.
 */
final class WeatherDbHelper extends SQLiteOpenHelper {

    WeatherDbHelper(Context context, WidgetManager host) {
        super(context, "weather.db", null, 1);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // key is the primary key, so inserting a second row with the same key fails unless a
        // conflict policy says otherwise.
        db.execSQL("CREATE TABLE locations (key TEXT PRIMARY KEY, name TEXT NOT NULL)");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade discards every stored row, because the table is dropped and then rebuilt
        // empty by onCreate.
        db.execSQL("DROP TABLE IF EXISTS locations");
        onCreate(db);
    }
}
