package com.wellevex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

/**
 * ─────────────────────────────────────────────────────────────────────────────
 * KYA KARTA HAI:
 * ─────────────────────────────────────────────────────────────────────────────
 * Firestore me ek heartbeat bhejta hai (document id = installId):
 *   - installId   : random UUID (pehli baar generate, phir SharedPrefs me save)
 *   - versionCode : abhi installed app build
 *   - appVersion  : human-readable version string
 *   - timestamp   : device ka current UTC time
 *   - firstInstall: pehli baar kab ping hua (local save, phir bheja jaata hai)
 *
 * KAISE:
 *   Firestore REST API use karta hai — koi extra SDK nahi.
 *   Background thread me chalta hai — user ko pata nahi chalega.
 *   Offline/error pe silently skip karta hai — app crash nahi karega.
 */
public final class AppHeartbeat {

    // ── Current build ka versionCode / version name ───────────────────────────
    public static final int    VERSION_CODE = 110;
    public static final String APP_VERSION  = "2.9.62";

    // ── Firestore REST endpoint ───────────────────────────────────────────────
    private static final String FS_BASE =
            "https://firestore.googleapis.com/v1/projects/YOUR_PROJECT_ID"
                    + "/databases/(default)/documents/app_heartbeats";

    // ── SharedPreferences keys ────────────────────────────────────────────────
    private static final String PREFS          = "psc_heartbeat";
    private static final String KEY_INSTALL_ID = "install_id";
    private static final String KEY_FIRST_INSTALL = "first_install";
    private static final String KEY_LAST_PING  = "last_ping";

    // ── Minimum gap between pings (1 ghanta) — baar baar DB mat hammer karo ─
    private static final long PING_COOLDOWN_MS = 60 * 60 * 1000L; // 1 hour
    private static final int  NET_TIMEOUT_MS   = 10_000;

    private AppHeartbeat() {}

    // ─────────────────────────────────────────────────────────────────────────
    // PUBLIC API
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Background me heartbeat bhejo.
     * Background thread pe chalta hai — UI block nahi hoga.
     * 1 ghante me ek se zyada baar nahi bhejega (cooldown respected).
     */
    public static void ping(final Context context) {
        if (context == null) return;
        final Context app;
        try {
            app = context.getApplicationContext();
            if (app == null) return;
        } catch (Exception e) { return; }

        // ── Cooldown check ──────────────────────────────────────────────────
        final SharedPreferences sp;
        try {
            sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            long last = sp.getLong(KEY_LAST_PING, 0L);
            if (System.currentTimeMillis() - last < PING_COOLDOWN_MS) return; // abhi nahi
            // Set cooldown TURANT taaki doosri baar na chale
            sp.edit().putLong(KEY_LAST_PING, System.currentTimeMillis()).apply();
        } catch (Exception e) { return; }

        // ── Background thread ────────────────────────────────────────────────
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    String installId = installId(app);
                    if (installId == null || installId.isEmpty()) return;

                    // Pehli baar install date save karo
                    String firstInstall = sp.getString(KEY_FIRST_INSTALL, null);
                    if (firstInstall == null || firstInstall.isEmpty()) {
                        firstInstall = isoUtcNow();
                        try { sp.edit().putString(KEY_FIRST_INSTALL, firstInstall).apply(); }
                        catch (Exception ignored) {}
                    }

                    // ── Firestore PATCH body ──
                    JSONObject fields = new JSONObject();
                    fields.put("timestamp",    new JSONObject().put("stringValue", isoUtcNow()));
                    fields.put("appVersion",   new JSONObject().put("stringValue", APP_VERSION));
                    fields.put("versionCode",  new JSONObject().put("integerValue",
                            String.valueOf(VERSION_CODE)));
                    fields.put("firstInstall", new JSONObject().put("stringValue", firstInstall));

                    JSONObject body = new JSONObject();
                    body.put("fields", fields);

                    byte[] payload = body.toString().getBytes("UTF-8");

                    // PATCH with updateMask to only update body fields
                    String urlStr = FS_BASE + "/" + URLEncoder.encode(installId, "UTF-8")
                            + "?updateMask.fieldPaths=timestamp"
                            + "&updateMask.fieldPaths=appVersion"
                            + "&updateMask.fieldPaths=versionCode"
                            + "&updateMask.fieldPaths=firstInstall";

                    HttpURLConnection conn = null;
                    try {
                        conn = (HttpURLConnection) new URL(HttpUtil.url(urlStr)).openConnection();
                        // HttpURLConnection PATCH support nahi karta — POST + override header
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("X-HTTP-Method-Override", "PATCH");
                        conn.setConnectTimeout(NET_TIMEOUT_MS);
                        conn.setReadTimeout(NET_TIMEOUT_MS);
                        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        conn.setDoOutput(true);

                        OutputStream os = conn.getOutputStream();
                        os.write(payload);
                        os.close();

                        int code = conn.getResponseCode();
                        // Drain stream so connection pool stays healthy
                        InputStream responseStream = (code >= 200 && code < 300)
                                ? conn.getInputStream() : conn.getErrorStream();
                        if (responseStream != null) {
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            byte[] tmp = new byte[2048];
                            int n;
                            while ((n = responseStream.read(tmp)) >= 0) bos.write(tmp, 0, n);
                            responseStream.close();
                        }
                    } catch (Exception ignored) {
                        // Silent — log nahi karenge, app smooth rehna chahiye
                    } finally {
                        if (conn != null) conn.disconnect();
                    }

                } catch (Exception ignored) {
                    // Top-level safety net — kuch bhi fail ho, crash nahi
                }
            }
        }).start();
    }

    /**
     * Unique installId. Pehli baar generate hota hai, phir SharedPrefs me save.
     * Same device pe kabhi change nahi hoga (app data clear ke baad naya hoga).
     */
    public static synchronized String installId(Context context) {
        try {
            Context app = context.getApplicationContext();
            SharedPreferences sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String id = sp.getString(KEY_INSTALL_ID, null);
            if (id == null || id.isEmpty()) {
                id = UUID.randomUUID().toString();
                sp.edit().putString(KEY_INSTALL_ID, id).apply();
            }
            return id;
        } catch (Exception e) {
            return null;
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // HELPERS
    // ─────────────────────────────────────────────────────────────────────────

    private static String isoUtcNow() {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            return sdf.format(new Date());
        } catch (Exception e) { return ""; }
    }
}
