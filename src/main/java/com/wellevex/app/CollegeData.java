/*
 * Parses two JSON arrays from the app's assets into plain model objects: colleges.json into
 * College, and degrees.json into Degree, where each Degree holds Semesters that hold Subjects.
 * Each list is built on first request and kept in a static field. `findDegree`, `groupByDistrict`
 * and `search` all read through those getters, so later calls reuse the same list instances.
 * Colleges name their degrees by short name, and `findDegree` resolves those against
 * `Degree.shortName`. A list that parses partly before an error is cached as it stands, while an
 * unreadable asset returns an empty list without caching, so the next call retries.
 */
package com.wellevex.app;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ★ COLLEGE DATA ★ "College Connect"
 *
 * राजस्थान के सरकारी कॉलेजों और उनके डिग्री पाठ्यक्रमों का डेटा लोड करता है।
 * दोनों JSON (colleges.json, degrees.json) assets/ से parse होते हैं और memory में cache होते हैं।
 */
public final class CollegeData {

    private CollegeData() {}

    // ══════════════════════════════════════════════════════════════════
    // DOMAIN MODELS
    // ══════════════════════════════════════════════════════════════════

    public static class College {
        /**
         * Fields start as empty strings, and optString yields an empty string for missing keys, so
         * string methods on them never meet null.
         */
        public String id = "";
        public String name = "";
        public String city = "";
        public String district = "";
        public String type = "";
        /**
         * Short degree names, matched case-insensitively against `Degree.shortName` by
         * `findDegree`.
         */
        public final List<String> degrees = new ArrayList<>();  // degree short names offered
    }

    public static class Degree {
        public String id = "";
        public String name = "";
        public String shortName = "";
        public String level = "";
        public String duration = "";
        public String desc = "";
        public final List<Semester> semesters = new ArrayList<>();
    }

    public static class Semester {
        /**
         * Semester number, taken from the JSON's n key or, when that is absent, from its 1-based
         * position in the semesters array.
         */
        public int n = 0;
        public final List<Subject> subjects = new ArrayList<>();
    }

    public static class Subject {
        public String name = "";
        public String pdfUrl = "";
        public final List<String> topics = new ArrayList<>();
    }

    // ══════════════════════════════════════════════════════════════════
    // CACHE
    // ══════════════════════════════════════════════════════════════════

    private static List<College> collegeCache = null;
    private static List<Degree> degreeCache = null;

    /**
     * Sizes the buffer from available(), loops until it is full or the stream ends, and decodes
     * only the bytes actually read as UTF-8; any exception gives null.
     */
    private static String readAsset(Context ctx, String name) {
        try {
            InputStream is = ctx.getAssets().open(name);
            int size = is.available();
            byte[] buffer = new byte[size];
            int read = 0, offset = 0;
            while (offset < size && (read = is.read(buffer, offset, size - offset)) >= 0) {
                offset += read;
            }
            is.close();
            return new String(buffer, 0, offset, "UTF-8");
        } catch (Exception e) { return null; }
    }

