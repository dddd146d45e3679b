/*
 * Runs when the user confirms a profile deletion. The name is checked against PROFILE_CURRENT,
 * PROFILE_NAMES is rewritten as a JSON array without it, and its .lua state file is removed before
 * the settings activity finishes.
 */
package app.vire;

import android.content.DialogInterface;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;

/**
 * Confirms the deletion of the profile named by the owning ProfilePreference: the current profile is
 * refused; any other is taken off the profile list, its saved state is deleted and the screen closes.
 */
final class ProfileDeleteListener implements DialogInterface.OnClickListener {

    private DeleteProfileClickListener parent;

    ProfileDeleteListener(DeleteProfileClickListener owner) {
        parent = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ProfileManager manager = ProfileManager.getInstance();
        String name = parent.owner.profileName;
        // With no ProfileManager, nothing happens and the dialog simply closes.
        if (manager == null) return;
        if (name.equals(manager.preferences.getString("PROFILE_CURRENT", ""))) {
            new ShowStringToast(manager, "", StringIds.cannot_delete_profile, Toast.LENGTH_SHORT).run();
            return;
        }
        new ShowStringToast(manager, name, StringIds.deleting_profile, Toast.LENGTH_SHORT).run();
        JSONArray names = manager.getProfileNames();
        // Every entry equal to the name is dropped, duplicates included. A missing list is stored
        // back as an empty array.
        JSONArray kept = new JSONArray();
        if (names != null) {
            for (int i = 0; i < names.length(); i++) {
                if (!name.equals(names.opt(i)))
                    kept.put(names.opt(i));
            }
        }
        manager.preferences.edit().putString("PROFILE_NAMES", kept.toString()).commit();
        // The saved state lives in app_saved_state, a sibling of the files directory; a name that
        // would lead out of that folder deletes nothing.
        File stateDir = new File(parent.owner.getContext().getFilesDir().getPath() + "/../app_saved_state");
        File state = new File(stateDir, name + ".lua");
        try {
            // Canonical paths resolve .. segments. For a name such as ../x, the file's canonical
            // parent is the folder above app_saved_state, so the comparison fails.
            if (state.getCanonicalFile().getParentFile().equals(stateDir.getCanonicalFile()))
                state.delete();
        } catch (IOException e) {
            e.getMessage();
        }
        // The screen closes only after an actual deletion. The refusal above returns first and
        // leaves it open.
        parent.owner.activity.finish();
    }
}
