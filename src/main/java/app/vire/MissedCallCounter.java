/*
 * Counts the call-log rows that are missed calls still flagged new, through the running launcher's
 * content resolver; with no launcher or no cursor the count is 0.
 */
package app.vire;

import android.database.Cursor;
import android.provider.CallLog;

/**
 * Counts the missed calls the user has not seen yet.
 */
public final class MissedCallCounter {

    /** The number of missed, new calls in the call log. */
    public int 鷭() {
        VireActivity activity = VireActivity.getInstance();
        if (activity == null) return 0;
        // The selection asks for TYPE equal to MISSED_TYPE and NEW equal to 1; the projection is
        // null, but only the row count is read.
        Cursor cursor = activity.getContentResolver().query(CallLog.Calls.CONTENT_URI, null,
                CallLog.Calls.TYPE + " = ? AND " + CallLog.Calls.NEW + " = ?",
                new String[] {String.valueOf(CallLog.Calls.MISSED_TYPE), "1"}, null);
        if (cursor == null) return 0;
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }
}
