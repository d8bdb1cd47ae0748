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
import java.util.List;
import java.util.Locale;

/**
 * Serves downloaded files from the public Download folder over content:// URIs.
 * A canonical-path check keeps every resolved file inside that folder.
 * <p>
 * Implements ContentProvider directly, so every lookup
 * failure is a plain FileNotFoundException.
 */
public class DownloadFileProvider extends ContentProvider {

    public static final String AUTHORITY = "com.wellevex.app.downloads";

    /** URI for a saved file by its relative path (flat name or "sub/dir/name")
     *  under Downloads. Each segment is appended individually, so a nested path
     *  stays ONE well-formed URI that resolveFile() maps back into sub-folders. */
    public static Uri uriForFileName(String relPath) {
        Uri.Builder b = new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath("file");
        // Empty pieces from leading, trailing or doubled slashes are dropped, so "/a//b.pdf"
        // becomes file/a/b.pdf.
        for (String seg : relPath.split("/")) {
            if (!seg.isEmpty()) b.appendPath(seg);      // encodes each segment safely
        }
        return b.build();
    }

    /** Resolve a file URI to a strictly-contained file, or throw FileNotFound. */
    File resolveFile(Uri uri) throws FileNotFoundException {
        // Any depth under "file" is accepted; the canonical-path check below still confines the
        // result inside Downloads.
        if (!AUTHORITY.equals(uri.getAuthority())) throw new FileNotFoundException("Unsupported URI: " + uri);

        List<String> segs = uri.getPathSegments();       // ["file", ...path segments]
        // Join every path segment under "file" with "/" so a flat name and a
        // nested one resolve the same way.
        if (segs.size() < 2) throw new FileNotFoundException("Unsupported URI: " + uri);
        if (!"file".equals(segs.get(0))) throw new FileNotFoundException("Unsupported URI: " + uri);
        StringBuilder rel = new StringBuilder();
        for (int i = 1; i < segs.size(); i++) {
            String seg = segs.get(i);
            // ".." and backslashes are refused before any path is built. Other tricks such as "."
            // are left to the canonical check below.
            if (seg.isEmpty() || seg.equals("..") || seg.contains("\\"))
                throw new FileNotFoundException("Bad path segment");
            if (rel.length() > 0) rel.append('/');
            rel.append(seg);
        }

        File base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File target = new File(base, rel.toString());
        try {
            // Canonicalize so symlink tricks can't escape the folder.
            String root = base.getCanonicalPath();
            // Appending the separator stops a sibling folder that shares the prefix, such as
            // "Download2", from passing. The base folder itself fails too.
            if (!target.getCanonicalPath().startsWith(root + File.separator))
                throw new FileNotFoundException("Bad path");
        } catch (FileNotFoundException fnf) { throw fnf; }
        catch (Exception e) { throw new FileNotFoundException("Bad path"); }

        // Directories and missing files are rejected here, after containment is proven.
        if (!target.isFile()) throw new FileNotFoundException("Not found: " + rel);
        return target;
    }

    public static String mimeFor(String name) {
        // Locale.US keeps lowercasing stable, so ".PDF" still matches under locales with special
        // case rules.
        String lc = name.toLowerCase(Locale.US);
        if (lc.endsWith(".pdf"))  return "application/pdf";
        if (lc.endsWith(".mp4"))  return "video/mp4";
        if (lc.endsWith(".mp3"))  return "audio/mpeg";
        if (lc.endsWith(".m4a"))  return "audio/mp4";
        if (lc.endsWith(".jpg") || lc.endsWith(".jpeg")) return "image/jpeg";
        if (lc.endsWith(".png"))  return "image/png";
        if (lc.endsWith(".webp")) return "image/webp";
        if (lc.endsWith(".txt"))  return "text/plain";
        if (lc.endsWith(".epub")) return "application/epub+zip";
        if (lc.endsWith(".zip"))  return "application/zip";
        return "application/octet-stream";
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The file is always opened read-only, whatever mode the caller asks for.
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
            // An unresolvable URI yields a null cursor instead of an exception.
            return null;
        }
    }

    // MIME from the file name directly; falls back to a generic type on any error.
    @Override
    public String getType(Uri uri) {
        try {
            String last = uri.getLastPathSegment();
            // The type comes only from the last segment, without resolving the file, so even a URI
            // that openFile would reject gets a type. A null segment gives octet-stream.
            return mimeFor(last == null ? "" : last);
        } catch (Exception e) {
            return "application/octet-stream";
        }
    }

    // Read-only provider: no other operations.
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
}
