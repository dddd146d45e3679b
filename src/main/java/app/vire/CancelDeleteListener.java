/*
 * Handles the cancel button of the delete-location dialog; its click handler does nothing, so the
 * dialog simply closes.
 */
package app.vire;

import android.content.DialogInterface;

final class CancelDeleteListener implements DialogInterface.OnClickListener {

    private DeleteLocationListener deleteListener;

    CancelDeleteListener(DeleteLocationListener listener) {
        deleteListener = listener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

    }
}
