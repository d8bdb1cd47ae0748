package com.wellevex.app;

import android.app.Activity;
import android.content.Context;

/** 🌙 Light / dark theme — super.onCreate se pehle apply() call karein. */
public final class ThemeHelper {

    private static final String PREFS = "psc_settings";
    private static final String KEY_DARK = "dark_mode";

    private ThemeHelper() {}

    public static boolean isDarkMode(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_DARK, true);
    }

    public static void setDarkMode(Context ctx, boolean dark) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_DARK, dark).commit();
    }

    public static void apply(Activity a) {
        a.setTheme(isDarkMode(a) ? R.style.AppTheme_Dark : R.style.AppTheme);
    }
}
