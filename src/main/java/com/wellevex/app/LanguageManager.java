package com.wellevex.app;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * 🌐 App language — "hi" (default) ya "en". Har activity attachBaseContext mein
 * wrap() call karti hai, taaki chuni hui bhasha ke strings dikhein.
 */
public final class LanguageManager {

    private static final String PREFS = "psc_settings";
    private static final String KEY_LANG = "app_lang";

    private LanguageManager() {}

    public static String getLang(Context ctx) {
        try {
            return "en".equals(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(KEY_LANG, "hi")) ? "en" : "hi";
        } catch (Exception e) { return "hi"; }
    }

    public static void setLang(Context ctx, String lang) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_LANG, "en".equals(lang) ? "en" : "hi").commit();
    }

    /** Chuni hui bhasha ke locale wala context. */
    public static Context wrap(Context base) {
        Locale locale = new Locale(getLang(base));
        Locale.setDefault(locale);
        Configuration cfg = new Configuration(base.getResources().getConfiguration());
        cfg.setLocale(locale);
        return base.createConfigurationContext(cfg);
    }
}
