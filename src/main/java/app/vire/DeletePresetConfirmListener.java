/*
 * Handles the OK button of the delete-preset dialog: shows a toast on the UI thread, sends the
 * preset name as JSON in a vire.delete_preferences_preset event, then finishes the owner's
 * activity.
 */
package app.vire;

import android.content.DialogInterface;

import org.json.JSONObject;

 final class DeletePresetConfirmListener implements DialogInterface.OnClickListener {
    private DeletePresetClickListener parent;

     DeletePresetConfirmListener(DeletePresetClickListener owner) {
        parent = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PresetApplier applier = PresetApplier.instance;
        String presetName = this.parent.owner.presetName;
        int id = StringIds.deleting_preset;
        // A NullPointerException here, such as from a null activity instance, skips only the
        // toast; the event is still sent.
        try {
            VireActivity.getInstance().runOnUiThread(new ShowPresetToast(applier, id));
        } catch (NullPointerException e) {
        }
        JSONObject payload = new JSONObject();
        try {
            payload.put("name", presetName);
        } catch (Exception e2) {
        }
        EventDispatcher.sendEvent("vire.delete_preferences_preset", 42, payload.toString());
        this.parent.owner.activity.finish();
    }
}
