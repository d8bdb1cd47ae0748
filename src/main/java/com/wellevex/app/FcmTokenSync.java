/*
 * Uploads the FCM token saved in the "psc_settings" preferences to a Firestore document named by
 * the install id, using the Firestore REST API. sync reads its inputs on a new thread, builds a
 * typed-field JSON body, and sends a partial update that touches only three fields. The process
 * stops without sending when the token or the install id is missing, and any exception ends it
 * without telling the caller.
 */
package com.wellevex.app;

import android.content.Context;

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

import org.json.JSONObject;

/**
 * Writes the device's FCM token into the Firestore document
 * fcm_tokens/{installId}, where the id is AppHeartbeat.installId.
 * Fields: token (string), appVersion, updatedAt (ISO UTC).
 */
public final class FcmTokenSync {

    /**
     * Collection URL; the install id, URL-encoded, is appended as the document name.
     */
    private static final String FS_BASE =
            "https://firestore.googleapis.com/v1/projects/YOUR_PROJECT_ID/databases/(default)/documents/fcm_tokens";
    private static final int NET_TIMEOUT_MS = 10000;

    private FcmTokenSync() {}

    /** Fire-and-forget on a background thread; all failures are ignored. */
    public static void sync(Context ctx) {
        // Only the application context is captured for the thread, so the background work does not
        // keep the caller's context alive.
        Context appContext;
        try {
            appContext = ctx == null ? null : ctx.getApplicationContext();
        } catch (Exception e) { return; }
        if (appContext == null) return;
        final Context app = appContext;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    String token = app.getSharedPreferences("psc_settings", Context.MODE_PRIVATE)
                            .getString("fcm_token", null);
                    if (token == null || token.isEmpty()) return;   // no token stored yet
                    String id = AppHeartbeat.installId(app);
                    // With no install id there is no document name, so nothing is sent.
                    if (id == null || id.isEmpty()) return;

                    // The Firestore REST format wraps each value in a typed object, e.g. "token":
                    // {"stringValue": "..."}.
                    JSONObject fields = new JSONObject();
                    fields.put("token", new JSONObject().put("stringValue", token));
                    fields.put("appVersion", new JSONObject().put("stringValue", "2.9.62"));
                    fields.put("updatedAt", new JSONObject().put("stringValue", isoUtcNow()));
                    JSONObject body = new JSONObject();
                    body.put("fields", fields);
                    byte[] payload = body.toString().getBytes("UTF-8");

                    // The updateMask parameters limit the update to these three fields, leaving
                    // any other fields in the document unchanged.
                    String url = FS_BASE + "/" + URLEncoder.encode(id, "UTF-8")
                            + "?updateMask.fieldPaths=token"
                            + "&updateMask.fieldPaths=appVersion"
                            + "&updateMask.fieldPaths=updatedAt";
                    HttpURLConnection c = null;
                    try {
                        // HttpURLConnection has no PATCH method, so POST is sent
                        // with an X-HTTP-Method-Override: PATCH header
                        c = (HttpURLConnection) new URL(HttpUtil.url(url)).openConnection();
                        c.setRequestMethod("POST");
                        c.setRequestProperty("X-HTTP-Method-Override", "PATCH");
                        c.setConnectTimeout(NET_TIMEOUT_MS);
                        c.setReadTimeout(NET_TIMEOUT_MS);
                        c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        c.setDoOutput(true);
                        OutputStream os = c.getOutputStream();
                        os.write(payload);
                        os.close();
                        // Reading the response code sends the request. The body is then drained
                        // from the success or error stream and discarded, and the status is never
                        // acted on.
                        int code = c.getResponseCode();
                        // read and discard the response body
                        try {
                            InputStream in = (code >= 200 && code < 300)
                                    ? c.getInputStream() : c.getErrorStream();
                            if (in != null) {
                                ByteArrayOutputStream out = new ByteArrayOutputStream();
                                byte[] buf = new byte[2048]; int n;
                                while ((n = in.read(buf)) >= 0) out.write(buf, 0, n);
                                in.close();
                            }
                        } catch (Exception ignored) {}
                    } finally { if (c != null) c.disconnect(); }
                } catch (Exception ignored) {}
            }
        }).start();
    }

    /**
     * Formats the current time in UTC, e.g. "...T08:05:09Z", using Locale.US so the digits stay
     * ASCII; on failure the field is sent as "".
     */
    private static String isoUtcNow() {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.format(new Date());
        } catch (Exception e) { return ""; }
    }
}
