/*
 * Uses the applier's context, or the running launcher when no applier is given; with neither, no
 * toast is shown. PresetApplier calls run directly, so the toast is created on the thread doing
 * the applying.
 */
package app.vire;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows the string messageId as a short toast.
 */
final class ShowPresetToast implements Runnable {

    private PresetApplier applier;
    private int messageId;

    ShowPresetToast(PresetApplier applier, int messageId) {
        this.applier = applier;
        this.messageId = messageId;
    }

    @Override
    public final void run() {
        Context context = applier != null ? applier.context : VireActivity.getInstance();
        if (context == null) return;
        Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
    }
}
