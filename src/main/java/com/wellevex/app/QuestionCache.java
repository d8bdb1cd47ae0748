package com.wellevex.app;

import android.content.Context;

import java.io.File;

/**
 * Simple on-device JSON cache.
 *
 * Each payload is stored as plain text in the app's private files dir under a
 * name derived from a caller-chosen key, together with a .meta file holding
 * the wall-clock save time. {@link #load} returns the last good copy so a
 * screen can still render when a fetch fails.
 *
 * Safety / size limits:
 *  - {@link #MAX_CACHE_BYTES} caps a single stored payload. Anything over the
 *    cap is not cached (never truncated).
 *  - Keys are sanitized to safe file-name characters, so a key can never
 *    escape the files dir.
 *  - All methods are best-effort: exceptions are swallowed.
 */
public final class QuestionCache {

    /** Hard upper bound on any single cached payload: 2 MiB. */
    public static final long MAX_CACHE_BYTES = 2_097_152L;

    private QuestionCache() {}

    /**
     * Distinct keys can share one file: "a/b" and "a.b" both become "a_b", and keys that match in
     * their first 64 safe characters collide. For example, "exam/ssc gd" maps to
     * "qcache_exam_ssc_gd.json".
     */
    private static File fileFor(Context ctx, String key, String ext) {
        // Strip anything that isn't a safe file-name character and cap length.
        String base = key.replaceAll("[^A-Za-z0-9_-]", "_");
        if (base.length() > 64) base = base.substring(0, 64);
        if (base.isEmpty()) base = "x";
        return new File(ctx.getFilesDir(), "qcache_" + base + ext);
    }

    /**
     * Persist {@code json} under {@code key}. Stores the JSON string + a separate .meta
     * file with the epoch(ms) timestamp. No-op (returns false) if ctx/key/json is null,
     * or if the payload is implausibly small (<10 chars) or
     * oversized (&gt;{@link #MAX_CACHE_BYTES}). Never throws.
     */
    public static boolean cache(Context ctx, String key, String json) {
        if (ctx == null || key == null || json == null) return false;
        try {
            // This minimum is counted in chars, while the cap below is counted in UTF-8 bytes.
            // Devanagari takes 3 bytes per char, so about 699,051 such chars already reach 2 MiB.
            if (json.length() < 10) return false; // ignore empty/trivial bodies
            byte[] bytes = json.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            if (bytes.length > MAX_CACHE_BYTES) return false; // too big to store safely
            // The payload is written before the meta file. If the meta write then fails, the
            // method returns false, but the new payload stays and savedAt reports the older time,
            // or 0.
            writeAll(fileFor(ctx, key, ".json"), bytes);
            // metadata file for "last updated" — tiny, timestamp-only
            File meta = fileFor(ctx, key, ".meta");
            writeAll(meta, String.valueOf(System.currentTimeMillis()).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return true;
        } catch (Exception ignored) { return false; }
    }

    /**
     * Returns the last cached JSON for {@code key}, or null if not cached / unreadable.
     * Never throws.
     */
    public static String load(Context ctx, String key) {
        if (ctx == null || key == null) return null;
        try {
            File f = fileFor(ctx, key, ".json");
            if (!f.exists() || f.length() == 0) return null;
            // The size is checked before reading, so an oversized file is never loaded into
            // memory.
            if (f.length() > MAX_CACHE_BYTES) return null; // oversized — ignore
            byte[] data = readAll(f);
            if (data == null || data.length < 10) return null;
            return new String(data, java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception ignored) { return null; }
    }

    /** True if a non-trivial cache exists for {@code key}. Never throws. */
    public static boolean has(Context ctx, String key) {
        if (ctx == null || key == null) return false;
        try {
            File f = fileFor(ctx, key, ".json");
            // Only size is checked here, so a file over MAX_CACHE_BYTES still counts as present
            // even though load returns null for it.
            return f.exists() && f.length() >= 10;
        } catch (Exception ignored) { return false; }
    }

    /**
     * Epoch(ms) timestamp recorded when {@code key} was last cached, or 0 if never.
     * Never throws.
     */
    public static long savedAt(Context ctx, String key) {
        if (ctx == null || key == null) return 0L;
        try {
            File meta = fileFor(ctx, key, ".meta");
            if (!meta.exists()) return 0L;
            byte[] data = readAll(meta);
            if (data == null) return 0L;
            // Returns 0 when the meta file holds anything that is not a number.
            return Long.parseLong(new String(data, java.nio.charset.StandardCharsets.UTF_8).trim());
        } catch (Exception ignored) { return 0L; }
    }

    // ── tiny file helpers ──
    private static void writeAll(File f, byte[] data) throws Exception {
        java.io.FileOutputStream os = null;
        try {
            // FileOutputStream truncates an existing file, so a shorter payload never leaves old
            // bytes behind.
            os = new java.io.FileOutputStream(f);
            os.write(data);
            // sync() pushes the bytes to storage before the method returns.
            os.getFD().sync();
        } finally {
            if (os != null) try { os.close(); } catch (Exception ignored) {}
        }
    }

    private static byte[] readAll(File f) throws Exception {
        java.io.FileInputStream is = null;
        try {
            is = new java.io.FileInputStream(f);
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = is.read(buf)) >= 0) bos.write(buf, 0, n);
            return bos.toByteArray();
        } finally {
            if (is != null) try { is.close(); } catch (Exception ignored) {}
        }
    }
}
