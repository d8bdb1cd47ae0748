/*
 * Parses a JSON array of news entries into items, maps category codes to Hindi labels and icons,
 * groups items by category, and keeps the raw JSON, its save time and a set of bookmark keys in
 * one private SharedPreferences file. cacheFresh reads the time written by saveCache, so it stays
 * false until saveCache has run once. Bookmarks store NewsItem.key values, so a bookmark matches
 * an item again only while that item's date and title stay the same.
 */
package com.wellevex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Current Affairs Data — current-affairs.json को parse करती है।
 * Offline cache + Bookmark SharedPreferences में।
 */
public class CurrentAffairsData {

    public static final String JSON_URL =
        "https://news-portal.example/current-affairs.json";

    private static final String PREFS       = "psc_current_affairs";
    private static final String KEY_BOOKMARKS = "bookmarks";
    private static final String KEY_CACHE   = "json_cache";
    private static final String KEY_CACHE_TS= "json_cache_ts";
    /**
     * 12 × 60 × 60 × 1000 = 43,200,000 ms.
     */
    private static final long   CACHE_TTL_MS = 12 * 60 * 60 * 1000L; // 12 घंटे

    /**
     * key stays null until parse sets it, and parse sets it only on items with a non-empty title.
     */
    public static class NewsItem {
        public String key;
        public String title   = "";
        public String date    = "";
        public String detail  = "";
        public String category= "";
    }

