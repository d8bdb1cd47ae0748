/*
 * Robolectric tests for FCM message handling, token sync, crash reporting and the heartbeat, each
 * run against a StubServer started and stopped around the test. Writes made by the app are read
 * back with fs(), a Firestore REST request routed through HttpUtil.url. Where a write lands later,
 * await() polls until the document appears. Notifications are checked through the shadow
 * NotificationManager. The crash test swaps the process-wide default exception handler and
 * restores it afterwards.
 */
package com.wellevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

/** Push messages, the FCM token sync, crash reports and the heartbeat against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PushAndTelemetryTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before public void setUp() throws Exception { server = Stub.start(); }

    @After public void tearDown() { Stub.stop(server); }

    /** A Firestore REST call to the stand-in server: the document's fields, or null when absent. */
    static JSONObject fs(String method, String path, String body) throws Exception {
        // The server is reached only through HttpUtil.url, which is given the documents root with
        // the caller's path appended.
        HttpURLConnection c = (HttpURLConnection) new URL(HttpUtil.url(
                "https://firestore.googleapis.com/v1/projects/p/databases/(default)/documents/" + path)).openConnection();
        // HttpURLConnection rejects PATCH as a request method, so a request with a body goes out
        // as POST with the real verb in X-HTTP-Method-Override; requests without a body use the
        // verb directly.
        c.setRequestMethod(body == null ? method : "POST");
        if (body != null) {
            c.setRequestProperty("X-HTTP-Method-Override", method);
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) { os.write(body.getBytes("UTF-8")); }
        }
        // Any non-200 status, such as a missing document, yields null, so await() keeps polling.
        if (c.getResponseCode() != 200) return null;
        JSONObject d = new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
        // A single document comes back as its fields object; a response without one, such as a
        // collection listing holding documents, is returned whole.
        return d.optJSONObject("fields") != null ? d.getJSONObject("fields") : d;
    }

    static <T> T await(Callable<T> what) throws Exception {
        // Polls up to 200 times, 25 ms apart (about 5 s), returning the first non-null value or
        // failing with an AssertionError.
        for (int i = 0; i < 200; i++) {
            T v = what.call();
            if (v != null) return v;
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    private static String str(JSONObject fields, String name) {
        // Gives the field's stringValue, null when the field is absent, or an empty string when
        // the field holds another value type.
        return fields.optJSONObject(name) == null ? null : fields.optJSONObject(name).optString("stringValue");
    }

    @Test public void pushMessageShowsOnPushChannel() {
        PscMessagingService svc = Robolectric.buildService(PscMessagingService.class).create().get();
        Bundle b = new Bundle();
        // The bundle uses the gcm.notification keys that RemoteMessage reads as a notification
        // payload, with the e flag set.
        b.putString("gcm.notification.e", "1");
        b.putString("gcm.notification.title", "नई भर्ती");
        b.putString("gcm.notification.body", "पटवारी के आवेदन शुरू");
        svc.onMessageReceived(new RemoteMessage(b));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        // Exactly one notification must be posted, on psc_push_v2, and that channel must also
        // exist.
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("psc_push_v2", n.getChannelId());
        assertNotNull(nm.getNotificationChannel("psc_push_v2"));
        assertEquals("नई भर्ती", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("पटवारी के आवेदन शुरू", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test public void newTokenIsStoredAndSyncedToServer() throws Exception {
        // The install id is read first because it names the token's document.
        String id = AppHeartbeat.installId(app);
        PscMessagingService svc = Robolectric.buildService(PscMessagingService.class).create().get();
        svc.onNewToken("token-abc");
        // The token is stored locally at once, while the server copy arrives later and is polled
        // for.
        assertEquals("token-abc", app.getSharedPreferences("psc_settings", Context.MODE_PRIVATE).getString("fcm_token", null));

        JSONObject doc = await(() -> fs("GET", "fcm_tokens/" + id, null));
        assertEquals("token-abc", str(doc, "token"));
        assertEquals("2.9.62", str(doc, "appVersion"));
        // updatedAt is expected as a UTC timestamp ending in Z.
        assertTrue(str(doc, "updatedAt").endsWith("Z"));
    }

    @Test public void uncaughtExceptionIsReportedThenHandedOn() throws Exception {
        // The previous default handler is saved and restored in finally, so later tests in the
        // process are unaffected.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        try {
            // The recording handler is set before init, so it is the handler the reporter passes
            // crashes on to, and the assertions count what reaches it.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
            // A fresh process: the reporter installs itself once per process.
            Field installed = CrashReporter.class.getDeclaredField("installed");
            installed.setAccessible(true);
            installed.setBoolean(null, false);
            CrashReporter.init(app);
            // Building an activity gives the reporter a current screen, which is later expected as
            // ExamSelectActivity.
            Robolectric.buildActivity(ExamSelectActivity.class).setup();

            IllegalStateException boom = new IllegalStateException("boom in quiz");
            // Calls the handler directly instead of throwing, so the test thread survives; the
            // same exception instance must be handed on exactly once.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
            assertEquals(1, handedOn.size());
            assertTrue(handedOn.get(0) == boom);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // The collection is read without polling, so the report must already be stored when the
        // handler returns; exactly one is expected.
        JSONObject list = fs("GET", "crash_reports", null);
        assertEquals(1, list.getJSONArray("documents").length());
        JSONObject r = list.getJSONArray("documents").getJSONObject(0).getJSONObject("fields");
        assertEquals("crash", str(r, "type"));
        assertEquals("2.9.62", str(r, "appVersion"));
        assertEquals("ExamSelectActivity", str(r, "screen"));
        assertTrue(str(r, "stackTrace").startsWith("java.lang.IllegalStateException: boom in quiz"));
    }

    @Test public void heartbeatPingsAtMostOncePerHour() throws Exception {
        String path = "app_heartbeats/" + AppHeartbeat.installId(app);
        SharedPreferences sp = app.getSharedPreferences("psc_heartbeat", Context.MODE_PRIVATE);
        // The last ping (the one at app start) was two hours ago.
        sp.edit().putLong("last_ping", System.currentTimeMillis() - 2 * 60 * 60 * 1000L).apply();
        // 2 × 60 × 60 × 1000 = 7,200,000 ms back is past the one-hour limit, so this ping must
        // send.
        AppHeartbeat.ping(app);
        JSONObject doc = await(() -> fs("GET", path, null));
        // Firestore's REST form carries integers as strings in integerValue, so the version code
        // is compared as text.
        assertEquals("110", doc.getJSONObject("versionCode").getString("integerValue"));
        assertEquals("2.9.62", str(doc, "appVersion"));

        // Mark the stored ping, then ping again within the hour: nothing is sent.
        fs("PATCH", path + "?updateMask.fieldPaths=appVersion", "{\"fields\":{\"appVersion\":{\"stringValue\":\"seen\"}}}");
        // Comes right after a successful ping, so it must send nothing; this relies on that ping
        // having updated last_ping.
        AppHeartbeat.ping(app);
        sp.edit().putLong("last_ping", System.currentTimeMillis() - 59 * 60 * 1000L).apply();
        // 59 minutes is still inside the hour, so nothing is sent either.
        AppHeartbeat.ping(app);
        // Any send would land later, so the test waits 500 ms before confirming the marker is
        // still in place.
        Thread.sleep(500);
        assertEquals("seen", str(fs("GET", path, null), "appVersion"));

        // An hour after the last ping the next one goes out.
        sp.edit().putLong("last_ping", System.currentTimeMillis() - 61 * 60 * 1000L).apply();
        AppHeartbeat.ping(app);
        // The lambda maps a match to true and anything else to null, which is what await() polls
        // on; the marker is overwritten once the 61-minute ping lands.
        await(() -> "2.9.62".equals(str(fs("GET", path, null), "appVersion")) ? true : null);
    }
}
