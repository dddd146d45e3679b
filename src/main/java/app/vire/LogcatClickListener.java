package app.vire;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gartalin.engine.VireExceptionActivity;

public final class LogcatClickListener implements View.OnClickListener {
    
    private VireExceptionActivity activity;
    private String storageRoot;
    private String directory;
    
    public LogcatClickListener(VireExceptionActivity activity, String storageRoot, String folder) {
        this.activity = activity;
        this.storageRoot = storageRoot;
        this.directory = folder;
    }
    
    @Override
    public void onClick(View view) {
        TextView text = (TextView) activity.findViewById(ApplicationsListener.stackTrace);
        int rootLength = storageRoot.length();
        // The storage root and "/" are put in front of the typed destination path for copyFile.
        String destPath = storageRoot + "/" + text.getText().toString();
        String sourcePath = directory + "logcat_#vire#temporary.txt";
        // copyFile returns how many trailing characters of destPath go on the button: the file
        // name after the last '/'.
        int nameLength = VireExceptionActivity.copyFile(sourcePath, destPath);
        Button button = (Button) view;
        button.setText(destPath.substring(destPath.length() - nameLength, destPath.length()));
        // Example: storage root "/sd", typed path "logs/a.txt" gives destPath "/sd/logs/a.txt";
        // the button shows "a.txt" and the field becomes "logs/".
        text.setText(destPath.substring(rootLength + 1, destPath.length() - nameLength));
        // Multiplying by opaque green tints the button to mark that the file was written.
        button.getBackground().setColorFilter(0xFF00FF00, PorterDuff.Mode.MULTIPLY);
    }
    
}
