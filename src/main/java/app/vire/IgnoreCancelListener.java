/*
 * Dialog button listener whose click handler does nothing, so pressing the button only dismisses
 * the dialog.
 */
package app.vire;

import android.content.DialogInterface;

final class IgnoreCancelListener implements DialogInterface.OnClickListener {

	private ProfilePreference dialogOwner;
	
	IgnoreCancelListener(ProfilePreference dialogOwner) {
		this.dialogOwner = dialogOwner;
	}
	
	@Override
	public final void onClick(DialogInterface arg0, int arg1) {
	}
}
