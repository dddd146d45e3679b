/*
 * Manages named settings profiles in a SharedPreferences store, which keeps the list of names as a
 * JSON array under PROFILE_NAMES and the active name under PROFILE_CURRENT. Messages on the
 * "vire.profile" bus channel lead to applyProfile or exportProfile. Applying commits the new
 * current name, tells the engine through VireJNI and sends a "vire.apply_profile" event. Export
 * gzips and then AES-encrypts a saved-state .lua file into a .vpf file in the external Virelabs
 * folder, and import reverses that before applying the profile. getSettingsJson and
 * restoreSettings move every other setting to and from a JSON list of key/value pairs.
 */
package app.vire;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Environment;
import android.widget.Toast;

import com.gartalin.engine.VireJNI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileManager implements MessageListener {

    private final String profileNamesKey = "PROFILE_NAMES";
    private final String profileCurrentKey = "PROFILE_CURRENT";
    private final String defaultProfileName = "Default profile";
    /**
     * Engine setting keys carry one of these two prefixes. restoreSettings strips them before
     * handing a key to VireActivity.applySetting, and keys containing osSpecificPrefix are not
     * handed on at all.
     */
    private final String engineRestartPrefix = "__engine_config_restart__";
    private final String enginePrefix = "__engine_config__";
    private final String osSpecificPrefix = "__os_specific__";
    // the most recently created manager
    private static ProfileManager instance = null;
    final SharedPreferences preferences;
    /**
     * Used only by the constructor, to register for "vire.profile" messages.
     */
    private final EventBus engineBridge;


    @Override
    public void onRegistered(String messageId) {
    }

    @Override
    public void onUnregistered(String messageId) {
    }

    @Override
    public void onEvent(EventMessage event) throws Throwable {
        // The payload is decoded with the platform default charset and parsed as JSON. Malformed
        // JSON, or a missing name or default_profile field, is ignored, and so is any action other
        // than the two handled here.
        String data = new String(event.data);
        JSONObject json;

        try {
            json = new JSONObject(data);
            String action = json.optString("action");

            if (action.contentEquals("apply_profile")) {
                String profileName = json.getString("name");
                // force is false, so asking for the profile that is already current does nothing.
                applyProfile(profileName, false, false);
            } else if (action.contentEquals("export_profile")) {
                boolean isDefaultProfile = json.getBoolean("default_profile");
                // With default_profile true, the default profile's saved state is exported under
                // the name given in the message. Otherwise the current profile is exported under
                // its own name.
                if (isDefaultProfile) {
                    exportProfile(json.getString("name"), true);
                } else {
                    exportProfile(
                            preferences.getString(profileCurrentKey, ""),
                            false);
                }
            }
        } catch (JSONException e) {
        }
    }

    public ProfileManager(EventBus eb, SharedPreferences profilePreferences) {
        this.engineBridge = eb;
        this.preferences = profilePreferences;
        eb.addListener("vire.profile", this);
        instance = this;
        String lastProfile;
        // On first use this seeds the list with the single default profile and makes it current.
        // commit writes synchronously, so both values are stored before the engine is told the
        // name below.
        if (!profilePreferences.contains(profileNamesKey)) {
            Editor editor = profilePreferences.edit();
            JSONArray names = new JSONArray();
            names.put(defaultProfileName);
            editor.putString(profileNamesKey, names.toString());
            editor.putString(profileCurrentKey, defaultProfileName);
            editor.commit();
            lastProfile = defaultProfileName;
        } else {
            lastProfile = profilePreferences.getString(profileCurrentKey, "");
        }
        // dispatch an event about the name of the profile
        // that is currently active
        VireJNI.eventConfigurationChange("profile_name", lastProfile);
    }


    // gets all profile names as a JSON array
    final JSONArray getProfileNames() {
        JSONArray names;

        try {
            // An absent key yields an empty array, while a stored value that is not a valid JSON
            // array yields null.
            names = new JSONArray(preferences.getString(profileNamesKey, "[]"));
        } catch (Exception e) {
            names = null;
        }
        return names;
    }

    final String getFirstProfileName() {
        String firstName = null;

        try {
            // On an empty list getString(0) throws a JSONException, which is swallowed, so the
            // method returns null.
            firstName = this.getProfileNames().getString(0);
        } catch (JSONException e) {
        }
        return firstName;
    }

    public final boolean containsProfile(String name) {
        JSONArray profileNames = getProfileNames();

        // The comparison is exact and case-sensitive; an entry that getString rejects is skipped.
        for (int i = 0; i < profileNames.length(); i++) {
            try {
                if (profileNames.getString(i).equals(name)) {
                    return true;
                }
            } catch (JSONException e) {

            }
        }

        return false;
    }

    private static final byte[] encodedTable = new byte[]{-6, 24, -18, 26, -71,
            56, 18, 10, -6, 7, -2, -62, 24, 41, 10, -5, 0, 16, -6, 24, -18, 26, -71, 56, 18, 10, -6, 7, -2, -62,
            72, 0, -8, 1, -50, 30, 48, -35, 20, 20, -14, 15, -5, 18, -12, 16, -28, 32, -8, 1, -6, 24, -18, -48, 72,
            -11, 1, 21, 0, -6, 14, 8, -72, 32, 29, 23, -6, 24, -18, -48, 72, -11, 1, 21, 0, -6, 14, 8, -72, 72, 0,
            -8, 1, -50, 22, 46, -2, 11, 6, -6, 14, -9, 8, -26, 20, 20, -14, 15, -5, 18, -12, 16, -28, 32, -8, 1, 8,
            -2, 14, 1, 18, -40, 40, 8, 4, -16, 16, -8, 5, 16, -7, 17,
            0, -3, -2, -51, 56, 15, 2, 9, -12, 12,
            9, -67, 24, 47, 2, 9, -12, 22, -1, -6, 24, -18, 26, -71,
            56, 18, 10, -6, 7, -2, -62, 72, 0, -8, 1, -50, 40, 21, 1, 18, -10,
            18, -38, 29, 23, -35, 32, -8, 1};

    /**
     * Builds a string of len + 41 bytes. The first byte is key + 101, and each following byte adds
     * encodedTable[start++] - 3 to the previous one, so a call reads len + 40 entries starting at
     * start. For example, decodeString(0, 5, -22) yields 19 bytes from entries 0 through 17.
     */
    public static String decodeString(int start, int key, int len) {
        int b = key + 101;
        int a = 0;
        int n = len + 41;
        byte[] out = new byte[n];
        if (encodedTable == null) {
            b = n + start++ - 3;
        }
        while (true) {
            out[a] = (byte) b;
            a++;
            if (a >= n)
                return new String(out, 0);
            b = b + encodedTable[start++] - 3;
        }
    }

    /**
     * Every step goes through reflection on names produced by decodeString, and getCause unwraps
     * exceptions thrown by the invoked code. The key object is built from the seed's bytes and
     * "AES", the IV object from a fixed 16-byte array, and the cipher from the
     * AES/CBC/PKCS5Padding transformation before being initialised with the given mode. Export and
     * import both rely on this method, so the seed, IV and transformation must stay unchanged for
     * existing .vpf files to remain readable.
     */
    private static Cipher createCipher(int opmode) throws Throwable {
        String seed = "YOUR_AES_KEY_16B";
        Object key = null;
        try {
            key = Class.forName(decodeString(141, 5, -10)).getDeclaredConstructor(new Class[]{byte[].class, String.class}).newInstance(seed.getBytes(), "AES");
        } catch (Throwable localThrowable) {
            throw localThrowable.getCause();
        }
        Object iv = null;
        try {
            iv = Class.forName(decodeString(18, 5, -8)).getDeclaredConstructor(new Class[]{byte[].class}).newInstance(new byte[]{8, 3, 2, 2, 1, 2, 4, 3, 8, 14, 10, 11, 2, 15, 14, 15});
        } catch (Throwable localThrowable1) {
            throw localThrowable1.getCause();
        }
        Cipher cipher = null;
        try {
            try {
                cipher = (Cipher) Class.forName(decodeString(0, 5, -22)).getMethod(decodeString(109, 2, -30), new Class[]{String.class}).invoke(null, new Object[]{"AES/CBC/PKCS5Padding"});
            } catch (Throwable localThrowable2) {
                throw localThrowable2.getCause();
            }
            try {
                Class.forName(decodeString(0, 5, -22)).getMethod(decodeString(106, 4, -37), new Class[]{Integer.TYPE, Class.forName(decodeString(50, 5, -24)), Class.forName(decodeString(66, 5, 0))}).invoke(cipher, new Object[]{Integer.valueOf(opmode), key, iv});
            } catch (Throwable localThrowable3) {
                throw localThrowable3.getCause();
            }
        } catch (GeneralSecurityException e) {
        }

        return cipher;
    }

    /**
     * Compresses first and then encrypts, so a .vpf file holds the encryption of the gzip of the
     * source. finish writes the gzip trailer, and closing the gzip stream also closes the cipher
     * stream, which emits the last padded block.
     */
    private static void compressEncrypt(File srcFile, File destFile) throws Throwable {
        Cipher cipher = createCipher(Cipher.ENCRYPT_MODE);
        byte[] ibuf = new byte[1024];
        try (FileInputStream in = new FileInputStream(srcFile);
             CipherOutputStream cout = new CipherOutputStream(new FileOutputStream(destFile), cipher)) {
            GZIPOutputStream out = new GZIPOutputStream(cout);
            int len;
            while ((len = in.read(ibuf)) > 0)
                out.write(ibuf, 0, len);
            out.finish();
            out.close();
        }
    }

    /**
     * Reverses compressEncrypt. Any IOException while reading, such as decrypted data that is not
     * gzip, makes it return false, and destFile may then hold partial output. The streams are
     * closed afterwards in a separate step whose errors are ignored.
     */
    private static boolean decryptDecompress(File srcFile, File destFile)
            throws Throwable {
        Cipher cipher = createCipher(Cipher.DECRYPT_MODE);
        boolean result = true;
        byte[] ibuf = new byte[1024];
        FileOutputStream out = null;
        CipherInputStream cin = null;
        GZIPInputStream in = null;
        try {
            out = new FileOutputStream(destFile);
            cin = new CipherInputStream(new FileInputStream(srcFile), cipher);
            in = new GZIPInputStream(cin);
            int len;
            while ((len = in.read(ibuf)) > 0)
                out.write(ibuf, 0, len);
        } catch (IOException e) {
            result = false;
        }
        try {
            if (in != null)
                in.close();
            if (out != null)
                out.close();
            if (cin != null)
                cin.close();
        } catch (IOException e) {
        }

        return result;
    }

    public final void importProfile(File path, boolean containsName) {
        try {
            String fileName = path.getName();
            // replace removes every ".vpf" in the name, not only a trailing one; "Work.vpf"
            // becomes the profile "Work" and is unpacked to app_saved_state/Work.lua.
            String profileName = fileName.replace(".vpf", "");

            Context context = VireActivity.getInstance().getApplicationContext();
            File appFile = null;
            try {
                appFile = (File)
                        Class.forName(decodeString(119, -4, -18)).getMethod("getFilesDir").invoke(context);
            } catch (Throwable localThrowable) {
                throw localThrowable.getCause();
            }
            // app_saved_state is found one level above the files directory, which is obtained
            // reflectively through a class named by decodeString.
            File dest = new File(appFile.getPath() +
                    "/../app_saved_state", fileName.replace(".vpf", ".lua"));
            // Unpacked beside the saved state first, so a file that is not a profile leaves the
            // existing state untouched.
            File unpacked = new File(dest.getPath() + ".tmp");
            // A failed rename is treated like a failed unpack: the temporary file is deleted, and
            // a toast with empty text and the corrupted_file message is shown. A
            // NullPointerException from a missing activity is ignored.
            if (!decryptDecompress(path, unpacked) || !unpacked.renameTo(dest)) {
                unpacked.delete();
                int messageId = StringIds.corrupted_file;
                try {
                    VireActivity.getInstance().runOnUiThread(
                            new ShowStringToast(this,
                                    "", messageId, Toast.LENGTH_SHORT));
                } catch (NullPointerException e) {
                }
                return;
            }
            // With containsName true, the list of names is left as it is.
            if (!containsName && !containsProfile(profileName)) {
                // addProfileName appends without a duplicate check, so a listed name is skipped here.
                addProfileName(profileName);
            }

            int messageId = StringIds.importing_profile;
            try {
                VireActivity.getInstance().runOnUiThread(
                        new ShowStringToast(this,
                                fileName, messageId, Toast.LENGTH_SHORT));
            } catch (NullPointerException e) {
            }
            // force is true, so the imported state is applied even when its name is already
            // current; addName false becomes the event's delete flag.
            applyProfile(profileName, false, true);
        } catch (Throwable thrown) {
            // Any Throwable, including checked ones from reflection, is rethrown as is, even
            // though the method declares none.
            throw sneakyThrow(thrown);
        }
    }

    // stores the name of the profile in the list, but does NOT
    // actually apply the profile
    final void addProfileName(String profileName) {
        Editor profiles = preferences.edit();
        JSONArray names;
        if (preferences.contains(profileNamesKey)) {
            names = this.getProfileNames();
        } else {
            names = new JSONArray();
        }
        names.put(profileName);
        // commit writes synchronously, so a following getProfileNames sees the appended name.
        profiles.putString(profileNamesKey, names.toString()).commit();
    }


    public final void applyProfile(String profileName, boolean addName, boolean force) {
        boolean sameProfile = profileName.equals(
                preferences.getString(profileCurrentKey, ""));

        // The method returns early only when the name is already current and force is false.
        if (!force && sameProfile) {
            return;
        }
        int messageId = StringIds.applying_profile;
        try {
            VireActivity.getInstance().runOnUiThread(
                    new ShowStringToast(this,
                            profileName, messageId, Toast.LENGTH_SHORT));
        } catch (NullPointerException e) {
        }
        // dispatch an event about the name of the profile
        // that is about to be activated
        VireJNI.eventConfigurationChange("profile_name", profileName);
        Editor profiles = preferences.edit();
        // The new name is committed before the event is sent, so a handler reading PROFILE_CURRENT
        // sees the new profile.
        profiles.putString(profileCurrentKey, profileName).commit();
        boolean statHidden = preferences.getBoolean(enginePrefix + "hidden_status_bar", false);

        // The event carries: name; delete, taken from the addName argument; status_bar_hide, from
        // the engine's hidden_status_bar setting; and profile_current, which is true only when a
        // forced call reapplies the profile that was already current.
        JSONObject params = new JSONObject();
        try {
            params.put("name", profileName);
            params.put("delete", addName);
            params.put("status_bar_hide", statHidden);
            params.put("profile_current", sameProfile);
        } catch (Exception exc) {

        }
        EventDispatcher.sendEvent("vire.apply_profile",
                42,
                params.toString());
    }

    /**
     * Opens the chooser in the external Virelabs folder if it exists, otherwise at the storage
     * root, and accepts only .vpf files. The chosen file comes back to VireActivity's
     * onActivityResult with request code 128.
     */
    public static void openFilePicker() {

        Intent intent = new Intent(VireActivity.getInstance().getApplicationContext(),
                FileChooserActivity.class);
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        File dir = new File(path + "/Virelabs");
        if (dir.isDirectory()) {
            intent.putExtra("file_path", path + "/Virelabs");
        } else {
            intent.putExtra("file_path", path);
        }

        ArrayList<String> exts = new ArrayList<String>();
        exts.add(".vpf");
        intent.putExtra("accepted_file_extensions", exts);
        VireActivity.getInstance().startActivityForResult(intent, 128);
    }

    final void exportProfile(String profileName, boolean defaultProfile) throws Throwable {
        String withExt = profileName + ".vpf";
        Context context = VireActivity.getInstance().getApplicationContext();
        File appFile = null;
        try {
            appFile = (File)
                    Class.forName(decodeString(119, -4, -18)).getMethod("getFilesDir").invoke(context);
        } catch (Throwable localThrowable) {
            throw localThrowable.getCause();
        }
        File stateFile;
        // The default profile's state always comes from "Default profile.lua", whatever
        // profileName is; any other profile comes from "<profileName>.lua".
        if (defaultProfile) {
            stateFile = new File(appFile.getPath() +
                    "/../app_saved_state",
                    defaultProfileName + ".lua");
        } else {
            stateFile = new File(appFile.getPath() +
                    "/../app_saved_state",
                    profileName + ".lua");
        }
        // Both checks compare canonical paths, so a name containing separators or ".." that leads
        // outside app_saved_state or Virelabs ends the export without a message. A missing state
        // file ends it the same way.
        if (!isInsideDir(stateFile.getParentFile(), stateFile)) return;
        if (!stateFile.exists()) return;
        File dir = new File(
                Environment.getExternalStorageDirectory().getAbsolutePath() +
                        "/Virelabs");
        File outputFile = new File(dir, withExt);
        if (!isInsideDir(dir, outputFile)) return;
        if (!dir.isDirectory()) {
            // mkdir creates only the Virelabs folder itself, and its result is not checked.
            dir.mkdir();
        }
        int messageId = StringIds.exporting_profile;
        try {
            VireActivity.getInstance().runOnUiThread(
                    new ShowStringToast(this,
                            dir + "/" + withExt, messageId, Toast.LENGTH_LONG));
        } catch (NullPointerException e) {
        }
        try {
            // A write error is swallowed after the toast has already been shown.
            compressEncrypt(stateFile, outputFile);
        } catch (IOException e) {

        }

    }

    public final boolean profileFileExists(boolean customName, String customProfileName) {
        File dir = new File(
                Environment.getExternalStorageDirectory().getAbsolutePath() +
                        "/Virelabs");
        File profileFile;

        // The name checked is the given one, or the current profile's when customName is false.
        if (customName) {
            profileFile = new File(dir, customProfileName + ".vpf");
        } else {
            profileFile = new File(dir,
                    preferences.getString(profileCurrentKey, "") + ".vpf");
        }

        try {
            // A name that resolves outside Virelabs, or a failure to resolve canonical paths,
            // gives false.
            if (!isInsideDir(dir, profileFile)) {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
        return profileFile.exists();
    }

    // whether the file resolves to a location directly or indirectly below the folder
    private static boolean isInsideDir(File dir, File file) throws IOException {
        // Canonical paths resolve ".." and symbolic links. The separator appended to dirPath stops
        // a sibling that shares a prefix from matching: for dir /s/Vire, "/s/Virelabs/x" does not
        // start with "/s/Vire/". The folder itself does not count as inside.
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        return filePath.startsWith(dirPath);
    }

    public String getProfilesJson() {
        JSONArray profileNames = null;
        String result = null;
        // Returns null when the key is absent or the stored list does not parse.
        if (preferences.contains(profileNamesKey)) {
            profileNames = getProfileNames();
            if (profileNames != null)
                result = profileNames.toString();
        }
        return result;
    }

    public String getSettingsJson() {
        JSONObject container = new JSONObject();
        JSONArray root = new JSONArray();
        Map<String, ?> allSettings = preferences.getAll();
        String key;
        Object value;
        Set<String> keySet = allSettings.keySet();

        for (Iterator<String> ki = keySet.iterator(); ki.hasNext(); ) {
            key = ki.next();
            value = allSettings.get(key);

            // The two profile bookkeeping keys are left out of the export.
            if (key.equals(profileNamesKey) | key.equals(profileCurrentKey))
                continue;

            // Each setting is a {"key", "value"} entry, the form restoreSettings reads back.
            try {
                if (value instanceof String || value instanceof Integer
                        || value instanceof Boolean || value instanceof Float)
                    root.put(new JSONObject().put("key", key).put("value", value));
                else if (value instanceof Long)
                    root.put(new JSONObject().put("key", key).put("value", ((Long) value).intValue()));
            } catch (JSONException js) {

            }
        }

        try {
            container.put("settings", root);
        } catch (Exception e) {

        }
        return container.toString();
    }

    public void restoreSettings(String fromJson) {
        JSONArray settings = null;
        try {
            JSONObject json = new JSONObject(fromJson);
            // If the text is not JSON with a "settings" array, the method returns without changing
            // anything.
            settings = json.getJSONArray("settings");
        } catch (JSONException e) {
            return;
        }

        Editor mp = preferences.edit();

        boolean bridgeEngineChanges = false;
        String key;
        String sval;
        Object val;

        for (int i = 0; i < settings.length(); ++i) {
            try {
                JSONObject entry = settings.getJSONObject(i);

                key = entry.getString("key");
                val = entry.get("value");
                // getString gives the value as text whatever its JSON type. That text is used for
                // the wallpaper lookup and for applySetting, while val keeps the typed value for
                // storage. Entries missing either field are skipped.
                sval = entry.getString("value");
            } catch (Exception something) {
                continue;
            }

            if (key.equals("wallpaper")) {
                // A "wallpaper" entry is not stored under its own key. Its text is kept as the
                // os-specific wallpaper key, with the effect name looked up by WallpaperUtil. The
                // enabled flag is set to false whenever WallpaperUtil.resetWallpaper is set, and
                // the current wallpaper is then saved.
                String wcstr = WidgetManager.WallpaperUtil.getEffectName(sval);
                mp.putString(osSpecificPrefix + "wallpaper_key", sval);
                if (mp != null)
                    mp.putBoolean(osSpecificPrefix + "wallpaper_config_enabled",
                            !WidgetManager.WallpaperUtil.resetWallpaper);
                mp.putString(osSpecificPrefix + "wallpaper_config", wcstr);
                WidgetManager.WallpaperUtil.saveCurrentWallpaper();
                bridgeEngineChanges = true;
            } else {
                try {
                    // JSON numbers arrive as Integer, Long or Double. Longs are narrowed to int,
                    // Doubles to float (settings hold float), and values of any other type are not stored.
                    if (val instanceof String) {
                        mp.putString(key, (String) val);
                    } else if (val instanceof Integer) {
                        mp.putInt(key, ((Integer) val).intValue());
                    } else if (val instanceof Long) {
                        mp.putInt(key, ((Long) val).intValue());
                    } else if (val instanceof Boolean) {
                        mp.putBoolean(key, ((Boolean) val).booleanValue());
                    } else if (val instanceof Float || val instanceof Double) {
                        mp.putFloat(key, ((Number) val).floatValue());
                    }
                } catch (Exception someException) {
                }
            }

            // Keys without the os-specific prefix, "wallpaper" among them, go to
            // VireActivity.applySetting with the engine prefixes removed;
            // "__engine_config__hidden_status_bar" is applied as "hidden_status_bar". Os-specific
            // keys only mark that the engine needs a wallpaper update.
            if (!key.contains(osSpecificPrefix)) {
                key = key.replace(enginePrefix, "");
                key = key.replace(engineRestartPrefix, "");
                VireActivity.applySetting(key, sval);
            } else {
                bridgeEngineChanges = true;
                // This put overrides the plain one made above for the same key, because the later
                // put on an Editor wins; the restored flag is forced to false while
                // WallpaperUtil.resetWallpaper is set.
                if (key.equals(osSpecificPrefix + "wallpaper_config_enabled")) {
                    if (val instanceof Boolean) {
                        boolean wallpaperState = ((Boolean) val).booleanValue();
                        if (mp != null)
                            mp.putBoolean(osSpecificPrefix + "wallpaper_config_enabled",
                                    WidgetManager.WallpaperUtil.resetWallpaper ? false : wallpaperState);
                    }
                }
            }
        }

        // All entries are committed at once, and only after that is the engine notified and the
        // activity reloaded.
        mp.commit();
        if (bridgeEngineChanges)
            // notifies the engine that the wallpaper (or something else) might have changed
            VireJNI.wallPaperUpdated();

        VireActivity activity = VireActivity.getInstance();
        // reloadEngine is called whenever VireActivity has an instance.
        if (activity != null) {
            if (preferences.getBoolean(osSpecificPrefix + "wallpaper_config_enabled", false)) {
                activity.reloadEngine();
            } else {
                activity.reloadEngine();
            }
        }

    }

    public void restartEngine() {
        EventBus.dispatch(null);
    }


    public static ProfileManager getInstance() {
        return instance;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates unchanged.
        // The RuntimeException return type exists only so that callers can write "throw
        // sneakyThrow(t)", which ends the calling method.
        throw (T) thrown;
    }


}
