package app.vire;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gartalin.engine.VireExceptionActivity;

public final class ThreadTracesClickListener implements View.OnClickListener {
    
    private VireExceptionActivity activity;
    private String header;
    private String directory;
    
    public ThreadTracesClickListener(VireExceptionActivity activity, String title, String folder) {
        this.activity = activity;
        this.header = title;
        this.directory = folder;
    }
    
    @Override
    public void onClick(View view) {
        TextView text = (TextView) activity.findViewById(ApplicationsListener.stackTrace);
        int titleLength = header.length();
        // The header and "/" are put in front of the trace text before handing it to copyFile.
        String content = header + "/" + text.getText().toString();
        String separator = directory + "thread_traces_#vire#temporary.txt";
        // copyFile returns how many trailing characters of content go on the button. It must be
        // between 0 and the trace length, or the substrings below throw.
        int index = VireExceptionActivity.copyFile(separator, content);
        Button button = (Button) view;
        button.setText(content.substring(content.length() - index, content.length()));
        // Example: header "abc", trace "XYZ12", index 2 gives content "abc/XYZ12"; the button
        // shows "12" and the text becomes "XYZ".
        text.setText(content.substring(titleLength + 1, content.length() - index));
        button.getBackground().setColorFilter(0xFF00FF00, PorterDuff.Mode.MULTIPLY);
    }
    
}
