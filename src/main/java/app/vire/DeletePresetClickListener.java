/*
 * Builds and shows a confirmation dialog when the view is clicked. The message comes from a
 * resource id passed to a getString method found by reflection on a class whose name decodeText
 * rebuilds, then invoked on the owner's context. OK is wired to DeletePresetConfirmListener, which
 * does the deletion work, and Cancel to DeletePresetCancelListener. Any Throwable raised while
 * building the dialog leaves onClick unchecked through rethrow.
 */
package app.vire;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

/**
 * Click handler that shows a confirm dialog for deleting the preset named by the owning
 * PresetPreference.
 */
final class DeletePresetClickListener implements View.OnClickListener {
    private static final byte[] encodedText = {21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29, 52, 7, 14, -7, 27, 4};
    final PresetPreference owner;

    DeletePresetClickListener(PresetPreference activity) {
        owner = activity;
    }

    @Override
    public final void onClick(View view) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(owner.getContext());
            Context context = owner.getContext();
            int id = StringIds.delete_preset;
            CharSequence message;
            try {
                Object[] args = {id};
                // getString is looked up and invoked reflectively
                message = (CharSequence) Class.forName(decodeText(0, 0)).getMethod("getString", int.class).invoke(context, args);
            } catch (Throwable e) {
                // Unwraps the reflective wrapper exception, so the outer handler sees the cause
                // raised inside getString itself.
                throw e.getCause();
            }
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, new DeletePresetConfirmListener(this));
            builder.setNegativeButton(android.R.string.cancel, new DeletePresetCancelListener(this));
            builder.show();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rebuilds a string from the offsets in encodedText
    private static String decodeText(int index, int offset) {
        byte[] source = encodedText;
        int position = 0;
        // The first byte is 97 plus offset, and each later byte is the previous one plus the next
        // table entry minus 8; 23 bytes are produced, using 22 entries starting at index.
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

    /**
     * Throws any Throwable, checked or not, without declaring it: the cast to T is erased, so the
     * original object propagates unchanged. The return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
