/*
 * Builds its layout in code, then reads the start folder and the extension filter from the
 * launching intent. The current folder is kept in directory. Every move, from the up row or a
 * folder row, replaces it and calls refreshFilesList, which refills the files list that
 * FileListAdapter shows. Picking a file hands its path back as the activity's result and finishes.
 */
package app.vire;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Lets the user pick a file. Starts in the folder of the "file_path" extra, lists its folders and
 * the files ending in one of the "accepted_file_extensions" (all files without that extra), hidden
 * ones left out. A folder opens it, the ".." row above the list goes up; a file ends the activity with RESULT_OK
 * and its absolute path in "file_path".
 */
public class FileChooserActivity extends ListActivity implements View.OnClickListener {

    public static final String EXTRA_FILE_PATH = "file_path";
    public static final String EXTRA_ACCEPTED_FILE_EXTENSIONS = "accepted_file_extensions";

    private File directory;
    private ArrayList<String> extensions;
    /**
     * Owned by this activity and shared with the adapter, so refreshFilesList changes it in place
     * and then notifies the adapter.
     */
    private final ArrayList<File> files = new ArrayList<File>();
    private FileListAdapter adapter;
    private View upRow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the ".." row above the list goes up; the empty view shows in place of an empty list
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // Inflated with content as parent to get its layout params, but not attached; it is added
        // explicitly above the list.
        upRow = getLayoutInflater().inflate(ShortcutsListener.file_picker_list_item, content, false);
        ((ImageView) upRow.findViewById(ApplicationsListener.file_picker_image)).setImageResource(DrawableIds.external_storage);
        ((TextView) upRow.findViewById(ApplicationsListener.file_picker_text)).setText("..");
        upRow.setOnClickListener(this);
        content.addView(upRow);
        ListView list = new ListView(this);
        // ListActivity finds its list by android.R.id.list and its empty view by
        // android.R.id.empty after setContentView.
        list.setId(android.R.id.list);
        // Zero height with weight 1 gives the list all the height left between the up row and the
        // empty view.
        content.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        View emptyView = getLayoutInflater().inflate(ShortcutsListener.file_picker_empty_view, content, false);
        emptyView.setId(android.R.id.empty);
        content.addView(emptyView);
        setContentView(content);

        String path = getIntent().getStringExtra(EXTRA_FILE_PATH);
        // No extra means the root folder. A path that is missing or names a file also falls back
        // to the root, so directory is always a folder here.
        directory = new File(path != null ? path : "/").getAbsoluteFile();
        if (!directory.isDirectory())
            directory = new File("/");
        // Null when the extra is absent, which isAccepted treats as accepting every file.
        extensions = getIntent().getStringArrayListExtra(EXTRA_ACCEPTED_FILE_EXTENSIONS);
        adapter = new FileListAdapter(this, files);
        setListAdapter(adapter);
        refreshFilesList();
    }

    // lists the current folder: folders first, then files, each by name
    private void refreshFilesList() {
        files.clear();
        setTitle(directory.getAbsolutePath());
        // Only the root has no parent, so the up row is hidden there.
        upRow.setVisibility(directory.getParentFile() != null ? View.VISIBLE : View.GONE);
        // listFiles returns null for a folder that cannot be read, which leaves the list empty.
        File[] listed = directory.listFiles();
        ArrayList<File> folders = new ArrayList<File>();
        ArrayList<File> accepted = new ArrayList<File>();
        if (listed != null) {
            for (File f : listed) {
                if (f.isHidden()) continue;
                if (f.isDirectory()) folders.add(f);
                else if (isAccepted(f.getName())) accepted.add(f);
            }
        }
        Comparator<File> byName = new Comparator<File>() {
            public int compare(File a, File b) {
                // Ignores case, so Beta.txt sorts after alpha.txt.
                return a.getName().compareToIgnoreCase(b.getName());
            }
        };
        Collections.sort(folders, byName);
        Collections.sort(accepted, byName);
        files.addAll(folders);
        files.addAll(accepted);
        adapter.notifyDataSetChanged();
    }

    private boolean isAccepted(String name) {
        if (extensions == null || extensions.isEmpty()) return true;
        // Matching is a case-insensitive suffix test. With the extension .png, Photo.PNG is
        // lowered to photo.png and accepted, while map.txt is not. A non-null but empty list
        // accepts everything.
        String lower = name.toLowerCase(Locale.US);
        for (String ext : extensions) {
            if (lower.endsWith(ext.toLowerCase(Locale.US))) return true;
        }
        return false;
    }

    /** The ".." row: up to the parent folder. */
    @Override
    public void onClick(View view) {
        // At the root the click does nothing.
        if (directory.getParentFile() != null) {
            directory = directory.getParentFile();
            refreshFilesList();
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The up row is a separate view, not a list header, so position maps straight into files.
        File file = (File) l.getItemAtPosition(position);
        if (file.isDirectory()) {
            directory = file;
            refreshFilesList();
        } else {
            Intent result = new Intent();
            result.putExtra(EXTRA_FILE_PATH, file.getAbsolutePath());
            // Only a file sets a result; backing out leaves the activity's default cancelled
            // result.
            setResult(RESULT_OK, result);
            finish();
        }
    }

    private static final class FileListAdapter extends ArrayAdapter<File> {

        FileListAdapter(Context context, List<File> objects) {
            // The layout and text view ids satisfy ArrayAdapter's constructor, but getView below
            // builds every row itself without calling super.
            super(context, ShortcutsListener.file_picker_list_item, ApplicationsListener.file_picker_text, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and each one gets its name and its folder or file icon set
            // afresh.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(ShortcutsListener.file_picker_list_item, parent, false);
            File file = getItem(position);
            ImageView image = (ImageView) row.findViewById(ApplicationsListener.file_picker_image);
            TextView text = (TextView) row.findViewById(ApplicationsListener.file_picker_text);
            text.setText(file.getName());
            if (file.isDirectory())
                image.setImageResource(DrawableIds.folder);
            else
                image.setImageResource(DrawableIds.file);
            return row;
        }
    }
}
