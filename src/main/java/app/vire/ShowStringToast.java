/*
 * Builds the message from the running launcher's resources, and shows nothing when no launcher is
 * running. For string M and text "work", the toast reads "M work". A null or empty text shows M
 * alone. duration goes to Toast unchanged, so it is LENGTH_SHORT or LENGTH_LONG.
 */
package app.vire;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows the string messageId followed by text (when not empty) as a toast on the launcher.
 */
final class ShowStringToast implements Runnable {

    private ProfileManager manager;
    private String text;
    private int messageId;
    private int duration;

    ShowStringToast(ProfileManager manager, String text, int messageId, int duration) {
        this.manager = manager;
        this.text = text;
        this.messageId = messageId;
        this.duration = duration;
    }

    @Override
    public final void run() {
        Context context = VireActivity.getInstance();
        if (context == null) return;
        String message = context.getString(messageId);
        if (text != null && text.length() > 0)
            message = message + " " + text;
        Toast.makeText(context, message, duration).show();
    }
}
