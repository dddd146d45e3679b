/*
 * When run, asks the input method manager of the request's host activity to show the soft keyboard
 * for the given text field, with no flags.
 */
package app.vire;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

final class ShowKeyboardRunnable implements Runnable {
    private DialogRequest request;
    private EditText input;

     ShowKeyboardRunnable(DialogRequest request, EditText input) {
        this.request = request;
        this.input = input;
    }

    @Override
    public final void run() {
        InputMethodManager inputMethodManager =
                (InputMethodManager) request.host.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(input, 0);
    }
}
