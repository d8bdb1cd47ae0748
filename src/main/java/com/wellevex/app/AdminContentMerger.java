package com.wellevex.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * PDFs and videos an admin adds in Firestore (collections admin_pdfs and admin_videos), which
 * PdfsFragment and VideosFragment show ahead of the catalogue. Every fetch keeps the last good
 * list in prefs. Callbacks run on the main thread and always come: with the fresh list, else the
 * cached one, else an empty array.
 */
public final class AdminContentMerger {

    public interface PdfCallback { void onResult(JSONArray pdfs, boolean fromCache); }

    /** removeDeleted: the list is fresh from the server, so items the admin deleted are gone. */
    public interface VideoCallback { void onResult(JSONArray videos, boolean removeDeleted); }

    private static final String PREFS = "psc_admin_content";
    private static final Handler UI = new Handler(Looper.getMainLooper());

    private AdminContentMerger() {}

    /** Admin PDFs as {key, title, link, pages, price}. */
    public static void fetchAdminPdfs(Context ctx, PdfCallback cb) {
        final Context app = ctx.getApplicationContext();
        new Thread(() -> {
            JSONArray fresh = fetch(app, "admin_pdfs", new String[]{"key", "title", "link"},
                    new String[]{"pages", "price"});
            JSONArray out = fresh != null ? fresh : cached(app, "admin_pdfs");
            UI.post(() -> cb.onResult(out, fresh == null));
        }).start();
    }

    /** Admin videos as {id, title, published}. */
    public static void fetchAdminVideos(Context ctx, VideoCallback cb) {
        final Context app = ctx.getApplicationContext();
        new Thread(() -> {
            JSONArray fresh = fetch(app, "admin_videos", new String[]{"id", "title", "published"},
                    new String[0]);
            JSONArray out = fresh != null ? fresh : cached(app, "admin_videos");
            UI.post(() -> cb.onResult(out, fresh != null));
        }).start();
    }

    public static List<CatalogStore.ExamItem> toExamItemList(JSONArray pdfs) {
        List<CatalogStore.ExamItem> out = new ArrayList<>();
        for (int i = 0; pdfs != null && i < pdfs.length(); i++) {
            JSONObject o = pdfs.optJSONObject(i);
            if (o == null || o.optString("title").isEmpty()) continue;
            out.add(new CatalogStore.ExamItem(o.optString("key"), o.optString("title"),
                    o.optString("link"), o.optInt("pages"), o.optInt("price")));
        }
        return out;
    }

    /**
     * Lists the collection into plain objects (the first field falls back to the document id) and
     * caches them; null when the server can't be read.
     */
    private static JSONArray fetch(Context c, String collection, String[] texts, String[] ints) {
        try {
            JSONArray docs = FirestoreRest.listDocuments(c, collection, null, 100);
            JSONArray out = new JSONArray();
            for (int i = 0; docs != null && i < docs.length(); i++) {
                JSONObject d = docs.getJSONObject(i), o = new JSONObject();
                for (String k : texts) o.put(k, FirestoreRest.stringField(d, k));
                for (String k : ints) o.put(k, FirestoreRest.intField(d, k));
                if (o.optString(texts[0]).isEmpty()) {
                    String name = d.optString("name");
                    o.put(texts[0], name.substring(name.lastIndexOf('/') + 1));
                }
                out.put(o);
            }
            c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(collection, out.toString()).apply();
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    private static JSONArray cached(Context c, String collection) {
        try {
            return new JSONArray(c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(collection, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }
}
