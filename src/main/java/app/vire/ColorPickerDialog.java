/*
 * Shows the color picker over the activity and, on dismiss, sends the chosen color back as a JSON
 * event. The color comes from the picker's selectedColor, and the id from the callback that
 * received the request.
 */
package app.vire;

import org.json.JSONException;
import org.json.JSONObject;

final class ColorPickerDialog extends BaseDialog
{
    private ShowColorPickerTask task;

    ColorPickerDialog(ShowColorPickerTask colorPickerTask,
                      VireActivity appVireActivity, int color)
    {
        // The dialog starts at opaque black; ShowColorPickerTask sets the requested color on
        // pickerView after construction.
        super(appVireActivity, 0xFF000000);
        task = colorPickerTask;
    }

    @Override
    public final void dismiss()
    {
        // send result to Vire
        JSONObject jObject = new JSONObject();
        try {
            // Reports selectedColor as 0..1 channels, with >>> keeping alpha unsigned. Example:
            // 0x80FF0000 gives a ≈ 0.502, r = 1.0, g = 0, b = 0.
            double a = (task.picker.selectedColor >>> 24) / 255.0;
            double r = (task.picker.selectedColor >> 16 & 0xff) / 255.0;
            double g = (task.picker.selectedColor >> 8 & 0xff) / 255.0;
            double b = (task.picker.selectedColor & 0xff) / 255.0;
            jObject.put("a", a);
            jObject.put("r", r);
            jObject.put("g", g);
            jObject.put("b", b);
            // The id lets the receiver match this reply to its request.
            jObject.put("id", task.owner.pickerId);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // The event is sent even if building the JSON failed, and then it carries only the fields
        // put before the failure.
        EventDispatcher.sendEvent("vire.color_picker_dialog_response",
                42,
                jObject.toString());
        // The parent dismiss runs only after the event has been sent.
        super.dismiss();
    }
}
