/*
 * Dialog button handler bound to a PresetPreference; clicking it takes no action beyond the
 * dialog's own dismissal.
 */
package app.vire;

import android.content.DialogInterface;

 final class IgnoreClickListener implements DialogInterface.OnClickListener {
    private PresetPreference owner;

     IgnoreClickListener(PresetPreference activity) {
        this.owner = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
