package com.wellevex.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Safe Crash Reporter — crash होने पर Firestore के crash_reports collection में report भेजता है।
 *
 * कुछ भी fail हो, reporter खुद APP को दोबारा crash नहीं करता — सब try-catch के भीतर है।
 */
public final class CrashReporter {

    private static final String TAG = "CrashReporter";

    /* ── PROJECT SETTINGS ───────────────── */
    private static final String FS_POST_URL =
            "https://firestore.googleapis.com/v1/projects/YOUR_PROJECT_ID"
                    + "/databases/(default)/documents/crash_reports";
    private static final String APP_VERSION = "2.9.62";

    private static final int    MAX_STACK_CHARS = 3000;
    private static final int    NET_TIMEOUT_MS  = 2000;

    /* बस running-screen का नाम — कभी UI को नहीं छुआ जाता */
    private static volatile String lastScreen = "unknown";
    public static void setScreen(String name) {
        try { if (name != null && !name.isEmpty()) lastScreen = name; } catch (Exception ignore) {}
    }

    private CrashReporter() { }

    private static volatile boolean installed = false;

    /* ── Init — एक ही बार install होता है ──
       कुछ भी नहीं लौटाता। सब try-catch में है,
       भले ही Context null क्यों न हो या पहले init हो चुकी हो,
       ये APP को crash नहीं कर सकता। */
    public static void init(Context ctx) {
        try {
            // Repeat calls return here, so a second handler is never wrapped around the first.
            // installed is set only at the end, so a call that failed partway can be retried
            // later.
            if (installed) return; // एक ही बार install
            if (ctx == null) return;
            Context app = ctx.getApplicationContext();
            if (app == null) return;

            // Activity name track
            try {
                // Screen tracking needs an Application. With any other context it is skipped, and
                // the crash handler below is still installed.
                if (app instanceof Application) {
                    ((Application) app).registerActivityLifecycleCallbacks(
                            new Application.ActivityLifecycleCallbacks() {
                                public void onActivityCreated(Activity a, Bundle b) {}
                                public void onActivityStarted(Activity a) {}
                                // lastScreen ends up holding the simple class name of the most
                                // recently resumed activity. That is the screen named in the
                                // report.
                                public void onActivityResumed(Activity a) {
                                    try { setScreen(a.getClass().getSimpleName()); } catch (Exception e) {}
                                }
                                public void onActivityPaused(Activity a) {}
                                public void onActivityStopped(Activity a) {}
                                public void onActivitySaveInstanceState(Activity a, Bundle b) {}
                                public void onActivityDestroyed(Activity a) {}
                            });
                }
            } catch (Exception ignore) { }

            // The existing handler is captured before it is replaced, so the crash can still be
            // passed on to it after the upload attempt.
            final Thread.UncaughtExceptionHandler previous =
                    Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, final Throwable ex) {
                    try {
                        // upload की कोशिश, ज़्यादा से ज़्यादा NET_TIMEOUT_MS तक wait
                        Thread up = new Thread(new Runnable() {
                            @Override public void run() {
                                try { uploadCrash(ex); } catch (Exception ignore) {}
                            }
                        }, "psc-crash-upload");
                        // The thread is a daemon, so the upload thread alone cannot keep the
                        // process alive once the crash has been handled.
                        up.setDaemon(true);
                        up.start();
                        // The crashing thread waits at most NET_TIMEOUT_MS, which is 2000 ms.
                        // Connect and read each have their own 2000 ms limit, so the upload may
                        // still be running when this wait ends.
                        try { up.join(NET_TIMEOUT_MS); } catch (Exception ignore) {}
                    } catch (Exception ignore) {}
                    // पहले वाला handler हो तो crash वही handle करेगा
                    try {
                        // When an earlier handler exists, it decides how the process ends, and
                        // this handler stops here.
                        if (previous != null) {
                            previous.uncaughtException(t, ex);
                            return;
                        }
                    } catch (Exception ignore) {
                        return;
                    }
                    // कोई पहले वाला handler नहीं — process खुद बंद करो
                    try { android.os.Process.killProcess(android.os.Process.myPid()); } catch (Exception ignore) {}
                    // This runs only if killProcess returned or threw.
                    try { System.exit(1); } catch (Exception ignore) {}
                }
            });

            installed = true;
        } catch (Exception ignore) {
            // init कभी throw नहीं करेगी
        }
    }

    /* ── network POST — Throwable null होने पर empty stack ─── */
    private static void uploadCrash(Throwable t) {
        HttpURLConnection conn = null;
        try {
            JSONObject fields = new JSONObject();
            // Firestore's REST format wraps each document field as {"stringValue": ...}. All
            // fields here are sent as strings.
            fields.put("type",           new JSONObject().put("stringValue", "crash"));
            fields.put("timestamp",      new JSONObject().put("stringValue", isoUtcNow()));
            fields.put("appVersion",     new JSONObject().put("stringValue", APP_VERSION));
            fields.put("deviceModel",    new JSONObject().put("stringValue", safe(Build.MODEL)));
            fields.put("androidVersion", new JSONObject().put("stringValue", safe(Build.VERSION.RELEASE)));
            fields.put("screen",         new JSONObject().put("stringValue", safe(lastScreen)));

            // stacktrace — MAX_STACK_CHARS तक काटा जाता है
            String trace = "";
            try {
                String s = Log.getStackTraceString(t);
                trace = (s == null) ? "" : s;
            } catch (Exception ignore) { trace = ""; }
            // A 5000-character trace keeps its first 3000 characters. These hold the exception
            // message and the top frames.
            if (trace.length() > MAX_STACK_CHARS) trace = trace.substring(0, MAX_STACK_CHARS);
            fields.put("stackTrace", new JSONObject().put("stringValue", trace));

            JSONObject body = new JSONObject();
            body.put("fields", fields);
            byte[] bytes = body.toString().getBytes("UTF-8");

            URL url = new URL(HttpUtil.url(FS_POST_URL));
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(NET_TIMEOUT_MS);
            conn.setReadTimeout(NET_TIMEOUT_MS);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            os.write(bytes);
            os.flush();
            os.close();
            // Reading the response code makes the request complete. The code is only logged, and a
            // non-2xx status is not retried.
            int code = conn.getResponseCode(); // response सिर्फ log होता है
            try { Log.d(TAG, "crash upload http=" + code); } catch (Exception ignore) {}
        } catch (Exception ignore) {
            // network fail — APP को कुछ फर्क नहीं पड़ना चाहिए
        } finally {
            try { if (conn != null) conn.disconnect(); } catch (Exception ignore) {}
        }
    }

    private static String isoUtcNow() {
        try {
            // Locale.US keeps the digits ASCII. The 'Z' is a literal, and it is correct only
            // because the zone is set to UTC on the next line.
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.format(new Date());
        } catch (Exception e) { return ""; }
    }

    /**
     * Null is turned into an empty string so that every field still carries a stringValue.
     */
    private static String safe(String s) { return (s == null) ? "" : s; }
}
