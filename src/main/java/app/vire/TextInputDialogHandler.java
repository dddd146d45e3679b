/*
 * Listens for vire.text_input_dialog events, registering itself on the event bus as soon as it is
 * constructed, and hands each payload to a DialogRequest run on the activity's UI thread.
 */
package app.vire;

public final class TextInputDialogHandler implements MessageListener {
    private final String tag = "VireTextInputDialog";
    final VireActivity activity;

    public TextInputDialogHandler(VireActivity activity, EventBus eventBus) {
        this.activity = activity;

        eventBus.addListener("vire.text_input_dialog", this);
    }

    @Override
    public final void onRegistered(String str) {
    }

    @Override
    public final void onUnregistered(String str) {
    }

    @Override
    public final void onEvent(EventMessage message) {
        String content = new String(message.data);
        activity.runOnUiThread(new DialogRequest(this, content));
    }
}
