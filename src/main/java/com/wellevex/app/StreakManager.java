package com.wellevex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 🔥 STREAK MANAGER — app kitne din se daily khol rahe ho ka counter.
 *
 * Har app-open par record karta hai — agar pichla open KAL se ho toh
 * streak badhta hai, varna reset hota hai. Data phone par hi hai
 * (SharedPreferences) — koi internet ki zaroorat nahi.
 *
 * Public API:
 *   StreakManager.recordOpen(ctx) — app open par call karo (idempotent)
 *   StreakManager.getStreak(ctx)  — current streak count (int)
 *   StreakManager.getLastOpen(ctx) — last open date "yyyy-MM-dd"
 */
public class StreakManager {

    private static final String PREFS    = "psc_profile";
    private static final String KEY_STREAK = "streak_count";
    private static final String KEY_LAST   = "last_open_date";

    /**
     * App open par call karo. Aaj pehli baar opened hai?
     * Toh streak check karo — kal khola tha? toh +1 / reset 1.
     * Sirf ek baar din mein badhega. Same din mein tap toh nothing change.
     */
    public static void recordOpen(Context ctx) {
        if (ctx == null) return;
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Dates use the device's default time zone and Locale.US, so digits are ASCII and
            // string equality compares calendar days.
            String today     = todayStr();
            String lastOpen  = sp.getString(KEY_LAST, "");

            // Same din → koi badlaav nahi
            if (today.equals(lastOpen)) return;

            // This point is reached at most once per calendar day, so repeat opens on the same day
            // never raise the count.
            int streak = sp.getInt(KEY_STREAK, 0);
            // Kal khola tha? To +1, varna reset se 1
            String yesterday = yesterdayStr();
            // For example, a streak of 4 with last open yesterday becomes 5. Any older date, or no
            // date at all, gives 1.
            if (yesterday.equals(lastOpen)) streak += 1;
            else                            streak  = 1;

            sp.edit()
                .putString(KEY_LAST, today)
                .putInt(KEY_STREAK, streak)
                .apply();
        } catch (Exception ignored) {}
    }

    /** Current streak count return karo. */
    public static int getStreak(Context ctx) {
        if (ctx == null) return 0;
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            return sp.getInt(KEY_STREAK, 0);
        } catch (Exception ignored) {}
        return 0;
    }

    /** Last open date "yyyy-MM-dd" format mein. */
    public static String getLastOpen(Context ctx) {
        if (ctx == null) return "";
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            return sp.getString(KEY_LAST, "");
        } catch (Exception ignored) {}
        return "";
    }

    // ─── Private helpers ──────────────────────────────────────────

    private static String todayStr() {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            return sdf.format(Calendar.getInstance().getTime());
        } catch (Exception ignored) {}
        return "";
    }

    private static String yesterdayStr() {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Calendar c = Calendar.getInstance();
            // add() rolls across month and year boundaries, so on the first day of a year this
            // gives the last day of the previous year.
            c.add(Calendar.DAY_OF_YEAR, -1);
            return sdf.format(c.getTime());
        } catch (Exception ignored) {}
        return "";
    }
}
