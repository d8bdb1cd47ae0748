package com.wellevex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * भर्ती / परीक्षा / एडमिशन अलर्ट का डेटा — jobs.json parse, ऑफलाइन कैश और
 * "देखा गया" स्टेट (JobAlertsActivity और JobAlarmReceiver दोनों के लिए)।
 */
public final class JobData {

    private JobData() {}

    private static final String PREFS = "psc_jobs";

    public static class JobUpdate {
        public String date = "", text = "", type = "";
    }

    public static class Job {
        public String id = "", type = "", title = "", organization = "", posts = "", fees = "",
                qualification = "", applyStart = "", lastDate = "", examDate = "", admitCard = "",
                result = "", status = "", applyLink = "";
        public final List<JobUpdate> updates = new ArrayList<>();
    }

    /** [{id, type, title, …, updates}] → Job list; बिना id/title वाले छोड़ दिए जाते हैं, खराब JSON → खाली। */
    public static List<Job> parseJobs(String json) {
        List<Job> list = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                Job j = new Job();
                j.id = o.optString("id");
                j.type = o.optString("type", "sarkari_job");
                j.title = o.optString("title");
                j.organization = o.optString("organization");
                j.posts = o.optString("posts");
                j.fees = o.optString("fees");
                j.qualification = o.optString("qualification");
                j.applyStart = o.optString("applyStart");
                j.lastDate = o.optString("lastDate");
                j.examDate = o.optString("examDate");
                j.admitCard = o.optString("admitCard");
                j.result = o.optString("result");
                j.status = o.optString("status", "active");
                j.applyLink = o.optString("applyLink");
                JSONArray ua = o.optJSONArray("updates");
                if (ua != null) for (int k = 0; k < ua.length(); k++) {
                    JSONObject uo = ua.optJSONObject(k);
                    if (uo == null) continue;
                    JobUpdate u = new JobUpdate();
                    u.date = uo.optString("date");
                    u.text = uo.optString("text");
                    u.type = uo.optString("type", "general");
                    j.updates.add(u);
                }
                if (!j.id.isEmpty() && !j.title.isEmpty()) list.add(j);
            }
        } catch (Exception ignored) {}
        return list;
    }

    public static String typeLabel(String type) {
        if ("private_job".equals(type)) return "प्राइवेट नौकरी";
        if ("exam".equals(type)) return "परीक्षा";
        if ("admission".equals(type)) return "एडमिशन";
        return "सरकारी नौकरी";
    }

    public static String postsLabel(String type) {
        return "admission".equals(type) ? "सीटें" : "पद";
    }

    /** "2026-03-05" → "5 मार्च 2026" */
    public static String prettyDate(String d) {
        return CurrentAffairsData.prettyDate(d);
    }

    /** आज से date तक के दिन; बीती या न पढ़ी जा सकने वाली तारीख़ पर ऋणात्मक। */
    public static int daysUntil(String date) {
        Date d = parse(date);
        if (d == null) return -1;
        return (int) Math.round((d.getTime() - today().getTime()) / 86400000.0);
    }

    /** date पिछले `days` दिनों (आज सहित) में है? */
    public static boolean isRecent(String date, int days) {
        Date d = parse(date);
        if (d == null) return false;
        long ago = Math.round((today().getTime() - d.getTime()) / 86400000.0);
        return ago >= 0 && ago <= days;
    }

    private static Date parse(String date) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            f.setLenient(false);
            return f.parse(date);
        } catch (Exception e) { return null; }
    }

    private static Date today() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    // ── कैश ──
    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getCache(Context ctx) { return prefs(ctx).getString("cache", null); }

    public static void saveCache(Context ctx, String json) {
        prefs(ctx).edit().putString("cache", json).apply();
    }

    // ── देखा गया स्टेट ──
    public static String updateKey(String jobId, JobUpdate u) {
        return jobId + "|" + u.date + "|" + u.type + "|" + u.text.hashCode();
    }

    public static String lastDateKey(String jobId, String lastDate) {
        return jobId + "|" + lastDate;
    }

    private static Set<String> getSet(Context ctx, String key) {
        return new HashSet<>(prefs(ctx).getStringSet(key, new HashSet<String>()));
    }

    public static Set<String> getSeenIds(Context ctx) { return getSet(ctx, "seen_ids"); }
    public static Set<String> getSeenUpdates(Context ctx) { return getSet(ctx, "seen_updates"); }
    public static Set<String> getLastDateNotified(Context ctx) { return getSet(ctx, "last_date_notified"); }

    public static void putSeenIds(Context ctx, Set<String> s) { prefs(ctx).edit().putStringSet("seen_ids", s).apply(); }
    public static void putSeenUpdates(Context ctx, Set<String> s) { prefs(ctx).edit().putStringSet("seen_updates", s).apply(); }
    public static void putLastDateNotified(Context ctx, Set<String> s) { prefs(ctx).edit().putStringSet("last_date_notified", s).apply(); }

    /** स्क्रीन पर दिखी सब भर्तियाँ और उनके अपडेट "देखे गए" — अलार्म इन पर सूचना नहीं देगा। */
    public static void markAllSeen(Context ctx, List<Job> jobs) {
        Set<String> ids = getSeenIds(ctx);
        Set<String> upd = getSeenUpdates(ctx);
        for (Job j : jobs) {
            ids.add(j.id);
            for (JobUpdate u : j.updates) upd.add(updateKey(j.id, u));
        }
        putSeenIds(ctx, ids);
        putSeenUpdates(ctx, upd);
    }

    public static boolean isInitialized(Context ctx) { return prefs(ctx).getBoolean("initialized", false); }

    public static void markInitialized(Context ctx) { prefs(ctx).edit().putBoolean("initialized", true).apply(); }
}
