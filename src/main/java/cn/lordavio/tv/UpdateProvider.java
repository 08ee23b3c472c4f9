/*
 * Serves the cached update APK to other apps through one content URI, read only. Every entry point
 * calls require first, so any other URI throws SecurityException, and insert, update and delete
 * always throw. query answers the display name and size columns a receiver of the file can ask
 * for.
 */
package cn.lordavio.tv;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

/** Exposes the downloaded update APK read-only under a single fixed URI. */
public final class UpdateProvider extends ContentProvider {
    static final String AUTHORITY = "cn.lordavio.tv.update";

    static Uri uri() {
        return Uri.parse("content://" + AUTHORITY + "/update.apk");
    }

    static void require(Uri value) {
        if (!uri().equals(value)) throw new SecurityException("Unknown update resource");
    }

    @Override public boolean onCreate() {
        return true;
    }

    @Override public String getType(Uri value) {
        require(value);
        return "application/vnd.android.package-archive";
    }

    @Override public ParcelFileDescriptor openFile(Uri value, String mode)
            throws FileNotFoundException {
        require(value);
        // Any mode other than plain "r" is refused, including "w" and "rw".
        if (!mode.equals("r")) throw new SecurityException("Read only");
        // Throws FileNotFoundException when no APK is in the cache yet.
        return ParcelFileDescriptor.open(UpdateClient.apk(getContext()),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri value, String[] columns, String where,
            String[] args, String order) {
        require(value);
        // Without a projection it returns the two standard openable columns; a requested column it
        // does not know gets null.
        if (columns == null) columns = new String[] { "_display_name", "_size" };
        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] row = new Object[columns.length];
        for (int index = 0; index < columns.length; index++)
            row[index] = columns[index].equals("_display_name")
                    ? "LordavioTV-update.apk"
                    : columns[index].equals("_size")
                            ? UpdateClient.apk(getContext()).length() : null;
        cursor.addRow(row);
        return cursor;
    }

    @Override public Uri insert(Uri value, ContentValues values) {
        throw new SecurityException("Read only");
    }

    @Override public int update(Uri value, ContentValues values, String where,
            String[] args) {
        throw new SecurityException("Read only");
    }

    @Override public int delete(Uri value, String where, String[] args) {
        throw new SecurityException("Read only");
    }
}
