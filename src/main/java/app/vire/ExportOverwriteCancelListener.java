/*
 * Built for a ProfilePreference; onClick ignores both the dialog and which button was pressed, so
 * every click on it behaves the same.
 */
package app.vire;

import android.content.DialogInterface;

/**
 * Click handler that does nothing, so the dialog's own default handling applies.
 */
final class ExportOverwriteCancelListener implements DialogInterface.OnClickListener {

private ProfilePreference dialogOwner;

	ExportOverwriteCancelListener(ProfilePreference dialogOwner) {
		this.dialogOwner = dialogOwner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}

}
