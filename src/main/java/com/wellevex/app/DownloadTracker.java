package com.wellevex.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Lightweight download history scoped to app-downloaded files ONLY.
 *
 * Every tracked file is recorded here and removed on request, so the history
 * reflects exactly what the app recorded.
 *
 * Stored in SharedPreferences as JSON keyed by the download id.
 */
public final class DownloadTracker {

    private static final String PREFS = "psc_downloads";
    /** Public subfolder name for app downloads. */
    public static final String SUBDIR = "WelleVex";
    private static final String KEY_PREFIX = "dl_";

    /** One tracked download (everything the UI needs). */
    public static final class Entry {
        public final long id;
        public final String name;   // display name
        public final String url;    // source url
        public final long ts;       // epoch millis when recorded
        Entry(long id, String name, String url, long ts) {
            this.id = id; this.name = name; this.url = url; this.ts = ts;
        }
    }

    private DownloadTracker() {}

    /** Record a download. */
    public static void track(Context c, long id, String name, String url) {
        try {
            JSONObject o = new JSONObject();
            o.put("name", name);
            // A null url is stored as "", so readers always get a string.
            o.put("url", url == null ? "" : url);
            o.put("ts", System.currentTimeMillis());
            // The key is "dl_" plus the id, so tracking the same id again overwrites the earlier
            // record.
            c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(KEY_PREFIX + id, o.toString()).apply();
        } catch (Exception ignored) {}
    }

    /** Remove a download from history. */
    public static void remove(Context c, long id) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove(KEY_PREFIX + id).apply();
    }

    /** All tracked downloads, newest first. */
    public static List<Entry> all(Context c) {
        List<Entry> out = new ArrayList<>();
        for (Map.Entry<String, ?> e : c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getAll().entrySet()) {
            String k = e.getKey();
            // Preference entries without the prefix are ignored.
            if (!k.startsWith(KEY_PREFIX)) continue;
            try {
                long id = Long.parseLong(k.substring(KEY_PREFIX.length()));
                JSONObject o = new JSONObject(String.valueOf(e.getValue()));
                // A missing name falls back to the key, for example "dl_42". A missing ts becomes
                // 0, which sorts last.
                out.add(new Entry(id, o.optString("name", k), o.optString("url", ""), o.optLong("ts", 0)));
            } catch (Exception ignored) {}
        }
        // newest first
        for (int i = 1; i < out.size(); i++) {
            Entry v = out.get(i);
            int j = i - 1;
            // Insertion sort, newest timestamp first. The strict less-than leaves equal timestamps
            // in the order getAll returned them.
            while (j >= 0 && out.get(j).ts < v.ts) { out.set(j + 1, out.get(j)); j--; }
            out.set(j + 1, v);
        }
        return out;
    }
}
