/*
 * Fetches a URL with HTTP GET on a new background thread for each attempt and reports the body or
 * an error text through a Callback on the main thread. url() can redirect requests to another base
 * given by a system property. getWithRetry makes up to three attempts, and only the last failure
 * reaches onFail.
 */
package com.wellevex.app;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpUtil {

    public interface Callback {
        void onOk(byte[] body);
        void onFail(String why);
    }

    /**
     * With the system property wellevex.server set (e.g. http://127.0.0.1:8787), https://HOST/PATH
     * becomes {server}/HOST/PATH, served by the stand-in server (stubs/server); unset, unchanged.
     */
    public static String url(String u) {
        String s = System.getProperty("wellevex.server");
        // Only the leading scheme is replaced; quoteReplacement keeps any $ or \ in the property
        // from being read as a group reference, and a null URL is returned as is.
        return s == null || s.isEmpty() || u == null ? u : u.replaceFirst("^https?://", java.util.regex.Matcher.quoteReplacement(s + "/"));
    }

    /** GET with default timeout (25 s) and 2 retries on failure. */
    public static void get(final String url, final Callback cb) {
        get(url, 25000, cb);
    }

    /** GET with explicit per-call timeout (connect + read). */
    public static void get(final String url, final int timeoutMs, final Callback cb) {
        getWithRetry(url, timeoutMs, cb, 0);
    }

    /**
     * retry counts earlier failed attempts and is 0 on the first call.
     */
    private static void getWithRetry(final String url, final int timeoutMs, final Callback cb, final int retry) {
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL u = new URL(url(url));
                conn = (HttpURLConnection) u.openConnection();
                conn.setConnectTimeout(timeoutMs);
                conn.setReadTimeout(timeoutMs);
                conn.setRequestProperty("User-Agent", "WelleVex-App/2.0");
                conn.setInstanceFollowRedirects(true);
                int code = conn.getResponseCode();
                // A non-2xx status becomes an exception such as "HTTP 404", so it is retried and
                // reported like a network error.
                if (code < 200 || code >= 300) {
                    throw new Exception("HTTP " + code);
                }
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) >= 0) bos.write(buf, 0, n);
                in.close();
                final byte[] data = bos.toByteArray();
                ok(cb, data);
            } catch (final Exception e) {
                // Retry up to 2 times
                if (retry < 2) {
                    // Wait 1, 2 seconds before retry
                    try { Thread.sleep((retry + 1) * 1000); } catch (Exception ignored) {}
                    // The next attempt runs on a fresh thread after this one sleeps 1 s, then 2 s;
                    // once retry reaches 2 the error is reported instead.
                    getWithRetry(url, timeoutMs, cb, retry + 1);
                    return;
                }
                // Uses a fixed text when the exception has no message.
                fail(cb, e.getMessage() == null ? "network error" : e.getMessage());
            } finally {
                // Runs on every exit, including after a retry has been handed to a new thread.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    private static void ok(final Callback cb, final byte[] b) {
        UI.post(() -> cb.onOk(b));
    }

    private static void fail(final Callback cb, final String m) {
        UI.post(() -> cb.onFail(m));
    }

    /**
     * Bound to the main looper, so callbacks run on the UI thread and may touch views.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    public static String asString(byte[] b) {
        // Decodes as UTF-8; any failure, including a null array, yields an empty string.
        try { return new String(b, "UTF-8"); } catch (Exception e) { return ""; }
    }
}
