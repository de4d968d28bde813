// Stand-in for the phone's contacts provider: answers ContactsContract.PhoneLookup queries
// for the numbers and names it was given.
package unnamed;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.HashMap;
import java.util.Map;

public class PhoneContacts extends ContentProvider {
    private final Map<String, String> names = new HashMap<>();

    public void add(String number, String name) {
        names.put(number, name);
    }

    public boolean onCreate() {
        return true;
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME});
        // Finds a name only for the exact number string, unlike the system contacts provider,
        // which also matches differently formatted numbers.
        String name = names.get(uri.getLastPathSegment());
        if (name != null) {
            cursor.addRow(new Object[]{name});
        }
        return cursor;
    }

    public String getType(Uri uri) {
        return null;
    }

    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
