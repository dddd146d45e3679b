package app.vire;

import android.content.DialogInterface;

/**
 * Has no action. The dialog dismisses itself.
 */
final class SearchCancelListener implements DialogInterface.OnClickListener {

    private ActionPreference fragment;

    SearchCancelListener(ActionPreference theFragment) {
        fragment = theFragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

    }
}
