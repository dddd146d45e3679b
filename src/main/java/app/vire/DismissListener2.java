package app.vire;

import android.content.DialogInterface;

/**
 * Has no action. The dialog dismisses itself.
 */
final class DismissListener2 implements DialogInterface.OnClickListener {

    private ActionPreference fragment;

    DismissListener2(ActionPreference theFragment) {
        fragment = theFragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

    }
}
