/*
 * Reads a remote configuration document from the Firestore REST API on a background thread and
 * acts on it on the main thread. check starts a worker thread. The worker calls fetch, which turns
 * the document's typed "fields" map into a Config, and then posts apply through a main-looper
 * Handler. apply shows at most one blocking dialog, maintenance first and then a required update,
 * and returns early when it does. Otherwise it may show a one-time announcement, and it then
 * stores banner and welcome values in the preferences file that the public getters read. Any
 * network, parse or UI failure ends silently, with nothing shown or saved.
 */
package com.wellevex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * ─────────────────────────────────────────────────────────────────────────────
 * KYA KARTI HAI:
 * ─────────────────────────────────────────────────────────────────────────────
 * Firestore REST API se /app_config/general document padhti hai:
 *
 *  ✔ maintenanceMode    (bool)   → true ho toh blocking dialog
 *  ✔ maintenanceMessage (string) → woh message jo user ko dikhaya jaaye
 *  ✔ minVersionCode     (int)    → agar current build se bada ho toh update prompt
 *  ✔ announcement       (string) → naya message → ek dialog (sirf ek baar)
 *  ✔ homeBannerText     (string) → SharedPreferences me save
 *  ✔ homeBannerBg       (string hex: "#FF6B35")
 *  ✔ homeBannerFg       (string hex: "#FFFFFF")
 *  ✔ welcomeTitle       (string) → SharedPreferences me save
 *  ✔ welcomeSubtitle    (string)
 *
 * Sabhi fields OPTIONAL hain.
 *
 * ─────────────────────────────────────────────────────────────────────────────
 * NOTIFICATION NAHI BHEJTI — sirf Firestore check aur user ko dikhati hai.
 */
public final class AppConfigCheck {

    // ── Endpoint ──────────────────────────────────────────────────────────────
    private static final String CONFIG_URL =
            "https://firestore.googleapis.com/v1/projects/YOUR_PROJECT_ID"
                    + "/databases/(default)/documents/app_config/general";

    // ── Abhi chalu build ka versionCode ───────────────────────────────────────
    private static final int THIS_VERSION_CODE = 110;

    // ── APK / update URL ──────────────────────────────────────────────────────
    private static final String APK_URL =
            "https://downloads.example/app-release.apk";

    // ── SharedPreferences keys ────────────────────────────────────────────────
    private static final String PREFS                = "psc_appconfig";
    /**
     * Holds the trimmed text of the last announcement shown. The same text is not shown again on
     * later checks, while a different text replaces it and is shown once.
     */
    private static final String KEY_LAST_ANNOUNCEMENT = "last_announcement";
    /**
     * These five keys are written together at the end of apply and read back by the getters. They
     * share one preferences file with the last announcement.
     */
    private static final String KEY_BANNER_TEXT       = "banner_text";
    private static final String KEY_BANNER_BG         = "banner_bg";
    private static final String KEY_BANNER_FG         = "banner_fg";
    private static final String KEY_WELCOME_TITLE     = "welcome_title";
    private static final String KEY_WELCOME_SUBTITLE  = "welcome_subtitle";

    /**
     * Used as both the connect timeout and the read timeout of fetch, in milliseconds.
     */
    private static final int NET_TIMEOUT_MS = 8_000;

    /**
     * Not meant to be instantiated; every member is static.
     */
    private AppConfigCheck() {}

