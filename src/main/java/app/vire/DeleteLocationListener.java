package app.vire;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

/**
 * Asks for confirmation before deleting a stored weather location. The message shows
 * preference.locationName, while ConfirmDeleteListener removes entries matching
 * preference.locationKey.
 */
final class DeleteLocationListener implements View.OnClickListener {

    private static final byte[] encodedData = {21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29, 52, 7,
            14, -7, 27, 4};

    final ActionPreference preference;

    DeleteLocationListener(ActionPreference preference) {
        this.preference = preference;
    }

    @Override
    public final void onClick(View view) {
        AlertDialog.Builder confirmAlert = new AlertDialog.Builder(preference.getContext());
        Context context = preference.getContext();
        // The string lookup goes reflectively through an encoded class name
        String prompt;
        try {
            prompt = (String) Class.forName(decodeString(0, 0)).getMethod("getString", int.class)
                    .invoke(context, StringIds.delete_location);
        } catch (Throwable e) {
            // The cause of the reflective failure is thrown so the original error stays visible.
            throw rethrow(e.getCause());
        }
        confirmAlert.setMessage(prompt + " " + preference.locationName + "?");
        confirmAlert.setPositiveButton(android.R.string.ok, new ConfirmDeleteListener(this));
        confirmAlert.setNegativeButton(android.R.string.cancel, new CancelDeleteListener(this));
        confirmAlert.show();
    }

    // Rebuilds a 23-character string from a start value and successive byte offsets
    private static String decodeString(int base, int index) {
        byte[] data = encodedData;
        byte[] result = new byte[23];
        int value = base + 97;
        if (data == null) {
            index++;
            value = 15;
        }
        int pos = 0;
        while (true) {
            result[pos] = (byte) value;
            if (++pos >= 23) {
                return new String(result, 0);
            }
            value = value + data[index] - 8;
            index++;
        }
    }

    // Throws any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
