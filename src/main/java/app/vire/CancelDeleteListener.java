package app.vire;

import android.content.DialogInterface;

/**
 * Cancel leaves the stored locations as they are. The dialog closes on its own.
 */
final class CancelDeleteListener implements DialogInterface.OnClickListener {

    private DeleteLocationListener local2;

    CancelDeleteListener(DeleteLocationListener listener2) {
        local2 = listener2;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

    }
}
