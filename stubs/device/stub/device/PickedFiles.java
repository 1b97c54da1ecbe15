// Part of the device stand-in: the document picker's provider, serving the files a person picks
// with their type and name, as a device's documents app would.
package stub.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Serves files registered through offer under content URIs whose last path segment indexes two
 * parallel static lists, answering type, name, size and read-only opening from that entry; insert,
 * update and delete change nothing.
 */
public final class PickedFiles extends ContentProvider {
    private static final String AUTHORITY = "stub.device.documents";
    private static final List<File> files = new ArrayList<>();
    private static final List<String> types = new ArrayList<>();

    static Uri offer(File file, String mime) {
        // Robolectric forgets registered providers after each test, so each pick registers it.
        Robolectric.buildContentProvider(PickedFiles.class).create(AUTHORITY);
        files.add(file.getAbsoluteFile());
        types.add(mime);
        return Uri.parse("content://" + AUTHORITY + "/" + (files.size() - 1));
    }

    private static int index(Uri uri) {
        return Integer.parseInt(uri.getLastPathSegment());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return types.get(index(uri));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        File file = files.get(index(uri));
        cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(files.get(index(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
