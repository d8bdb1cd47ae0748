package com.wellevex.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands the update APK that UpdateManager saved in the app's external Downloads folder to the
 * system installer as a read-only content:// URI (the installer gets a temporary read grant).
 */
public class ApkFileProvider extends ContentProvider {

    public static final String AUTHORITY = "com.wellevex.app.apkfiles";

    /** URI for a file by its name in getExternalFilesDir(DIRECTORY_DOWNLOADS). */
    public static Uri uriForFileName(String name) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(name).build();
    }

    /** Only a plain file name directly inside the app's Downloads folder resolves. */
    private File resolveFile(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        if (uri.getPathSegments().size() != 1 || name == null || name.equals("..") || name.contains("/"))
            throw new FileNotFoundException("Unsupported URI: " + uri);
        File dir = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File f = dir == null ? null : new File(dir, name);
        if (f == null || !f.isFile()) throw new FileNotFoundException("Not found: " + name);
        return f;
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(resolveFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            File f = resolveFile(uri);
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[]{ f.getName(), f.length() });
            return c;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
}
