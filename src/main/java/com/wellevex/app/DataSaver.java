package com.wellevex.app;

import android.content.Context;

/**
 * Data Saver setting. When enabled, callers skip or downscale decorative
 * images so the app stays light on data-constrained connections.
 */
public final class DataSaver {

    private static final String PREFS = "psc_settings";
    private static final String KEY_LOW_DATA = "low_data";

    private DataSaver() {}

    public static boolean isEnabled(Context ctx) {
        // A null context, a missing key or a read failure all mean Data Saver is off.
        if (ctx == null) return false;
        try {
            return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getBoolean(KEY_LOW_DATA, false);
        } catch (Exception e) {
            return false;
        }
    }

    public static void setEnabled(Context ctx, boolean enabled) {
        if (ctx == null) return;
        try {
            // apply() writes in the background, but a following isEnabled already sees the new
            // value.
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putBoolean(KEY_LOW_DATA, enabled).apply();
        } catch (Exception ignore) {}
    }

    /** True when decorative images/GIFs should be loaded (false → caller skips). */
    public static boolean shouldLoadImages(Context ctx) {
        // The inverse of isEnabled, so images load by default.
        try { return !isEnabled(ctx); } catch (Exception e) { return true; }
    }

    /** Image quality hint: "low" when saving data, otherwise "high". */
    public static String getImageQuality(Context ctx) {
        try { return isEnabled(ctx) ? "low" : "high"; } catch (Exception e) { return "high"; }
    }
}
