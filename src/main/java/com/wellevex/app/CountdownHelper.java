package com.wellevex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

/**
 * ⏳ Exam countdown — exam ka naam aur tareekh (local midnight, ms) save rakhta hai.
 * getDaysLeft: 0 = aaj, negative = nikal gaya, Long.MIN_VALUE = set nahi.
 */
public final class CountdownHelper {

    private static final String PREFS = "psc_countdown";
    private static final String KEY_NAME = "exam_name";
    private static final String KEY_DATE = "exam_date";

    private CountdownHelper() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void save(Context c, String name, long dateMs) {
        sp(c).edit().putString(KEY_NAME, name == null ? "" : name)
                .putLong(KEY_DATE, midnight(dateMs)).apply();
    }

    public static boolean isSet(Context c) {
        return sp(c).getLong(KEY_DATE, 0) > 0;
    }

    public static String getExamName(Context c) {
        return sp(c).getString(KEY_NAME, "");
    }

    public static long getExamDate(Context c) {
        return sp(c).getLong(KEY_DATE, 0);
    }

    public static long getDaysLeft(Context c) {
        if (!isSet(c)) return Long.MIN_VALUE;
        long diff = getExamDate(c) - midnight(System.currentTimeMillis());
        return Math.round(diff / 86400000.0);
    }

    private static long midnight(long ms) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ms);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }
}
