/*
 * Gives a dialog button a listener that takes no action, so a click just closes the dialog and
 * changes nothing.
 */
package app.vire;

import android.content.DialogInterface;

/**
 * Has no action. The dialog dismisses itself.
 */
final class SearchCancelListener implements DialogInterface.OnClickListener {

    private ActionPreference preference;

    SearchCancelListener(ActionPreference preference) {
        this.preference = preference;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

    }
}