    /** सभी कॉलेज लोड करें */
    public static List<College> getColleges(Context ctx) {
        // Returns the same mutable list each time, so a caller that edits it changes what every
        // later caller sees.
        if (collegeCache != null) return collegeCache;
        List<College> list = new ArrayList<>();
        try {
            String json = readAsset(ctx, "colleges.json");
            // Returns before the cache assignment, so a missing asset is retried on the next call.
            if (json == null) return list;
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                College c = new College();
                c.id = o.optString("id");
                c.name = o.optString("name");
                c.city = o.optString("city");
                c.district = o.optString("district");
                c.type = o.optString("type");
                JSONArray da = o.optJSONArray("degrees");
                if (da != null) {
                    for (int j = 0; j < da.length(); j++) c.degrees.add(da.optString(j));
                }
                list.add(c);
            }
        } catch (Exception e) {
        }
        // Also reached after a parse error, so entries read before a malformed one are kept and
        // cached.
        collegeCache = list;
        return list;
    }

    /** सभी डिग्रियाँ लोड करें */
    public static List<Degree> getDegrees(Context ctx) {
        if (degreeCache != null) return degreeCache;
        List<Degree> list = new ArrayList<>();
        try {
            String json = readAsset(ctx, "degrees.json");
            if (json == null) return list;
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Degree d = new Degree();
                d.id = o.optString("id");
                d.name = o.optString("name");
                d.shortName = o.optString("short");
                d.level = o.optString("level");
                d.duration = o.optString("duration");
                d.desc = o.optString("desc");
                JSONArray sems = o.optJSONArray("semesters");
                if (sems != null) {
                    for (int j = 0; j < sems.length(); j++) {
                        // getJSONObject throws on a non-object entry, which ends the whole parse
                        // at that point and leaves the degrees read so far in the cache.
                        JSONObject so = sems.getJSONObject(j);
                        Semester sem = new Semester();
                        // Example: a third semester object lacking n gets 3.
                        sem.n = so.optInt("n", j + 1);
                        JSONArray subs = so.optJSONArray("subjects");
                        if (subs != null) {
                            for (int k = 0; k < subs.length(); k++) {
                                JSONObject subo = subs.getJSONObject(k);
                                Subject sub = new Subject();
                                sub.name = subo.optString("name");
                                sub.pdfUrl = subo.optString("pdf_url");
                                JSONArray topics = subo.optJSONArray("topics");
                                if (topics != null) {
                                    for (int t = 0; t < topics.length(); t++) {
                                        sub.topics.add(topics.optString(t));
                                    }
                                }
                                sem.subjects.add(sub);
                            }
                        }
                        d.semesters.add(sem);
                    }
                }
                list.add(d);
            }
        } catch (Exception e) {
        }
        degreeCache = list;
        return list;
    }

    /** short name से डिग्री ढूँढें (case-insensitive) */
    public static Degree findDegree(Context ctx, String shortName) {
        for (Degree d : getDegrees(ctx)) {
            // The first match in file order wins. A null shortName matches nothing, since
            // equalsIgnoreCase(null) is false, so the method returns null.
            if (d.shortName.equalsIgnoreCase(shortName)) return d;
        }
        return null;
    }

    /** कॉलेजों को ज़िले के आधार पर ग्रुप करें */
    public static Map<String, List<College>> groupByDistrict(Context ctx) {
        // LinkedHashMap keeps districts in the sorted order they were first met, so for example
        // Ajmer's list comes before Jaipur's.
        Map<String, List<College>> map = new LinkedHashMap<>();
        // Sorts a copy so the cached list keeps its file order.
        List<College> all = new ArrayList<>(getColleges(ctx));
        Collections.sort(all, new Comparator<College>() {
            @Override
            public int compare(College a, College b) {
                // String.compareTo is case-sensitive, so a district starting with a lowercase
                // letter sorts after all uppercase ones; ties are ordered by college name.
                int c = a.district.compareTo(b.district);
                if (c == 0) return a.name.compareTo(b.name);
                return c;
            }
        });
        for (College c : all) {
            List<College> list = map.get(c.district);
            if (list == null) {
                list = new ArrayList<>();
                map.put(c.district, list);
            }
            list.add(c);
        }
        return map;
    }

    /** खोज: यूज़र की क्वेरी से मिलते-जुलते कॉलेज */
    public static List<College> search(Context ctx, String query) {
        // A null or blank query leaves q empty, which matches every college. Otherwise the check
        // is a lowercase substring test, so jai finds a college whose city is Jaipur.
        String q = query == null ? "" : query.trim().toLowerCase();
        List<College> result = new ArrayList<>();
        for (College c : getColleges(ctx)) {
            if (q.isEmpty()
                || c.name.toLowerCase().contains(q)
                || c.city.toLowerCase().contains(q)
                || c.district.toLowerCase().contains(q)) {
                result.add(c);
            }
        }
        return result;
    }
}
