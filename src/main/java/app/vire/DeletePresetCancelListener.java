/*
 * Negative-button handler for the delete-preset dialog; its click takes no action, so closing is
 * left to the dialog's own button handling.
 */
package app.vire;

import android.content.DialogInterface;

final class DeletePresetCancelListener implements DialogInterface.OnClickListener {
    private DeletePresetClickListener parent;

     DeletePresetCancelListener(DeletePresetClickListener owner) {
        parent = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
