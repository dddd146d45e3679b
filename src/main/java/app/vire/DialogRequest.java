/*
 * Turns a JSON request into a text-input dialog and shows it when run. The request holds the JSON
 * string until run() parses it; the dialog is built against the host's activity. Both buttons get
 * listeners that carry this request, the request id and the input field. Keyboard display is
 * scheduled separately on the field.
 */
package app.vire;

import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

final class DialogRequest implements Runnable {
    final TextInputDialogHandler host;
private String json;

    DialogRequest(TextInputDialogHandler host, String json) {
        this.host = host;
        this.json = json;
    }

    @Override
    public final void run() {
        String id;
        String title;
        String text;
        String ok;
        String cancel;
        try {
            JSONObject json = new JSONObject(this.json);
            // "id" is the only required key: if it is absent or the JSON is malformed, the
            // exception ends run() and no dialog appears. The other keys fall back to the defaults
            // shown.
            id = json.getString("id");
            title = json.optString("title", "");
            text = json.optString("default_text", "");
            ok = json.optString("pos_label", "OK");
            cancel = json.optString("neg_label", "Cancel");
        } catch (JSONException e) {
            return;
        }
        AlertDialog.Builder b = new AlertDialog.Builder(host.activity);
        b.setTitle(title);
        EditText input = new EditText(host.activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(text, TextView.BufferType.EDITABLE);
        // Selecting the default text lets the first keystroke replace it.
        input.selectAll();
        b.setView(input);
        b.setPositiveButton(ok, new TextInputOkListener(this, id, input));
        b.setNegativeButton(cancel, new TextInputCancelListener(this, id, input));
        // Posted 200 ms later on the field itself, so it runs after show() has attached the
        // dialog.
        input.postDelayed(new ShowKeyboardRunnable(this, input), 200);
        b.show();
    }
}
