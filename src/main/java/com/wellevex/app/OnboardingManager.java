package com.wellevex.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * ONBOARDING MANAGER
 * ─────────────────────────────────────────────────────────────────────────────
 * Persists a flag + user preferences in SharedPreferences.
 *
 * Keys stored:
 *   onboarding_done  (boolean)
 *   user_name        (string)
 *   target_exam      (string)
 *   language         (string)
 *   daily_hours      (string)
 */
public class OnboardingManager {

    /**
     * MODE_PRIVATE keeps this file readable only by the app.
     */
    private static final String PREFS         = "onboarding_prefs";
    public  static final String KEY_DONE       = "onboarding_done";
    public  static final String KEY_NAME       = "user_name";
    public  static final String KEY_EXAM       = "target_exam";
    public  static final String KEY_LANG       = "language";
    public  static final String KEY_HOURS      = "daily_hours";

    private OnboardingManager() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Returns true if the user has already completed onboarding */
    public static boolean isDone(Context ctx) {
        return prefs(ctx).getBoolean(KEY_DONE, false);
    }

    public static String getUserName(Context ctx) {
        // This default is returned until save runs.
        return prefs(ctx).getString(KEY_NAME, "विद्यार्थी");
    }

    public static String getTargetExam(Context ctx) {
        return prefs(ctx).getString(KEY_EXAM, "");
    }

    public static String getLanguage(Context ctx) {
        // Matches LANGS[0] in OnboardingActivity, the wizard's initial choice.
        return prefs(ctx).getString(KEY_LANG, "हिंदी");
    }

    public static String getDailyHours(Context ctx) {
        // Matches HOURS[1] in OnboardingActivity, the wizard's initial choice.
        return prefs(ctx).getString(KEY_HOURS, "2 घंटे");
    }

    /** Saves all user preferences and marks onboarding as complete */
    public static void save(Context ctx, String name, String exam,
                            String lang, String hours) {
        // The flag and all values go into one edit, so they are applied together. apply() writes
        // to disk in the background, but reads in this process see the new values at once.
        prefs(ctx).edit()
            .putBoolean(KEY_DONE, true)
            .putString(KEY_NAME,  name)
            .putString(KEY_EXAM,  exam)
            .putString(KEY_LANG,  lang)
            .putString(KEY_HOURS, hours)
            .apply();
    }

    /** Resets all onboarding data */
    public static void clear(Context ctx) {
        // Also removes KEY_DONE, so isDone returns false afterwards.
        prefs(ctx).edit().clear().apply();
    }
}