    // ─────────────────────────────────────────────────────────────────────────
    // PUBLIC API
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Background me Firestore padho, phir UI thread pe apply karo.
     * Activity finishing ho rahi ho toh silently skip karta hai.
     */
    public static void check(Activity act) {
        // A null activity means no fetch happens at all.
        if (act == null) return;
        final Context app;
        // The worker thread and the preferences only use the application context; the activity
        // itself is touched again only on the main thread, inside apply.
        try { app = act.getApplicationContext(); } catch (Exception e) { return; }
        // Bound to the main looper, so apply runs on the UI thread whichever thread called check.
        final Handler ui = new Handler(Looper.getMainLooper());

        // Each call starts its own thread and fetch, so two calls can each reach apply.
        new Thread(new Runnable() {
            @Override public void run() {
                Config cfg = fetch(app);
                // Null covers every failure: a non-2xx status, an I/O or JSON error, or a body
                // with no fields. In that case nothing is shown, and earlier saved banner values
                // stay as they were.
                if (cfg == null) return;
                ui.post(new Runnable() {
                    @Override public void run() {
                        // Exceptions from apply are swallowed, for example a dialog shown on a
                        // window that is already gone, so they cannot crash the main thread.
                        try { apply(act, app, cfg); } catch (Exception ignored) {}
                    }
                });
            }
        }).start();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // FETCH — background thread
    // ─────────────────────────────────────────────────────────────────────────

    private static Config fetch(Context app) {
        // Declared outside the try so the finally block can disconnect after a failure as well.
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(HttpUtil.url(CONFIG_URL)).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(NET_TIMEOUT_MS);
            conn.setReadTimeout(NET_TIMEOUT_MS);
            conn.setRequestProperty("Accept", "application/json");

            int code = conn.getResponseCode();
            // Any status outside 200–299, for example 404 for a missing document, yields null
            // rather than a default Config.
            if (code < 200 || code >= 300) return null;

            // The whole body is buffered in memory in 4 KB chunks until read returns -1.
            InputStream    in  = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] tmp = new byte[4096]; int n;
            while ((n = in.read(tmp)) >= 0) bos.write(tmp, 0, n);
            in.close();

            // The Firestore REST response wraps each field in an object keyed by its value type,
            // for example {"maintenanceMode":{"booleanValue":true}}.
            JSONObject fields = new JSONObject(new String(bos.toByteArray(), "UTF-8"))
                    .optJSONObject("fields");
            if (fields == null) return null;

            Config c = new Config();

            JSONObject maintenance = fields.optJSONObject("maintenanceMode");
            // An absent field, or a field of another type, leaves maintenanceMode false.
            c.maintenanceMode = maintenance != null && maintenance.optBoolean("booleanValue", false);

            JSONObject maintenanceMsg = fields.optJSONObject("maintenanceMessage");
            if (maintenanceMsg != null) c.maintenanceMessage = maintenanceMsg.optString("stringValue", "");

            JSONObject minVersion = fields.optJSONObject("minVersionCode");
            if (minVersion != null) {
                // Firestore REST sends integers as decimal strings under integerValue, so the
                // value is parsed with Long.parseLong. If that key is absent, the empty string
                // fails to parse and the catch reads doubleValue instead, truncating 111.9 to 111.
                // If neither key exists the result is 0, which never triggers the update prompt.
                try { c.minVersionCode = Long.parseLong(minVersion.optString("integerValue", "")); }
                catch (Exception ignored) { c.minVersionCode = (long) minVersion.optDouble("doubleValue", 0); }
            }

            JSONObject announcement = fields.optJSONObject("announcement");
            if (announcement != null) c.announcement = announcement.optString("stringValue", "");

            JSONObject bannerText = fields.optJSONObject("homeBannerText");
            // Unlike the colors, an absent or empty text stays "". apply still writes it,
            // replacing any banner text saved earlier.
            if (bannerText != null) c.homeBannerText = bannerText.optString("stringValue", "");

            // Khali color string aaye toh default color hi rahega
            JSONObject bannerBg = fields.optJSONObject("homeBannerBg");
            if (bannerBg != null) {
                String bg = bannerBg.optString("stringValue", "");
                // An empty color keeps the Config default, so apply never stores an empty color.
                if (!bg.isEmpty()) c.homeBannerBg = bg;
            }

            JSONObject bannerFg = fields.optJSONObject("homeBannerFg");
            if (bannerFg != null) {
                String fg = bannerFg.optString("stringValue", "");
                if (!fg.isEmpty()) c.homeBannerFg = fg;
            }

            JSONObject welcomeTitle = fields.optJSONObject("welcomeTitle");
            if (welcomeTitle != null) c.welcomeTitle = welcomeTitle.optString("stringValue", "");

            JSONObject welcomeSubtitle = fields.optJSONObject("welcomeSubtitle");
            if (welcomeSubtitle != null) c.welcomeSubtitle = welcomeSubtitle.optString("stringValue", "");

            return c;

        } catch (Exception e) {
            return null; // silently skip
        } finally {
            // Runs on both the success path and the failure path.
            if (conn != null) conn.disconnect();
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // APPLY — UI thread
    // ─────────────────────────────────────────────────────────────────────────

    private static void apply(final Activity act, Context app, final Config c) {
        // A finishing activity gets nothing at all, including the saved banner values, because
        // this return comes before step 4.
        if (act.isFinishing()) return;

        // 1. MAINTENANCE MODE — sabse pehle, koi aur kaam nahi
        if (c.maintenanceMode) {
            // An absent or empty remote message falls back to the built-in text.
            String msg = c.maintenanceMessage.isEmpty()
                    ? "🛠️ App me kaam chal raha hai, thodi der baad try karein"
                    : c.maintenanceMessage;
            // This dialog cannot be cancelled, and its only button finishes the activity. The
            // return that follows also skips the announcement and the saved UI values.
            new AlertDialog.Builder(act)
                    .setTitle("🛠️ Maintenance")
                    .setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton("बंद करें", (dialog, which) -> {
                        try { act.finish(); } catch (Exception ignored) {}
                    })
                    .show();
            return;
        }

        // 2. VERSION CHECK — update zaroori hai
        if (c.minVersionCode > THIS_VERSION_CODE) {
            // For example, a minVersionCode of 111 against THIS_VERSION_CODE 110 shows this
            // prompt, while 110 or lower skips it. The button hands APK_URL to whatever handles
            // ACTION_VIEW.
            new AlertDialog.Builder(act)
                    .setTitle("🔔 Naya version aaya hai!")
                    .setMessage("App ka naya version available hai. Behtar experience ke liye abhi update karein.")
                    .setCancelable(false)
                    .setPositiveButton("⬇️ Update karein", (dialog, which) -> {
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(APK_URL));
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            act.startActivity(i);
                        } catch (Exception ignored) {}
                    })
                    .show();
            // While an update is required, the banner and welcome values are not refreshed.
            return;
        }

