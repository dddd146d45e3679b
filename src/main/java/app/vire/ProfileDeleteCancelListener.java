/*
 * Handles the negative button of the profile deletion dialog and does nothing, so the profile list
 * and its saved state are left as they were.
 */
package app.vire;

import android.content.DialogInterface;

/**
 * Cancel keeps the profile; the dialog closes on its own.
 */
final class ProfileDeleteCancelListener implements DialogInterface.OnClickListener {

    private DeleteProfileClickListener parent;

    ProfileDeleteCancelListener(DeleteProfileClickListener owner) {
        parent = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
