package app.vire;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

final class ShowKeyboardRunnable implements Runnable {
    private DialogRequest dialog;
    private EditText input;

     ShowKeyboardRunnable(DialogRequest d, EditText text) {
        dialog = d;
        input = text;
    }

    @Override
    public final void run() {
        // Flags 0 make this an explicit request to show the soft keyboard for the input field.
        InputMethodManager inputMethodManager =
                (InputMethodManager) dialog.host.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(input, 0);
    }
}
