package app.vire;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;

import com.gartalin.engine.VireJNI;

import java.util.ArrayList;

/**
 * Reads the Android contacts database and hands contact names to the native engine.
 */
public class ContactsHelper {
    /** Android context used to obtain the content resolver. */
    private static Context appContext;
    /** Contacts loaded by the last query. */
    private static ArrayList<Contact> contacts;
    /** Encoded name of the class whose getContentResolver method is called reflectively. */
    private static final byte[] encodedName = {21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29, 52, 7, 14, -7, 27, 4};

    /**
     * A contact with an id, a display name and an icon slot.
     */
    public final class Contact {
        /** Contact ID. */
        String id;
        /** Human-readable contact name for display in the UI. */
        String displayName;
        /** Contact icon; left null by the contact query. */
        Drawable icon;
        /** Back-reference to the owning ContactsHelper. */
        private ContactsHelper owner;

        Contact(ContactsHelper helper) {
            owner = helper;
            displayName = "";
        }

        public Contact() {
        }
    }

    /**
     * Store the Android context so other methods can obtain a ContentResolver.
     */
    public static void setContext(Context ctx) {
        appContext = ctx;
    }

    /**
     * Query all contacts that have a phone number and pass their display names
     * to the native engine. The method name is looked up by reflection in NativeBridge.
     *
     * @param ignored  unused
     */
    public void 鷭(int ignored) throws Throwable {
        ContentResolver resolver;
        try {
            resolver = (ContentResolver) Class.forName(decodeName(0, 0))
                    .getMethod("getContentResolver").invoke(appContext);
        } catch (Throwable t) {
            throw t.getCause();
        }

        Cursor cursor = resolver.query(
                ContactsContract.Contacts.CONTENT_URI,
                null, null, null, null);

        // Ensure contacts list is initialized and cleared before we repopulate it
        if (contacts == null) {
            contacts = new ArrayList<>();
        }
        // contacts is static, so each query replaces the list for every instance.
        contacts.clear();

        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                int hasPhone = Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));

                if (hasPhone > 0) {
                    Contact newContact = new Contact();

                    if (name.length() > 0) {
                        // Split the name by spaces into an array
                        String[] nameParts = name.split(" ");
                        int partsCount = nameParts.length;

                        // Example: "Ann Lee Roy" becomes "Ann\nLee Roy " with a trailing space. A
                        // single word is kept unchanged, and an empty name becomes "No name".
                        if (partsCount > 1) {
                            // First word on its own line, the remaining words after it
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i < partsCount; i++) {
                                sb.append(nameParts[i]);
                                if (i == 0) {
                                    sb.append("\n");
                                } else {
                                    sb.append(" ");
                                }
                            }
                            newContact.displayName = sb.toString();
                        } else {
                            newContact.displayName = name;
                        }
                    } else {
                        newContact.displayName = "No name";
                    }

                    newContact.id = contactId;
                    newContact.icon = null;

                    // Add the contact to the ArrayList
                    contacts.add(newContact);
                }
            }
        }
        cursor.close();

        // Pass the display names to the native engine
        if (contacts != null) {
            int contactCount = contacts.size();
            // The array has twice the contact count, but only the first half is filled and the
            // second half stays null. Example: 3 contacts give 6 slots, of which slots 3 to 5 are
            // null.
            String[] nameArray = new String[contactCount << 1];

            for (int i = 0; i < contactCount; i++) {
                nameArray[i] = contacts.get(i).displayName;
            }

            VireJNI.setContactData(contactCount, nameArray);
        }
    }

    /**
     * Resolve a phone number to a contact display name
     * using a PhoneLookup content-resolver query.
     */
    public static String lookupContactName(Context ctx, String phoneNumber) {
        // PhoneLookup URI allows us to search by phone number
        Uri lookupUri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));

        // Get the content resolver from the context
        ContentResolver resolver;
        try {
            // getContentResolver is invoked on ctx, which must be an instance of the class decoded
            // from encodedName.
            resolver = (ContentResolver) Class.forName(decodeName(0, 0))
                    .getMethod("getContentResolver").invoke(ctx);
        } catch (Throwable t) {
            throw rethrow(t.getCause());
        }

        Cursor cursor = resolver.query(lookupUri, null, null, null, null);

        try {
            // Only the first match is used.
            if (cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
                return cursor.getString(nameIndex);
            }

            // If the number isn't in our contacts, return the raw phone number
            return phoneNumber;
        } finally {
            cursor.close();
        }
    }

    /**
     * Decode the encodedName bytes into a 23-character string.
     *
     * @param offset  starting index into encodedName
     * @param baseRef  added to the first character's code
     * @return  the decoded string
     */
    private static String decodeName(int offset, int baseRef) {
        // The result always has 23 characters, one start value plus the 22 table bytes. Any offset
        // above 0 would read past the end of encodedName.
        int acc = baseRef + 97;
        int charIndex = 0;
        byte[] src = encodedName;
        byte[] buffer = new byte[23];

        if (src == null) {
            offset++;
            acc = 23 + 0 - 8;
        }

        while (true) {
            // Each character code is the previous code plus the next byte minus 8; for example,
            // 100 followed by byte 10 gives 102.
            buffer[charIndex] = (byte) acc;
            if (++charIndex >= 23) {
                // The high-byte 0 constructor maps each byte directly to the char with the same
                // low 8 bits.
                return new String(buffer, 0);
            }
            byte b = src[offset];
            offset++;
            acc = acc + b - 8;
        }
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
