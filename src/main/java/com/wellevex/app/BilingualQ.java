package com.wellevex.app;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared helpers for the bilingual (Hindi + English) question system.
 *
 * Reads the English fields
 *   question_en               (String, q_en also accepted)
 *   options_en                (JSONArray of 4 Strings, same a/b/c/d order)
 *   explanation_en            (String)
 * and falls back to the Hindi fields when they are missing or blank.
 * Nothing here mutates a question JSON object — accessors are pure.
 */
public final class BilingualQ {

    private BilingualQ() {}

    public static final String PREFS = "psc_lang";
    public static final String KEY = "q_lang";

    /** false → Hindi (default), true → English. */
    public static boolean isEnglish(Context c) {
        if (c == null) return false;
        try {
            // A missing key defaults to "hi"; any stored value other than "en" means Hindi.
            return "en".equals(c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(KEY, "hi"));
        } catch (Exception e) {
            return false;
        }
    }

    public static void setEnglish(Context c, boolean en) {
        if (c == null) return;
        try {
            c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putString(KEY, en ? "en" : "hi").apply();
        } catch (Exception e) {
            // swallow — preference is best-effort, never crash the app
        }
    }

    /**
     * True if this question carries a non-blank English question text.
     */
    public static boolean hasEnglish(JSONObject q) {
        if (q == null) return false;
        try {
            // questionEn never returns null, and a blank English text counts as absent.
            return !questionEn(q).isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /** Question text in the active language (EN only if available). */
    public static String text(JSONObject q, boolean english) {
        if (q == null) return "";
        try {
            if (english) {
                String en = questionEn(q);
                if (!en.isEmpty()) return en;
            }
            // Falls back to "question", then "q", then "".
            return q.optString("question", q.optString("q", ""));
        } catch (Exception e) {
            return "";
        }
    }

    /** Option label at visual a/b/c/d (0-3) in the active language (EN only if available). */
    public static String option(JSONObject q, int idx, boolean english) {
        // An index outside 0..3 yields "" without reading the arrays.
        if (q == null || idx < 0 || idx > 3) return "";
        try {
            if (english) {
                JSONArray en = q.optJSONArray("options_en");
                if (en != null) {
                    // The fallback is per option. A blank English option at one index shows the
                    // Hindi option at that index, while the others stay English.
                    String s = en.optString(idx, "").trim();
                    if (!s.isEmpty()) return s;
                }
            }
            JSONArray hi = q.optJSONArray("options");
            // Hindi options are returned untrimmed, unlike the English ones.
            return (hi != null) ? hi.optString(idx, "") : "";
        } catch (Exception e) {
            return "";
        }
    }

    /** Explanation in the active language (EN only if available). */
    public static String explanation(JSONObject q, boolean english) {
        if (q == null) return "";
        try {
            if (english) {
                String en = q.optString("explanation_en", "").trim();
                if (!en.isEmpty()) return en;
            }
            return q.optString("explanation", "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Build a question JSONObject in the {question, options, explanation}
     * shape, with EN fields added ONLY when a non-blank English question is
     * supplied. `options_en` is only added when exactly four English options
     * are given, in the same order as the Hindi options.
     */
    public static JSONObject wrap(String qHi, String[] optHi, String expHi,
                                  String qEn, String[] optEn, String expEn) {
        JSONObject o = new JSONObject();
        try {
            o.put("question", qHi == null ? "" : qHi);
            JSONArray oh = new JSONArray();
            if (optHi != null) { for (String s : optHi) oh.put(s == null ? "" : s); }
            o.put("options", oh);
            o.put("explanation", expHi == null ? "" : expHi);
            // A blank English question drops all _en fields, even when English options or an
            // explanation are supplied.
            if (qEn != null && !qEn.trim().isEmpty()) {
                o.put("question_en", qEn);
                // English options are kept only when exactly four are given; the Hindi array
                // length is not checked.
                if (optEn != null && optEn.length == 4) {
                    JSONArray ae = new JSONArray();
                    for (String s : optEn) ae.put(s == null ? "" : s);
                    o.put("options_en", ae);
                }
                // Always written alongside question_en, possibly as "". explanation() treats "" as
                // missing and shows the Hindi text.
                o.put("explanation_en", expEn == null ? "" : expEn);
            }
        } catch (Exception e) {
            // keep whatever was built so far
        }
        return o;
    }

    private static String questionEn(JSONObject q) {
        // question_en takes precedence over q_en; both are trimmed.
        String a = q.optString("question_en", "").trim();
        if (!a.isEmpty()) return a;
        String b = q.optString("q_en", "").trim();
        if (!b.isEmpty()) return b;
        return "";
    }
}
