/*
 * OK-button handler for a text-input dialog, sending the request id, the entered text and ok=true
 * as a vire.text_input_dialog_response event.
 */
package app.vire;

import android.content.DialogInterface;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

 final class TextInputOkListener implements DialogInterface.OnClickListener {
    private DialogRequest request;
    private String requestId;
    private EditText input;

     TextInputOkListener(DialogRequest r, String id, EditText text) {
        request = r;
        requestId = id;
        input = text;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        JSONObject result = new JSONObject();
        try {
            result.put("id", requestId);
            // getText returns an Editable; JSONObject stores the object, and toString later writes
            // its text as a JSON string.
            result.put("text", input.getText());
            result.put("ok", true);
        } catch (JSONException e) {
            return;
        }
        // Unlike the cancel listener, this does not cancel the dialog, so closing relies on the
        // dialog's own button handling.
        EventDispatcher.sendEvent("vire.text_input_dialog_response", 42, result.toString());
    }
}
