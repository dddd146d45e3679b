/*
 * Android calls onReceive for each broadcast this receiver was registered for, and every one,
 * whatever its action or extras, makes DateTimeReporter send the current date and time.
 */
package app.vire;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Sends core.date on every clock tick, time-zone or time change.
 */
final class DateTimeReceiver extends BroadcastReceiver {
    private final DateTimeReporter reporter;

    DateTimeReceiver(DateTimeReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        DateTimeReporter.sendDateTime(context);
    }
}