        // 3. ANNOUNCEMENT — ek baar dikhao, last announcement ke alawa
        String announcement = c.announcement.trim();
        // An announcement made only of whitespace counts as no announcement.
        if (!announcement.isEmpty()) {
            SharedPreferences sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String last = sp.getString(KEY_LAST_ANNOUNCEMENT, "");
            // The comparison uses the trimmed text, so changing only the surrounding spaces does
            // not show the announcement again.
            if (!announcement.equals(last)) {
                // Saved before the dialog is shown, so the announcement counts as seen even if the
                // dialog is dismissed at once.
                sp.edit().putString(KEY_LAST_ANNOUNCEMENT, announcement).apply();
                new AlertDialog.Builder(act)
                        .setTitle("📢 सूचना")
                        .setMessage(announcement)
                        .setCancelable(true)
                        .setPositiveButton("ठीक है", (dialog, which) -> {
                            try { dialog.dismiss(); } catch (Exception ignored) {}
                        })
                        .show();
            }
        }

        // 4. UI VALUES save karo (banner/welcome values getters se padhi jaati hain)
        try {
            // All five values are written on every successful check. A field removed from the
            // remote document therefore resets to its Config default: "" for texts, "#FF6B35" and
            // "#FFFFFF" for colors.
            SharedPreferences up = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            up.edit()
                    .putString(KEY_BANNER_TEXT,      c.homeBannerText)
                    .putString(KEY_BANNER_BG,        c.homeBannerBg)
                    .putString(KEY_BANNER_FG,        c.homeBannerFg)
                    .putString(KEY_WELCOME_TITLE,    c.welcomeTitle)
                    .putString(KEY_WELCOME_SUBTITLE, c.welcomeSubtitle)
                    .apply();
        } catch (Exception ignored) {}
    }

    // ─────────────────────────────────────────────────────────────────────────
    // RUNTIME GETTERS — saved values padhein
    // ─────────────────────────────────────────────────────────────────────────

    /** Banner ka text. Save na ho toh khali string. */
    public static String getBannerText(Context ctx) {
        // Any failure reading preferences gives "".
        try {
            return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(KEY_BANNER_TEXT, "");
        } catch (Exception e) { return ""; }
    }

    /** Banner background color — default saffron (#FF6B35). */
    public static int getBannerBg(Context ctx) {
        try {
            String hex = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(KEY_BANNER_BG, "#FF6B35");
            // The stored string comes from the remote document. A malformed value such as "#FFF"
            // falls back to 0xFFFF6B35.
            return parseColor(hex, 0xFFFF6B35);
        } catch (Exception e) { return 0xFFFF6B35; }
    }

    /** Banner text color — default white (#FFFFFF). */
    public static int getBannerFg(Context ctx) {
        try {
            String hex = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(KEY_BANNER_FG, "#FFFFFF");
            return parseColor(hex, 0xFFFFFFFF);
        } catch (Exception e) { return 0xFFFFFFFF; }
    }

    /** Welcome card ka title. Save na ho toh khali string. */
    public static String getWelcomeTitle(Context ctx) {
        try {
            return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(KEY_WELCOME_TITLE, "");
        } catch (Exception e) { return ""; }
    }

    /** Welcome card ka subtitle. */
    public static String getWelcomeSubtitle(Context ctx) {
        try {
            return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(KEY_WELCOME_SUBTITLE, "");
        } catch (Exception e) { return ""; }
    }

    /**
     * "#RRGGBB" / "#AARRGGBB" / "RRGGBB" string ko int color me
     * convert karta hai. Galat format ho toh "fallback" return karega.
     */
    public static int parseColor(String hex, int fallback) {
        try {
            // Trace for "#FF6B35": strip the "#" to get "FF6B35", then six digits gain a full
            // alpha to become "FFFF6B35", which is parsed to 0xFFFF6B35. A string of length 3 or 7
            // after stripping, or a null hex (caught as an exception), returns fallback.
            String s = hex.trim();
            if (s.startsWith("#")) s = s.substring(1);
            if (s.length() == 6) s = "FF" + s; // RRGGBB -> AARRGGBB (alpha 100%)
            if (s.length() != 8) return fallback;
            // Parsed as a long because eight hex digits above 7FFFFFFF overflow Integer.parseInt.
            // The int cast keeps the low 32 bits, giving the ARGB bit pattern as a negative int.
            long val = Long.parseLong(s, 16);
            return (int) val; // ARGB -> Android Color int layout se match
        } catch (Exception e) {
            return fallback;
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // CONFIG MODEL
    // ─────────────────────────────────────────────────────────────────────────
    private static final class Config {
        /**
         * These defaults apply when a field is absent. maintenanceMode false and minVersionCode 0
         * mean no blocking dialog is shown.
         */
        boolean maintenanceMode;
        String  maintenanceMessage = "";
        long    minVersionCode;
        String  announcement       = "";
        String  homeBannerText     = "";
        String  homeBannerBg       = "#FF6B35";
        String  homeBannerFg       = "#FFFFFF";
        String  welcomeTitle       = "";
        String  welcomeSubtitle    = "";
    }
}
