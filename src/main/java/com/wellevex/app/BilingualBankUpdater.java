package com.wellevex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pulls the bilingual question JSON files listed in the remote manifest and
 * caches them privately.
 *
 *  - All network / JSON / file work runs on one background thread
 *    (started at most once per process via {@code started}).
 *  - The whole body is wrapped in {@code catch (Throwable)} so a failure
 *    off the main thread can never kill the app.
 *  - Every file is written to a {@code .tmp} sibling and only renamed into
 *    place after its JSON parses. The manifest version is committed to prefs
 *    only when every download succeeded — a partial failure leaves the version
 *    un-bumped so the next open retries.
 */
public final class BilingualBankUpdater {

    public static final String BASE_URL = "https://studyapp.example/quiz-data";
    public static final String MANIFEST_URL = BASE_URL + "/manifest.json";

    private static final String PREFS_NAME = "psc_bilingual_bank";
    private static final String PREF_VERSION = "bilingual_bank_version";
    private static final String CACHE_DIR_NAME = "quiz-data";

    private static final int CONNECT_TIMEOUT_MS = 8000;
    private static final int READ_TIMEOUT_MS = 15000;
    private static final int MAX_FILE_BYTES = 15 * 1024 * 1024; // safety cap (~15 MB)

    /**
     * Volatile so other threads see the flag. It is set before the thread starts, so a failed run
     * is not retried until the process restarts.
     */
    private static volatile boolean started = false;

    private BilingualBankUpdater() {}

    /** Spawns the background check (once per process). */
    public static void startIfNeeded(final Context context) {
        if (context == null) return;
        if (started) return;
        started = true;

        // The worker holds the application context rather than the caller's, so it does not keep
        // an Activity alive.
        final android.content.Context app = context.getApplicationContext();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runCheck(app);
                } catch (Throwable ignored) {
                    // Never crash the app from the background updater.
                }
            }
        }, "bilingual-bank-update");
        t.start();
    }

    /**
     * Returns the locally-cached bank file ONLY if it has actually been
     * downloaded/committed, else null so the caller keeps the bundled asset.
     */
    public static File getLocalFile(Context context, String filename) {
        if (context == null || filename == null || filename.isEmpty()) return null;
        // Names with a path separator or ".." are refused so the lookup cannot leave the cache
        // directory.
        if (filename.contains("..") || filename.contains("/") || filename.contains("\\")) return null;
        File dir = new File(context.getFilesDir(), CACHE_DIR_NAME);
        File f = new File(dir, filename);
        // Only a real file counts. Downloads land here by rename from a validated .tmp, so a
        // half-written body is never returned under this name.
        return (f.isFile()) ? f : null;
    }

    private static void runCheck(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // 0 when nothing was ever committed, so any positive remote version triggers a download.
        int local = prefs.getInt(PREF_VERSION, 0);

        String mjson = httpGet(MANIFEST_URL);
        if (mjson == null) return; // offline / unreachable — keep bundled asset
        int remote;
        JSONArray files;
        try {
            JSONObject m = new JSONObject(mjson);
            remote = m.optInt("version", 0);
            files = m.optJSONArray("files");
        } catch (Throwable t) {
            return; // malformed manifest — keep bundled asset
        }
        // Only a strictly newer, positive version proceeds; an equal or older manifest changes
        // nothing.
        if (remote <= 0 || remote <= local || files == null) return;
        if (files.length() == 0) return;

        File dir = new File(ctx.getFilesDir(), CACHE_DIR_NAME);
        // If the cache directory cannot be created, no download is attempted.
        if (!dir.exists() && !dir.mkdirs()) return;

        boolean allOk = true;
        for (int i = 0; i < files.length(); i++) {
            String name;
            // A non-string entry marks the run as failed, but the remaining files are still
            // fetched.
            try { name = files.getString(i); } catch (Throwable t) { allOk = false; continue; }
            if (!downloadOne(dir, name)) allOk = false;
        }

        // Commit-only-on-full-success: a partial failure leaves the version
        // un-bumped so the next open retries the whole set.
        if (allOk) {
            // Files already swapped in stay in place even when the version is not bumped; each of
            // them passed JSON validation.
            prefs.edit().putInt(PREF_VERSION, remote).apply();
        }
    }

    /**
     * Downloads one bank file, validates its JSON (array/object), and swaps it
     * into place. Returns false on any failure.
     */
    private static boolean downloadOne(File dir, String name) {
        if (name == null || name.isEmpty()) return false;
        if (name.contains("..") || name.contains("/") || name.contains("\\")) return false; // path-safety
        try {
            String body = httpGet(BASE_URL + "/" + name);
            if (body == null || body.isEmpty()) return false;
            // Validate JSON before it can replace anything.
            String t = body.trim();
            // The constructor throws on malformed JSON, which the catch below turns into false
            // before anything is written.
            if (t.startsWith("[")) new JSONArray(body); else new JSONObject(body);

            File tmp = new File(dir, name + ".tmp");
            File dst = new File(dir, name);
            writeUtf8(tmp, body);
            if (!tmp.isFile()) return false;
            // The old file is deleted before the rename. Until the rename finishes, getLocalFile
            // returns null and callers use the bundled asset.
            if (dst.exists() && !dst.delete()) { tmp.delete(); return false; }
            boolean renamed = tmp.renameTo(dst);
            if (!renamed) tmp.delete();
            return renamed;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Plain GET returning body text, or null on any failure (never throws). */
    private static String httpGet(String urlStr) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            URL url = new URL(HttpUtil.url(urlStr));
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestMethod("GET");
            // Bypasses the HTTP cache so each check sees the current manifest.
            conn.setUseCaches(false);
            conn.setRequestProperty("User-Agent", "PSC-App/bilingual-bank");
            conn.connect();
            // Any status other than 200, including redirects that are not followed, yields null.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            in = conn.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            int total = 0;
            while ((n = in.read(buf)) != -1) {
                total += n;
                // The cap is checked before writing, so the buffer never holds more than
                // MAX_FILE_BYTES. The connection is closed in finally.
                if (total > MAX_FILE_BYTES) return null; // safety cap — refuse runaway
                bo.write(buf, 0, n);
            }
            // The body is always decoded as UTF-8, whatever charset the server declares.
            return bo.toString("UTF-8");
        } catch (Throwable t) {
            return null;
        } finally {
            try { if (in != null) in.close(); } catch (Exception ignored) {}
            if (conn != null) conn.disconnect();
        }
    }

    private static void writeUtf8(File f, String s) throws Exception {
        OutputStream out = null;
        try {
            out = new FileOutputStream(f);
            out.write(s.getBytes("UTF-8"));
        } finally {
            try { if (out != null) out.close(); } catch (Exception ignored) {}
        }
    }
}
