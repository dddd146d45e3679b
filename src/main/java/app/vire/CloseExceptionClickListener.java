/*
 * Closes the exception screen when its button is clicked: the view is cast to Button, its
 * background is tinted by multiplying with opaque red, and the activity is finished.
 */
package app.vire;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.Button;

import com.gartalin.engine.VireExceptionActivity;

public final class CloseExceptionClickListener implements View.OnClickListener {
    
    private VireExceptionActivity activity;
    
    public CloseExceptionClickListener(VireExceptionActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View view) {
        Button button = (Button) view;
        button.getBackground().setColorFilter(0xFFFF0000, PorterDuff.Mode.MULTIPLY);
        activity.finish();
    }
    
}
