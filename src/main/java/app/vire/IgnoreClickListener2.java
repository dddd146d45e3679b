package app.vire;

import android.content.DialogInterface;

/**
 * Click handler that does nothing, so the dialog's own default handling applies.
 */
final class IgnoreClickListener2 implements DialogInterface.OnClickListener {

private DialogOwnerHost dialogOwner;

	IgnoreClickListener2(DialogOwnerHost dialogOwner) {
		this.dialogOwner = dialogOwner;
	}

	@Override
	public final void onClick(DialogInterface dialoInterface, int buttonId) {
	}

}
