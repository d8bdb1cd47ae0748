package com.wellevex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mistake book & bookmark system: ek self-contained local data store.
 *
 * Data SharedPreferences("psc_mistakebook") me ek JSON array ke roop me store hota hai
 * (key: "mistakes"). Har entry me question, options, correct index, explanation,
 * metadata (subject/topic/source/date), wrongCount, bookmarked, difficult, attempted,
 * aur ek optional "EN" variant (questionEn/optionsEn/explanationEn) hota hai.
 *
 * Public API:
 *  - makeId(...)
 *  - saveWrong(...) / saveUnattempted(...)
 *  - saveWrongEn(...) / saveUnattemptedEn(...)        (English-variant ke saath)
 *  - toggleBookmark / toggleDifficult / isBookmarked / isDifficult
 *  - getByFilter(ctx, FILTER_*)
 *  - remove / clearAll / count
 *  - bookmarkButton(ctx, btn, id)
 */
public final class MistakeBook {

    private MistakeBook() { }

    private static final String PREFS = "psc_mistakebook";
    private static final String KEY = "mistakes";
    private static final int MAX_ENTRIES = 500;

    public static final String FILTER_WRONG = "wrong";
    public static final String FILTER_UNATTEMPTED = "unattempted";
    public static final String FILTER_BOOKMARKED = "bookmarked";
    public static final String FILTER_DIFFICULT = "difficult";
    public static final String FILTER_ALL = "all";

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static JSONArray readArr(SharedPreferences p) {
        try {
            String s = p.getString(KEY, "[]");
            return new JSONArray(s);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private static void writeArr(SharedPreferences p, JSONArray a) {
        try { p.edit().putString(KEY, a.toString()).apply(); } catch (Exception e) { }
    }

    private static String today() {
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        } catch (Exception e) {
            return "";
        }
    }

    /** Stable-ish id: question text + options ka deterministic hash (dedup ke liye). */
    public static String makeId(String question, String[] options) {
        StringBuilder sb = new StringBuilder(question == null ? "" : question);
        if (options != null) {
            for (String o : options) sb.append('|').append(o == null ? "" : o);
        }
        return "mb_" + Integer.toHexString(sb.toString().hashCode());
    }

    private static JSONObject toJson(final Question q) {
        try {
            JSONObject o = new JSONObject();
            o.put("id", q.id);
            o.put("question", q.question);
            JSONArray arr = new JSONArray();
            for (String s : q.options) arr.put(s);
            o.put("options", arr);
            o.put("correctIndex", q.correctIndex);
            o.put("explanation", q.explanation);
            o.put("subject", q.subject);
            o.put("topic", q.topic);
            o.put("source", q.source);
            o.put("dateAdded", q.dateAdded);
            o.put("wrongCount", q.wrongCount);
            o.put("bookmarked", q.bookmarked);
            o.put("difficult", q.difficult);
            o.put("attempted", q.attempted);
            o.put("question_en", q.questionEn);
            JSONArray optEn = new JSONArray();
            for (String s : q.optionsEn) optEn.put(s);
            o.put("options_en", optEn);
            o.put("explanation_en", q.explanationEn);
            return o;
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static Question fromJson(JSONObject o) {
        if (o == null) return null;
        try {
            String id = o.optString("id");
            String question = o.optString("question");
            if (id.isEmpty() || question.isEmpty()) return null;
            JSONArray arr = o.optJSONArray("options");
            String[] options = new String[4];
            for (int i = 0; i < 4; i++) options[i] = arr != null ? arr.optString(i, "") : "";
            int correctIndex = o.optInt("correctIndex", 0);
            if (correctIndex < 0 || correctIndex > 3) correctIndex = 0;

            // EN fields (optional — jin entries me nahi hain unke liye empty)
            JSONArray optEn = o.optJSONArray("options_en");
            String[] optionsEn = new String[4];
            for (int i = 0; i < 4; i++) optionsEn[i] = optEn != null ? optEn.optString(i, "") : "";

            return new Question(
                    id,
                    question,
                    options,
                    correctIndex,
                    o.optString("explanation"),
                    o.optString("subject"),
                    o.optString("topic"),
                    o.optString("source"),
                    o.optString("dateAdded"),
                    o.optInt("wrongCount", 1),
                    o.optBoolean("bookmarked"),
                    o.optBoolean("difficult"),
                    o.optBoolean("attempted", true),
                    o.optString("question_en", ""),
                    optionsEn,
                    o.optString("explanation_en", "")
            );
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveWrong(Context ctx, String q, String[] opts, int ci, String ex,
                                 String sub, String top, String src) {
        save(ctx, q, opts, ci, ex, sub, top, src, true);
    }

    public static void saveUnattempted(Context ctx, String q, String[] opts, int ci, String ex,
                                       String sub, String top, String src) {
        save(ctx, q, opts, ci, ex, sub, top, src, false);
    }

    /**
     * English-variant saver: normal fields ke saath ek parallel EN-specific set
     * (qEn/opEn/exEn) bhi store hota hai.
     */
    public static void saveWrongEn(Context ctx, String q, String[] options, int ci, String ex,
                                   String sub, String top, String src,
                                   String qEn, String[] optionsEn, String exEn) {
        save(ctx, q, options, ci, ex, sub, top, src, true, qEn, optionsEn, exEn);
    }

    public static void saveUnattemptedEn(Context ctx, String q, String[] options, int ci, String ex,
                                         String sub, String top, String src,
                                         String qEn, String[] optionsEn, String exEn) {
        save(ctx, q, options, ci, ex, sub, top, src, false, qEn, optionsEn, exEn);
    }

    private static void save(final Context ctx, final String q, final String[] opts,
                             final int ci, final String ex, final String sub,
                             final String top, final String src, final boolean attempted) {
        save(ctx, q, opts, ci, ex, sub, top, src, attempted, null, null, null);
    }

    private static void save(final Context ctx, final String q, final String[] opts,
                             final int ci, final String ex, final String sub,
                             final String top, final String src, final boolean attempted,
                             final String qEn, final String[] optionsEn, final String exEn) {
        if (ctx == null || q == null || q.trim().isEmpty()) return;
        try {
            SharedPreferences p = prefs(ctx);
            JSONArray arr = readArr(p);
            String id = makeId(q, opts);

            // Dedup: same id mile toh wrongCount++ karein, naya entry na jodein.
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null && id.equals(o.optString("id"))) {
                    if (attempted) {
                        Question existing = fromJson(o);
                        int newCount = (existing != null && existing.attempted ? existing.wrongCount : 0) + 1;
                        o.put("wrongCount", newCount);
                        o.put("attempted", true);
                    }
                    o.put("dateAdded", today());
                    writeArr(p, arr);
                    return;
                }
            }

            // Nayi entry append karein.
            Question q2 = new Question(id, q, opts, ci, ex, sub, top, src, today(), 1,
                    false, false, attempted, qEn, optionsEn, exEn);
            arr.put(toJson(q2));

            // Cap the array — purane (beginning ke) entries hatayein.
            while (arr.length() > MAX_ENTRIES) arr.remove(0);
            writeArr(p, arr);
        } catch (Exception e) {
            // silent — koi bhi crash nahi hona chahiye
        }
    }

    public static boolean toggleBookmark(Context ctx, String id) {
        return toggleFlag(ctx, id, "bookmarked");
    }

    public static boolean toggleDifficult(Context ctx, String id) {
        return toggleFlag(ctx, id, "difficult");
    }

    private static boolean toggleFlag(Context ctx, String id, String key) {
        if (ctx == null || id == null) return false;
        try {
            SharedPreferences p = prefs(ctx);
            JSONArray arr = readArr(p);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null && id.equals(o.optString("id"))) {
                    boolean newVal = !o.optBoolean(key);
                    o.put(key, newVal);
                    writeArr(p, arr);
                    return newVal;
                }
            }
        } catch (Exception e) { }
        return false;
    }

    public static boolean isBookmarked(Context ctx, String id) {
        return flagOf(ctx, id, "bookmarked");
    }

    public static boolean isDifficult(Context ctx, String id) {
        return flagOf(ctx, id, "difficult");
    }

    private static boolean flagOf(Context ctx, String id, String key) {
        if (ctx == null || id == null) return false;
        try {
            JSONArray arr = readArr(prefs(ctx));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null && id.equals(o.optString("id"))) return o.optBoolean(key);
            }
        } catch (Exception e) { }
        return false;
    }

    public static List<Question> getByFilter(Context ctx, String filter) {
        List<Question> out = new ArrayList<>();
        if (ctx == null) return out;
        try {
            if (filter == null) filter = FILTER_WRONG;
            JSONArray arr = readArr(prefs(ctx));
            for (int i = 0; i < arr.length(); i++) {
                Question q = fromJson(arr.optJSONObject(i));
                if (q == null) continue;
                boolean keep;
                switch (filter) {
                    case FILTER_WRONG:       keep = q.attempted; break;
                    case FILTER_UNATTEMPTED: keep = !q.attempted; break;
                    case FILTER_BOOKMARKED:  keep = q.bookmarked; break;
                    case FILTER_DIFFICULT:   keep = q.difficult; break;
                    case FILTER_ALL:         keep = true; break;
                    default:                 keep = q.attempted; break;
                }
                if (keep) out.add(q);
            }
        } catch (Exception e) { }
        return out;
    }

    public static void remove(Context ctx, String id) {
        if (ctx == null || id == null) return;
        try {
            SharedPreferences p = prefs(ctx);
            JSONArray arr = readArr(p);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null && id.equals(o.optString("id"))) {
                    arr.remove(i);
                    writeArr(p, arr);
                    return;
                }
            }
        } catch (Exception e) { }
    }

    public static void clearAll(Context ctx) {
        if (ctx == null) return;
        try { prefs(ctx).edit().putString(KEY, "[]").apply(); } catch (Exception e) { }
    }

    public static int count(Context ctx) {
        if (ctx == null) return 0;
        try {
            return readArr(prefs(ctx)).length();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Ek ready-made "🔖" bookmark button wire karta hai: tap karne pe toggle hota hai,
     * label turant refresh hota hai (✅ agar bookmarked), aur ek chhota Toast dikhata hai.
     */
    public static void bookmarkButton(final Context ctx, final Button btn, final String id) {
        if (btn == null || ctx == null || id == null) return;
        try {
            btn.setAllCaps(false);
            refreshBookmarkLabel(ctx, btn, id);
            btn.setOnClickListener(v -> {
                try {
                    boolean nowBookmarked = toggleBookmark(ctx, id);
                    refreshBookmarkLabel(ctx, btn, id);
                    Toast.makeText(ctx,
                            nowBookmarked ? "🔖 Bookmark ho gaya" : "🔖 Bookmark hata diya",
                            Toast.LENGTH_SHORT).show();
                } catch (Exception e) { }
            });
        } catch (Exception e) { }
    }

    private static void refreshBookmarkLabel(Context ctx, Button btn, String id) {
        try {
            btn.setText(isBookmarked(ctx, id) ? "✅ 🔖" : "🔖");
        } catch (Exception e) { }
    }

    public static final class Question {
        public final String id;
        public final String question;
        public final String[] options;
        public final int correctIndex;
        public final String explanation;
        public final String subject;
        public final String topic;
        public final String source;
        public final String dateAdded;
        public final int wrongCount;
        public final boolean bookmarked;
        public final boolean difficult;
        public final boolean attempted;
        /** English (translated) question text — empty if not captured. */
        public final String questionEn;
        /** English options — empty entries if not captured. */
        public final String[] optionsEn;
        /** English explanation — empty if not captured. */
        public final String explanationEn;

        Question(String id, String question, String[] options, int correctIndex,
                 String explanation, String subject, String topic, String source,
                 String dateAdded, int wrongCount, boolean bookmarked, boolean difficult,
                 boolean attempted) {
            this(id, question, options, correctIndex, explanation, subject, topic, source,
                    dateAdded, wrongCount, bookmarked, difficult, attempted,
                    "", null, "");
        }

        Question(String id, String question, String[] options, int correctIndex,
                 String explanation, String subject, String topic, String source,
                 String dateAdded, int wrongCount, boolean bookmarked, boolean difficult,
                 boolean attempted, String questionEn, String[] optionsEn, String explanationEn) {
            this.id = id == null ? "" : id;
            this.question = question == null ? "" : question;
            String[] o = new String[4];
            for (int i = 0; i < 4; i++) {
                o[i] = (options != null && i < options.length && options[i] != null) ? options[i] : "";
            }
            this.options = o;
            this.correctIndex = correctIndex;
            this.explanation = explanation == null ? "" : explanation;
            this.subject = subject == null ? "" : subject;
            this.topic = topic == null ? "" : topic;
            this.source = source == null ? "" : source;
            this.dateAdded = dateAdded == null ? "" : dateAdded;
            this.wrongCount = wrongCount;
            this.bookmarked = bookmarked;
            this.difficult = difficult;
            this.attempted = attempted;

            this.questionEn = questionEn == null ? "" : questionEn;
            String[] oe = new String[4];
            for (int i = 0; i < 4; i++) {
                oe[i] = (optionsEn != null && i < optionsEn.length && optionsEn[i] != null) ? optionsEn[i] : "";
            }
            this.optionsEn = oe;
            this.explanationEn = explanationEn == null ? "" : explanationEn;
        }
    }
}
