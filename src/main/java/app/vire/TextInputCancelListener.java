/*
 * Cancel-button handler for a text-input dialog: reports the request id, the current text and
 * ok=false as a vire.text_input_dialog_response event, then cancels the dialog.
 */
package app.vire;

import android.content.DialogInterface;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

 final class TextInputCancelListener implements DialogInterface.OnClickListener {
    private DialogRequest request;
    private String requestId;
    private EditText input;

     TextInputCancelListener(DialogRequest r, String id, EditText text) {
        request = r;
        requestId = id;
        input = text;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        JSONObject result = new JSONObject();
        try {
            result.put("id", requestId);
            result.put("text", input.getText());
            result.put("ok", false);
        } catch (JSONException e) {
            // If building the JSON fails, nothing is sent and the dialog is not cancelled here.
            return;
        }
        EventDispatcher.sendEvent("vire.text_input_dialog_response", 42, result.toString());
        dialog.cancel();
    }
}
