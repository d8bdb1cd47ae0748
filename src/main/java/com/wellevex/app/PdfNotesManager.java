package com.wellevex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bookmarks / PDF notes. Notes are grouped by {@code pdfId}.
 * Each note has text, timestamp, page number, plus an id and title.
 *
 * Storage: a single JSON array under one SharedPreferences key, fully offline.
 */
public class PdfNotesManager {

    private static final String PREFS = "psc_notes";
    /**
     * All notes live in one JSON string, so every write re-serializes the whole list.
     */
    private static final String KEY_NOTES = "notes_v1";

    /** One bookmark/note. */
    public static class Note {
        public String id;        // unique id
        public String pdfId;     // grouping key
        public int page;         // page number the note refers to
        public String title;     // short heading
        public String text;      // the note body
        public long updatedAt;   // epoch millis ("timestamp")

        Note(String id, String pdfId, int page, String title, String text, long updatedAt) {
            this.id = id; this.pdfId = pdfId; this.page = page;
            this.title = title == null ? "" : title;
            this.text = text == null ? "" : text;
            this.updatedAt = updatedAt;
        }

        JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("id", id);
                o.put("pdfId", pdfId);
                o.put("page", page);
                o.put("title", title);
                o.put("text", text);
                o.put("updatedAt", updatedAt);
            } catch (Exception ignored) {}
            return o;
        }

        static Note fromJson(JSONObject o) {
            return new Note(
                    o.optString("id", UUID.randomUUID().toString()),
                    o.optString("pdfId", ""),
                    o.optInt("page", 0),
                    o.optString("title", ""),
                    o.optString("text", ""),
                    o.optLong("updatedAt", System.currentTimeMillis()));
        }
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A missing key reads as "[]". Unparseable data reads as empty, and the next save overwrites
     * it.
     */
    private static JSONArray loadAll(Context c) {
        String raw = prefs(c).getString(KEY_NOTES, "[]");
        try {
            return new JSONArray(raw);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private static void saveAll(Context c, JSONArray arr) {
        prefs(c).edit().putString(KEY_NOTES, arr.toString()).apply();
    }

    /** Notes for one PDF, newest first. A null pdfId yields none. */
    public static List<Note> listNotes(Context c, String pdfId) {
        List<Note> out = new ArrayList<>();
        JSONArray arr = loadAll(c);
        // Reversed because addNote appends. The order is by creation, since updateNote edits
        // entries in place and never moves them.
        for (int i = arr.length() - 1; i >= 0; i--) {
            try {
                JSONObject o = arr.getJSONObject(i);
                // A null pdfId matches nothing. Notes added with a null pdfId are stored under "".
                if (pdfId == null || !pdfId.equals(o.optString("pdfId"))) continue;
                out.add(Note.fromJson(o));
            } catch (Exception ignored) {}
        }
        return out;
    }

    /** Add a note and return it. */
    public static Note addNote(Context c, String pdfId, int page, String title, String text) {
        // Negative pages are clamped to 0, here and in updateNote.
        Note n = new Note(UUID.randomUUID().toString(), pdfId == null ? "" : pdfId,
                Math.max(0, page), title, text, System.currentTimeMillis());
        JSONArray arr = loadAll(c);
        arr.put(n.toJson());
        saveAll(c, arr);
        return n;
    }

    /** Update an existing note by id. Returns true if it was found and changed. */
    public static boolean updateNote(Context c, String id, int page, String title, String text) {
        JSONArray arr = loadAll(c);
        int idx = findIndex(arr, id);
        // An unknown id returns false and writes nothing.
        if (idx < 0) return false;
        try {
            JSONObject o = arr.getJSONObject(idx);
            o.put("page", Math.max(0, page));
            o.put("title", title == null ? "" : title);
            o.put("text", text == null ? "" : text);
            o.put("updatedAt", System.currentTimeMillis());
            saveAll(c, arr);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Delete a note by id. Returns true if it existed. */
    public static boolean deleteNote(Context c, String id) {
        JSONArray arr = loadAll(c);
        int idx = findIndex(arr, id);
        if (idx < 0) return false;
        // Copies every entry except the first one with a matching id. Entries that are not JSON
        // objects are dropped from the rewrite.
        JSONArray next = new JSONArray();
        for (int i = 0; i < arr.length(); i++) {
            if (i == idx) continue;
            try { next.put(arr.getJSONObject(i)); } catch (Exception ignored) {}
        }
        saveAll(c, next);
        return true;
    }

    /** Total notes for a PDF — handy for a badge in the UI. */
    public static int countNotes(Context c, String pdfId) {
        return listNotes(c, pdfId).size();
    }

    private static int findIndex(JSONArray arr, String id) {
        for (int i = 0; i < arr.length(); i++) {
            try {
                // Returns the first match, and entries that are not objects are skipped.
                if (id.equals(arr.getJSONObject(i).optString("id"))) return i;
            } catch (Exception ignored) {}
        }
        return -1;
    }
}
