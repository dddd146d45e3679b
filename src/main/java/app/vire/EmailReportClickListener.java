/*
 * Sends the two temporary log files by mail. A send-multiple intent is addressed to the text of
 * the email view and given a fixed subject and body. It gets both files from the given directory
 * as file URIs and is opened through a chooser.
 */
package app.vire;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.gartalin.engine.VireExceptionActivity;

import java.io.File;
import java.util.ArrayList;

public final class EmailReportClickListener implements View.OnClickListener {
    
    private VireExceptionActivity activity;
    /**
     * Joined to the file names with no separator, so it must end with one.
     */
    private String directory;
    
    public EmailReportClickListener(VireExceptionActivity activity, String folder) {
        this.activity = activity;
        this.directory = folder;
    }
    
    @Override
    public void onClick(View view) {
        TextView textView = (TextView) activity.findViewById(ApplicationsListener.email);
        Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // EXTRA_EMAIL takes an array, so the one typed address is wrapped in a one-element array.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{textView.getText().toString()});
        intent.putExtra(Intent.EXTRA_SUBJECT, "VireException");
        intent.putExtra(Intent.EXTRA_TEXT, "log files attached");
        ArrayList<Uri> uriList = new ArrayList<Uri>();
        // The temporary log files the exception screen writes; its onDestroy deletes both.
        String[] textFiles = {directory+"logcat_#vire#temporary.txt", directory+"thread_traces_#vire#temporary.txt"};
        for(int index = 0; index < textFiles.length; index++) {
            File file = new File(textFiles[index]);
            Uri uri = Uri.fromFile(file);
            uriList.add(uri);
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
        // The chooser offers apps that accept this MIME type.
        intent.setType("text/xml");
        activity.startActivity(Intent.createChooser(intent, "Send mail..."));
    }
    
}
