/*
 * Generates, stores and reads back a day-by-day study plan in a private SharedPreferences file.
 * setPlan normalizes the exam date and subject list, asks generatePlan for one PlanDay per day
 * from today up to the day before the exam, and saves the plan as JSON via toJson. loadPlan
 * rebuilds it, and hasPlan, getTodayPlan and getPlanProgress each reload it on every call and
 * compare against today's local midnight. Public methods catch exceptions and return false, null,
 * an empty plan or {0, 0} instead of throwing.
 */
package com.wellevex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** All study-plan logic: stores + generates a day-wise plan. */
public class StudyPlanManager {
    private StudyPlanManager() {}

    private static final String PREFS = "psc_plan";
    private static final String KEY_JSON = "plan_json";
    private static final String KEY_EXAM = "plan_exam_date";
    private static final String KEY_SUBJECTS = "plan_subjects";
    /**
     * Milliseconds in a 24-hour day; generatePlan divides by it and rounds, so a 23- or 25-hour
     * day across a daylight-saving change still counts as one day.
     */
    private static final long DAY_MS = 86400000L;

    public static final List<String> DEFAULT_SUBJECTS = Arrays.asList(
            "इतिहास","राजनीति विज्ञान","समाजशास्त्र","हिंदी","English");

    /**
     * date holds a local-midnight timestamp; getTodayPlan matches it to today's midnight by exact
     * equality, so stored dates must come from midnight().
     */
    public static final class PlanDay {
        public long date;
        public String subject = "";
        public final List<String> tasks = new ArrayList<>();
    }
    public static final class Plan {
        public long examDate;
        public final List<String> subjects = new ArrayList<>();
        public final List<PlanDay> days = new ArrayList<>();
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Midnight (00:00:00.000 local) for the given time. */
    public static long midnight(long timeMillis) {
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(timeMillis);
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Build + persist a plan. subjects null/empty → DEFAULT_SUBJECTS. False when no day is left. */
    public static boolean setPlan(Context c, long examDateMillis, List<String> subjects) {
        try {
            // A positive date is snapped to midnight. Zero or negative falls back to the
            // CountdownHelper exam date, taken as returned, when one is set; otherwise it stays 0,
            // which makes generatePlan return no days and this method return false.
            long ex = examDateMillis > 0 ? midnight(examDateMillis) : 0;
            if (ex <= 0 && CountdownHelper.isSet(c)) ex = CountdownHelper.getExamDate(c);
            List<String> subs = new ArrayList<>();
            // Subjects are trimmed, and blank or null entries are dropped; duplicates are kept and
            // appear in the rotation more than once.
            if (subjects != null) for (String s : subjects) if (s != null && !s.trim().isEmpty()) subs.add(s.trim());
            if (subs.isEmpty()) subs.addAll(DEFAULT_SUBJECTS);
            Plan plan = generatePlan(ex, subs);
            // Nothing is written when the exam is today or already past, so an existing stored
            // plan stays untouched.
            if (plan.days.isEmpty()) return false;
            // The exam date and subject list are also stored under their own keys beside the full
            // JSON; only KEY_JSON is read back by loadPlan.
            prefs(c).edit().putLong(KEY_EXAM, ex)
                    .putString(KEY_SUBJECTS, new JSONArray(subs).toString())
                    .putString(KEY_JSON, toJson(plan)).apply();
            return true;
        } catch (Exception ignored) { return false; }
    }

    /** Generate a plan: one PlanDay per day from today → exam day. */
    public static Plan generatePlan(long examDateMillis, List<String> subjects) {
        Plan plan = new Plan();
        try {
            plan.examDate = examDateMillis;
            if (subjects != null) plan.subjects.addAll(subjects);
            if (plan.examDate <= 0 || plan.subjects.isEmpty()) return plan;
            long today = midnight(System.currentTimeMillis());
            // Example: from today's midnight to an exam midnight three days later gives 3,
            // producing entries for today, tomorrow and the day after; the exam day itself gets no
            // entry.
            long daysLeft = Math.round((plan.examDate - today) / (double) DAY_MS);
            if (daysLeft <= 0) return plan;
            for (int i = 0; i < daysLeft; i++) {
                PlanDay pd = new PlanDay();
                Calendar cal = Calendar.getInstance(); cal.setTimeInMillis(today); cal.add(Calendar.DAY_OF_MONTH, i);
                pd.date = midnight(cal.getTimeInMillis());
                // Subjects rotate by index: with the five defaults, day 0 and day 5 both get the
                // first subject, and day 6 gets the second.
                pd.subject = plan.subjects.get(i % plan.subjects.size());
                pd.tasks.add("📖 " + pd.subject + " — theory revision");
                pd.tasks.add("✍️ 20 quiz questions (" + pd.subject + ")");
                pd.tasks.add("🔁 कल के weak topics revise करो");
                plan.days.add(pd);
            }
        } catch (Exception ignored) {}
        return plan;
    }

    public static Plan loadPlan(Context c) {
        try {
            String j = prefs(c).getString(KEY_JSON, "");
            // Absent or empty JSON, including the empty string toJson returns on failure, means no
            // plan.
            if (j == null || j.isEmpty()) return null;
            JSONObject o = new JSONObject(j);
            Plan p = new Plan();
            // Missing fields default to 0 or an empty string, and a day entry that is not an
            // object is skipped rather than failing the whole load.
            p.examDate = o.optLong("exam_date", 0);
            JSONArray subs = o.optJSONArray("subjects");
            if (subs != null) for (int i = 0; i < subs.length(); i++) p.subjects.add(subs.optString(i, ""));
            JSONArray days = o.optJSONArray("days");
            if (days != null) for (int i = 0; i < days.length(); i++) {
                JSONObject d = days.optJSONObject(i);
                if (d == null) continue;
                PlanDay pd = new PlanDay();
                pd.date = d.optLong("date", 0);
                pd.subject = d.optString("subject", "");
                JSONArray tasks = d.optJSONArray("tasks");
                if (tasks != null) for (int t = 0; t < tasks.length(); t++) pd.tasks.add(tasks.optString(t, ""));
                p.days.add(pd);
            }
            return p;
        } catch (Exception e) { return null; }
    }

    private static String toJson(Plan p) {
        try {
            JSONObject o = new JSONObject();
            o.put("exam_date", p.examDate);
            JSONArray subs = new JSONArray(); for (String s : p.subjects) subs.put(s); o.put("subjects", subs);
            JSONArray days = new JSONArray();
            for (PlanDay d : p.days) {
                JSONObject dj = new JSONObject(); dj.put("date", d.date); dj.put("subject", d.subject);
                JSONArray tasks = new JSONArray(); for (String t : d.tasks) tasks.put(t); dj.put("tasks", tasks);
                days.put(dj);
            }
            o.put("days", days); return o.toString();
        } catch (Exception e) { return ""; }
    }

    /** True if plan exists + has ≥1 day + examDate today or later. */
    public static boolean hasPlan(Context c) {
        try {
            Plan p = loadPlan(c);
            if (p == null || p.days.isEmpty()) return false;
            // Compares examDate rather than the last plan day, so the plan still counts on the
            // exam day even though no PlanDay matches it.
            return p.examDate >= midnight(System.currentTimeMillis());
        } catch (Exception e) { return false; }
    }

    /** Plan entry for today, or null. */
    public static PlanDay getTodayPlan(Context c) {
        try {
            Plan p = loadPlan(c);
            if (p == null || p.days.isEmpty()) return null;
            long today = midnight(System.currentTimeMillis());
            if (p.examDate < today) return null;
            for (PlanDay d : p.days) if (d.date == today) return d;
            return null;
        } catch (Exception e) { return null; }
    }

    /** [daysCompleted, totalDays] — completed = days strictly before today. */
    public static int[] getPlanProgress(Context c) {
        try {
            Plan p = loadPlan(c);
            if (p == null) return new int[]{0, 0};
            long today = midnight(System.currentTimeMillis());
            int completed = 0;
            // Counts days strictly before today; once the exam is past, every day counts and the
            // result is {n, n}.
            for (PlanDay d : p.days) if (d.date < today) completed++;
            return new int[]{completed, p.days.size()};
        } catch (Exception e) { return new int[]{0, 0}; }
    }

    /** Delete the stored plan. */
    public static void clearPlan(Context c) {
        // Removes all three keys written by setPlan, after which loadPlan returns null.
        try { prefs(c).edit().remove(KEY_JSON).remove(KEY_EXAM).remove(KEY_SUBJECTS).apply(); }
        catch (Exception ignored) {}
    }
}
