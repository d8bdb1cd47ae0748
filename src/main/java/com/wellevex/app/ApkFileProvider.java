package com.wellevex.app;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands the update APK that UpdateManager saved in the app's external Downloads folder to the
 * system installer as a read-only content:// URI (the installer gets a temporary read grant).
 * Opening and querying are DownloadFileProvider's; only the folder and the type differ.
 */
public class ApkFileProvider extends DownloadFileProvider {

    public static final String AUTHORITY = "com.wellevex.app.apkfiles";

    /** URI for a file by its name in getExternalFilesDir(DIRECTORY_DOWNLOADS). */
    public static Uri uriForFileName(String name) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(name).build();
    }

    /** Only a plain file name directly inside the app's Downloads folder resolves. */
    @Override
    File resolveFile(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        if (uri.getPathSegments().size() != 1 || name == null || name.equals("..") || name.contains("/"))
            throw new FileNotFoundException("Unsupported URI: " + uri);
        File dir = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File f = dir == null ? null : new File(dir, name);
        if (f == null || !f.isFile()) throw new FileNotFoundException("Not found: " + name);
        return f;
    }

    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
}
