/*
 * Shows location search results as a titled list dialog on the UI thread. Tapping a row hands its
 * index to LocationPickListener, which reads this object's locations and threadOwner.
 */
package app.vire;

import android.app.AlertDialog;
import android.content.Context;

final class ShowCompletionsRunnable implements Runnable {

    private static final byte[] encodedData = {21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29, 52, 7,
            14, -7, 27, 4};

    /**
     * Gives LocationPickListener access to the preference, its weather manager and the settings
     * screen.
     */
    final LocationSearchThread threadOwner;
    final WeatherManager.WeatherLocation[] locations;
    private String[] names;

    /**
     * displayNames and matchedLocations must share length and order, since one row index selects
     * from both.
     */
    ShowCompletionsRunnable(LocationSearchThread owner, String[] displayNames, WeatherManager.WeatherLocation[] matchedLocations) {
        threadOwner = owner;
        names = displayNames;
        locations = matchedLocations;
    }

    @Override
    public final void run() {
        AlertDialog.Builder alert7 = new AlertDialog.Builder(threadOwner.preference.getContext());
        Context context = threadOwner.preference.getContext();
        // The string lookup goes reflectively through an encoded class name
        CharSequence title;
        try {
            title = (CharSequence) Class.forName(decodeString(0, 0)).getMethod("getString", int.class)
                    .invoke(context, StringIds.new_location_completions);
        } catch (Throwable e) {
            throw rethrow(e.getCause());
        }
        alert7.setTitle(title);

        // With an empty names array the dialog shows only its title, with no rows to pick.
        alert7.setItems(names, new LocationPickListener(this));

        alert7.show();
    }

    // Rebuilds a 23-character string from a start value and successive byte offsets
    private static String decodeString(int index, int base) {
        // Parameters are (index, base) here, the reverse of the other copies, but the call passes
        // (0, 0), so the result is the same. Starts at base + 97 and adds data[index] - 8 for each
        // of the 22 following bytes.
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
