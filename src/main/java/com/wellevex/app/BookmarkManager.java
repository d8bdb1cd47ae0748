/*
 * Keeps PDF and GK "save for later" entries as two JSON arrays in one prefs file. Each entry is an
 * object with "key" and "title", and GK entries also have "detail". Every query parses the stored
 * array afresh. A toggle reads the array, removes the first entry whose key matches or appends a
 * new one, and then writes the whole array back with apply. A null argument or a failure gives
 * false or an empty list.
 */
package com.wellevex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local "Save for later" bookmarks for the PDF and GK tabs, stored as JSON
 * arrays in their own shared prefs.
 */
public final class BookmarkManager {

    private static final String PREFS = "psc_bookmarks";
    private static final String KEY_PDF = "pdf_bookmarks";
    private static final String KEY_GK = "gk_bookmarks";

    private BookmarkManager() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static JSONArray readArr(SharedPreferences sp, String key) {
        // A missing key parses "[]". Text that fails to parse also gives an empty array, so the
        // next toggle overwrites it with a one-entry array.
        try { return new JSONArray(sp.getString(key, "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    // ─── PDF bookmarks ───

    public static boolean isPdfBookmarked(Context c, String pdfKey) {
        if (c == null || pdfKey == null) return false;
        try {
            JSONArray a = readArr(prefs(c), KEY_PDF);
            for (int i = 0; i < a.length(); i++) {
                // An element that is not an object makes optJSONObject return null, and the
                // exception that follows is caught, so the lookup returns false.
                if (pdfKey.equals(a.optJSONObject(i).optString("key"))) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /** @return the NEW saved state (true = now saved). */
    public static boolean togglePdfBookmark(Context c, String pdfKey, String title) {
        if (c == null || pdfKey == null) return false;
        try {
            SharedPreferences sp = prefs(c);
            JSONArray a = readArr(sp, KEY_PDF);
            // Returns right after the first removal, so the loop never runs on shifted indices and
            // later entries with the same key stay.
            for (int i = 0; i < a.length(); i++) {
                if (pdfKey.equals(a.optJSONObject(i).optString("key"))) {
                    a.remove(i);
                    sp.edit().putString(KEY_PDF, a.toString()).apply();
                    return false;
                }
            }
            JSONObject o = new JSONObject();
            o.put("key", pdfKey);
            o.put("title", title == null ? "" : title);
            // New entries go at the end, so getPdfBookmarks lists them oldest first.
            a.put(o);
            sp.edit().putString(KEY_PDF, a.toString()).apply();
            // Returns the new state. The false from the catch below is indistinguishable from a
            // removal.
            return true;
        } catch (Exception e) { return false; }
    }

    public static List<PdfBm> getPdfBookmarks(Context c) {
        List<PdfBm> out = new ArrayList<>();
        if (c == null) return out;
        try {
            JSONArray a = readArr(prefs(c), KEY_PDF);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                // Elements that are not objects are skipped rather than ending the list.
                if (o != null) out.add(new PdfBm(o.optString("key"), o.optString("title")));
            }
        } catch (Exception ignored) {}
        return out;
    }

    // ─── GK bookmarks (key = context|question hash) ───

    public static String gkKey(String context, String question) {
        // Only the question's hashCode goes into the key, so two questions in one context with
        // equal hash codes map to the same bookmark.
        int h = question == null ? 0 : question.hashCode();
        // For example context "Polity" with a null question gives "Polity|0", and a null context
        // gives a key starting with "|".
        return (context == null ? "" : context) + "|" + h;
    }

    public static boolean isGkBookmarked(Context c, String key) {
        if (c == null || key == null) return false;
        try {
            JSONArray a = readArr(prefs(c), KEY_GK);
            for (int i = 0; i < a.length(); i++) {
                if (key.equals(a.optJSONObject(i).optString("key"))) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    public static boolean toggleGkBookmark(Context c, String key, String context, String questionHi) {
        if (c == null || key == null) return false;
        try {
            SharedPreferences sp = prefs(c);
            JSONArray a = readArr(sp, KEY_GK);
            for (int i = 0; i < a.length(); i++) {
                if (key.equals(a.optJSONObject(i).optString("key"))) {
                    a.remove(i);
                    sp.edit().putString(KEY_GK, a.toString()).apply();
                    return false;
                }
            }
            JSONObject o = new JSONObject();
            o.put("key", key);
            // The context becomes the title and the Hindi question text the detail, matching what
            // getGkBookmarks reads back.
            o.put("title", context == null ? "" : context);
            o.put("detail", questionHi == null ? "" : questionHi);
            a.put(o);
            sp.edit().putString(KEY_GK, a.toString()).apply();
            return true;
        } catch (Exception e) { return false; }
    }

    public static List<GkBm> getGkBookmarks(Context c) {
        List<GkBm> out = new ArrayList<>();
        if (c == null) return out;
        try {
            JSONArray a = readArr(prefs(c), KEY_GK);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o != null) out.add(new GkBm(o.optString("key"), o.optString("title"),
                        o.optString("detail")));
            }
        } catch (Exception ignored) {}
        return out;
    }

    public static final class PdfBm {
        public final String key, title;
        /**
         * Null fields are turned into "", so callers can use key and title without null checks.
         */
        PdfBm(String k, String t) { key = k == null ? "" : k; title = t == null ? "" : t; }
    }

    public static final class GkBm {
        public final String key, title, detail;
        GkBm(String k, String t, String d) {
            key = k == null ? "" : k; title = t == null ? "" : t; detail = d == null ? "" : d;
        }
    }
}