    /** JSON string से NewsItem list बनाता है */
    public static List<NewsItem> parse(String json) {
        List<NewsItem> list = new ArrayList<>();
        try {
            // A null or non-array input throws here and the catch returns the empty list; a
            // failure later keeps the items already added.
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                // Array entries that are not JSON objects are skipped rather than ending the loop.
                if (o == null) continue;
                NewsItem n = new NewsItem();
                n.title    = o.optString("title",    "").trim();
                n.date     = o.optString("date",     "").trim();
                n.detail   = o.optString("detail",   "").trim();
                n.category = o.optString("category", "").trim();
                if (!n.title.isEmpty()) {
                    // The key is the date, a bar, then the title's hashCode, so two items with
                    // equal date and title share one key; an empty date gives a key that starts
                    // with "|".
                    n.key = n.date + "|" + n.title.hashCode();
                    list.add(n);
                }
            }
        } catch (Exception ignored) {}
        return list;
    }

    /** Category के हिंदी नाम */
    public static String categoryName(String cat) {
        // null maps to the general label, and any unknown code is returned unchanged as its own
        // label.
        if (cat == null) return "सामान्य";
        switch (cat) {
            case "rashtriya":          return "राष्ट्रीय";
            case "antarrashtriya":     return "अंतरराष्ट्रीय";
            case "rajasthan":          return "राजस्थान";
            case "rajya":              return "राज्य";
            case "arthvyavastha":      return "अर्थव्यवस्था";
            case "khel":               return "खेल";
            case "vigyan":             return "विज्ञान-तकनीक";
            case "raksha":             return "रक्षा";
            case "yojana":             return "योजनाएँ";
            case "puraskar":           return "पुरस्कार";
            case "niyukti":            return "नियुक्तियाँ";
            case "sammelan":           return "सम्मेलन";
            case "mahatvapurna-divas": return "महत्वपूर्ण दिवस";
            case "divas":              return "महत्वपूर्ण दिवस";
            case "banking":            return "बैंकिंग";
            case "shiksha":            return "शिक्षा";
            default:                   return cat;
        }
    }

    /** Category के icons */
    public static String categoryIcon(String cat) {
        if (cat == null) return "📰";
        switch (cat) {
            case "rashtriya":          return "🇮🇳";
            case "antarrashtriya":     return "🌍";
            case "rajasthan":          return "🏰";
            case "rajya":              return "🏰";
            case "arthvyavastha":      return "💰";
            case "khel":               return "🏏";
            case "vigyan":             return "🔬";
            case "raksha":             return "🛡️";
            case "yojana":             return "📜";
            case "puraskar":           return "🏆";
            case "niyukti":            return "📋";
            case "sammelan":           return "🤝";
            case "mahatvapurna-divas": return "📅";
            case "divas":              return "📅";
            case "banking":            return "💰";
            case "shiksha":            return "🎓";
            default:                   return "📰";
        }
    }

    /** category के अनुसार group करना */
    public static Map<String, List<NewsItem>> groupByCategory(List<NewsItem> items) {
        // LinkedHashMap keeps categories in the order they first appear in items, and each list
        // keeps the items' input order.
        Map<String, List<NewsItem>> map = new LinkedHashMap<>();
        for (NewsItem n : items) {
            String cat = (n.category != null && !n.category.isEmpty())
                ? n.category : "samanya";
            List<NewsItem> lst = map.get(cat);
            if (lst == null) { lst = new ArrayList<>(); map.put(cat, lst); }
            lst.add(n);
        }
        return map;
    }

    // ── Offline Cache ──────────────────────────────────────────
    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void saveCache(Context ctx, String json) {
        // Both the JSON and its timestamp go in one edit, so they are replaced together; apply
        // writes to disk in the background.
        prefs(ctx).edit()
            .putString(KEY_CACHE, json)
            .putLong(KEY_CACHE_TS, System.currentTimeMillis())
            .apply();
    }

    public static String loadCache(Context ctx) {
        return prefs(ctx).getString(KEY_CACHE, null);
    }

    public static boolean cacheFresh(Context ctx) {
        long ts = prefs(ctx).getLong(KEY_CACHE_TS, 0L);
        // A timestamp of 0 means nothing was saved. Saved 11 hours ago gives 39,600,000 <
        // 43,200,000, so true; 13 hours ago gives 46,800,000, so false.
        return ts > 0 && (System.currentTimeMillis() - ts) < CACHE_TTL_MS;
    }

    // ── Bookmarks ──────────────────────────────────────────────
    public static Set<String> getBookmarks(Context ctx) {
        // Copies the stored set, because the set getStringSet returns must not be changed in
        // place; callers may edit the copy without touching storage.
        return new HashSet<>(
            prefs(ctx).getStringSet(KEY_BOOKMARKS, new HashSet<String>()));
    }

    public static boolean isBookmarked(Context ctx, String key) {
        return prefs(ctx).getStringSet(KEY_BOOKMARKS, new HashSet<String>()).contains(key);
    }

    public static void toggleBookmark(Context ctx, String key) {
        Set<String> bm = new HashSet<>(
            prefs(ctx).getStringSet(KEY_BOOKMARKS, new HashSet<String>()));
        // Toggling the same key twice leaves the stored set as it was.
        if (bm.contains(key)) bm.remove(key); else bm.add(key);
        // The changed copy is written back so the new set is stored.
        prefs(ctx).edit().putStringSet(KEY_BOOKMARKS, bm).apply();
    }

    /** yyyy-MM-dd तारीख़ को Hindi में format करें: "दिन महीना साल" */
    public static String prettyDate(String d) {
        try {
            // Parts "Y", "07", "05" give "5 जुलाई Y", since parseInt drops the leading zero of the
            // day.
            String[] p = d.split("-");
            if (p.length != 3) return d;
            int m = Integer.parseInt(p[1]);
            // Index 0 is empty so month numbers 1–12 index directly; month 0 gives an empty name,
            // and month 13 or above throws and returns the input unchanged.
            String[] mon = {"","जनवरी","फ़रवरी","मार्च","अप्रैल","मई","जून",
                            "जुलाई","अगस्त","सितंबर","अक्टूबर","नवंबर","दिसंबर"};
            return Integer.parseInt(p[2]) + " " + mon[m] + " " + p[0];
        } catch (Exception e) { return d; }
    }
}
