/*
 * Reflection and content-provider helpers for the app's tests. field() reads private state the
 * tests assert on, and installRingtones() registers Ringtones under the MediaStore authority so
 * ringtone lists come from two fixed rows.
 */
package renlevex.claptofindphone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;

/** Helpers shared by the app's tests. */
final class TestSupport {

    /**
     * Holds static helpers only and is never instantiated.
     */
    private TestSupport() {
    }

    /** Reads a private field; pass a Class for a static one. */
    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on this exact class, not inherited ones.
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A null receiver reads the static field, and an object reads its own instance field.
        return field.get(owner instanceof Class ? null : owner);
    }

    /** Registers a MediaStore provider whose internal storage holds the ringtones Alarm and Bell. */
    static void installRingtones() {
        Robolectric.setupContentProvider(Ringtones.class, MediaStore.AUTHORITY);
    }

    public static class Ringtones extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only internal-storage queries get rows; any other URI gets an empty cursor with the
            // requested columns.
            if (uri.toString().contains("/internal/")) {
                String[][] rows = {{"1", "Alarm"}, {"2", "Bell"}};
                for (String[] row : rows) {
                    Object[] values = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        // The _id column gets the row's id and every other column gets the title;
                        // for example, projection {_id, title} gives {1, Alarm} and then {2,
                        // Bell}.
                        values[i] = projection[i].equals("_id") ? row[0] : row[1];
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: nothing is stored, and insert, delete and update return
            // null or 0.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
