package com.wellevex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * QuizHistory — हर पूरा हुए quiz attempt का लोकल लॉग, विषयवार score के साथ।
 *
 * Storage: SharedPreferences "psc_quiz" / key "quiz_history"
 * Format: JSON array of objects {date,bank,subject,topic,score,total}
 * Limit: अंतिम 200 अटेंप्ट (पुराने auto-evict)।
 */
public final class QuizHistory {

    private static final String PREFS = "psc_quiz";
    private static final String KEY_HISTORY = "quiz_history";
    private static final int MAX_ENTRIES = 200;

    private QuizHistory() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** आज की तारीख YYYY-MM-DD। */
    public static String today() {
        try {
            // Locale.US keeps the digits ASCII whatever the device locale. An empty string is
            // returned if formatting fails.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        } catch (Exception e) { return ""; }
    }

    /**
     * एक पूरे हुए अटेंप्ट का रिकॉर्ड सेव करें।
     * @param bank प्रश्न-बैंक का नाम
     * @param subject विषय
     * @param topic topic (न हो तो "")
     * @param score सही जवाबों की संख्या
     * @param total कुल प्रश्न
     */
    public static void record(Context ctx, String bank, String subject,
                              String topic, int score, int total) {
        // Without a context nothing is saved and no error is raised.
        if (ctx == null) return;
        try {
            SharedPreferences p = prefs(ctx);
            JSONArray arr;
            // A stored value that cannot be parsed is replaced by an empty array, so the old
            // history is overwritten on this save.
            try { arr = new JSONArray(p.getString(KEY_HISTORY, "[]")); }
            catch (Exception e) { arr = new JSONArray(); }

            JSONObject obj = new JSONObject();
            obj.put("date", today());
            obj.put("bank", bank == null ? "" : bank);
            obj.put("subject", subject == null ? "" : subject);
            obj.put("topic", topic == null ? "" : topic);
            obj.put("score", score);
            obj.put("total", total);
            arr.put(obj);

            while (arr.length() > MAX_ENTRIES) arr.remove(0);
            p.edit().putString(KEY_HISTORY, arr.toString()).apply();
        } catch (Exception ignored) {}
    }

    public static final class Entry {
        public final String date, bank, subject, topic;
        public final int score, total;
        public final double accuracy;
        Entry(String d, String b, String s, String t, int sc, int to) {
            date = d == null ? "" : d; bank = b == null ? "" : b;
            subject = s == null ? "" : s; topic = t == null ? "" : t;
            score = sc; total = to;
            // Percentage of correct answers; for example, 7 of 10 gives 70.0. A total of 0 gives 0
            // instead of dividing by zero.
            accuracy = total > 0 ? (score * 100.0 / total) : 0;
        }
    }

    /** सारी रिकॉर्ड सूची (पुरानी से नई के क्रम में)। */
    public static List<Entry> getAll(Context ctx) {
        List<Entry> out = new ArrayList<>();
        if (ctx == null) return out;
        try {
            JSONArray arr = new JSONArray(prefs(ctx).getString(KEY_HISTORY, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                // Non-object elements are skipped. Missing fields fall back to "" and 0.
                if (o == null) continue;
                out.add(new Entry(o.optString("date"), o.optString("bank"),
                        o.optString("subject"), o.optString("topic"),
                        o.optInt("score", 0), o.optInt("total", 0)));
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * विषयवार औसत सटीकता (0..100)। खाली subject "सामान्य" में गिना जाता है।
     */
    public static Map<String, Double> subjectAccuracy(Context ctx) {
        List<Entry> all = getAll(ctx);
        Map<String, double[]> acc = new LinkedHashMap<>();
        for (Entry e : all) {
            // Each attempt counts equally, whatever its size. For example, 1/1 and 0/9 average to
            // (100 + 0) / 2 = 50, not 10. Subjects keep first-seen order.
            String key = e.subject.isEmpty() ? "सामान्य" : e.subject;
            double[] v = acc.get(key);
            if (v == null) { v = new double[]{0, 0}; acc.put(key, v); }
            v[0] += e.accuracy;
            v[1] += 1;
        }
        Map<String, Double> out = new LinkedHashMap<>();
        for (Map.Entry<String, double[]> en : acc.entrySet()) {
            double[] v = en.getValue();
            out.put(en.getKey(), v[1] > 0 ? (v[0] / v[1]) : 0);
        }
        return out;
    }

    /**
     * topic के हिसाब से गलत उत्तरों की गिनती।
     * अगर topic नहीं है तो subject ही count होगा, और वह भी खाली हो तो "सामान्य"।
     */
    public static Map<String, Integer> topicMistakes(Context ctx) {
        Map<String, Integer> out = new LinkedHashMap<>();
        for (Entry e : getAll(ctx)) {
            int wrong = e.total - e.score;
            // Attempts with no wrong answers are skipped, and so is a score above total, which
            // would give a negative count.
            if (wrong <= 0) continue;
            // The topic is used first, then the subject, then the default bucket.
            String k = e.topic.isEmpty() ? e.subject : e.topic;
            if (k.isEmpty()) k = "सामान्य";
            Integer prev = out.get(k);
            out.put(k, (prev == null ? 0 : prev) + wrong);
        }
        return out;
    }
}
