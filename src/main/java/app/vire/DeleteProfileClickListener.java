/*
 * Shows a confirmation dialog for deleting a profile when the view is clicked. The message is a
 * resource string, fetched through a reflective getString call on the owner's context, followed by
 * a space, the profile name and a question mark. OK is wired to ProfileDeleteListener and Cancel
 * to ProfileDeleteCancelListener; any Throwable from building the dialog is rethrown unchecked.
 */
package app.vire;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

/**
 * Shows a confirm dialog naming the profile held by the owning ProfilePreference.
 */
final class DeleteProfileClickListener implements View.OnClickListener {
    private static final byte[] encodedText = {21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29, 52, 7, 14, -7, 27, 4};
    final ProfilePreference owner;

    DeleteProfileClickListener(ProfilePreference owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(owner.getContext());
            StringBuilder sb = new StringBuilder();
            Context context = owner.getContext();
            int id = StringIds.delete_profile;
            String text;
            try {
                Object[] args = {id};
                // getString is looked up and invoked reflectively
                text = (String) Class.forName(decodeText(0, 0)).getMethod("getString", int.class).invoke(context, args);
            } catch (Throwable e) {
                // Unwraps the reflective wrapper exception so the cause raised by getString
                // reaches the outer handler.
                throw e.getCause();
            }
            // Example: resource text "Delete" and profile name "Work" give the message "Delete
            // Work?".
            builder.setMessage(sb.append(text).append(" ").append(owner.profileName).append("?").toString());
            builder.setPositiveButton(android.R.string.ok, new ProfileDeleteListener(this));
            builder.setNegativeButton(android.R.string.cancel, new ProfileDeleteCancelListener(this));
            builder.show();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rebuilds a string from the offsets in encodedText
    private static String decodeText(int offset, int index) {
        byte[] source = encodedText;
        int position = 0;
        // Parameters are (offset, index), the reverse of the preset listener's order; the call
        // passes zeros and the table is identical, so both produce the same 23 bytes.
        int value = offset + 97;
        byte[] result = new byte[23];
        if (source == null) {
            index++;
            value = 23 + 0 - 8;
        }
        while (true) {
            result[position] = (byte) value;
            if (++position >= 23) {
                return new String(result, 0);
            }
            byte delta = source[index];
            index++;
            value = value + delta - 8;
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original Throwable propagates unchanged without a throws
        // clause on onClick.
        throw (T) thrown;
    }
}
