/*
 * Handles confirming the search dialog by reading the text field and starting a location search
 * for that text.
 */
package app.vire;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * The query is trimmed before searching. An empty query is still searched.
 */
final class SearchConfirmListener implements DialogInterface.OnClickListener {

    private ActionPreference preference;
    private EditText input;

    SearchConfirmListener(ActionPreference preference, EditText editText) {
        this.preference = preference;
        input = editText;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Read at click time, so any edits made before confirming are included.
        String query = input.getText().toString().trim();

        ActionPreference.searchLocation(preference, query);
    }
}
