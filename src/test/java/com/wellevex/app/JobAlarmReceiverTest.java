/*
 * Runs JobAlarmReceiver the way an alarm would, against a jobs feed file served by a StubServer
 * rooted in a temporary folder. Each check() rewrites the feed, clears notifications, hands the
 * receiver a PendingResult and waits for it to finish, then returns the posted titles. The test
 * walks through successive runs: a first run that only records a baseline, then new jobs, changed
 * updates and near last dates, a repeat that posts nothing, a moved last date, and a run capped at
 * five notifications.
 */
package com.wellevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastPendingResult;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class JobAlarmReceiverTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;
    private File feed;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before public void setUp() throws Exception {
        // The feed sits under a folder named like the host, inside the root the server serves.
        feed = new File(tmp.getRoot(), "jobs-feed.example/jobs.json");
        feed.getParentFile().mkdirs();
        // Port 0 lets the system choose a free port, which port() then reports for the
        // wellevex.server property.
        server = StubServer.start(0, tmp.getRoot());
        System.setProperty("wellevex.server", "http://127.0.0.1:" + server.port());
    }

    @After public void tearDown() { Stub.stop(server); }

    /**
     * updates is raw JSON placed inside the array brackets; an empty string gives an empty updates
     * list.
     */
    private static String job(String id, String lastDate, String updates) {
        return "{\"id\":\"" + id + "\",\"type\":\"sarkari_job\",\"title\":\"भर्ती " + id + "\",\"organization\":\"RSSB\","
                + "\"posts\":\"10\",\"lastDate\":\"" + lastDate + "\",\"status\":\"active\",\"updates\":[" + updates + "]}";
    }

    /** One scheduled check, as the alarm delivers it; returns the titles it posted. */
    private List<String> check(String... jobs) throws Exception {
        Files.writeString(feed.toPath(), "[" + String.join(",", jobs) + "]");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing first means the returned titles come only from this run.
        nm.cancelAll();
        // The shadow's create factory is not public, so it is reached by reflection to build a
        // PendingResult for the receiver.
        Method create = ShadowBroadcastPendingResult.class.getDeclaredMethod("create",
                int.class, String.class, Bundle.class, boolean.class);
        create.setAccessible(true);
        // The receiver gets this result so its background work can finish it. The future read
        // below completes only then, and the 20-second get throws a TimeoutException if it never
        // does.
        BroadcastReceiver.PendingResult pr = (BroadcastReceiver.PendingResult) create.invoke(null, 0, null, null, false);
        JobAlarmReceiver r = new JobAlarmReceiver();
        r.setPendingResult(pr);
        r.onReceive(app, new Intent(app, JobAlarmReceiver.class));
        ((ShadowBroadcastPendingResult) Shadow.extract(pr)).getFuture().get(20, TimeUnit.SECONDS);
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        return titles;
    }

    @Test
    public void notifiesNewJobsUpdatesAndNearLastDatesOnceEachButNothingOnFirstRun() throws Exception {
        // soon is two days from today and later is thirty, both in yyyy-MM-dd.
        String soon = JobDataTest.day(2), later = JobDataTest.day(30);
        String upd = "{\"date\":\"2026-12-01\",\"text\":\"परीक्षा तिथि घोषित\",\"type\":\"exam_date\"}";
        // The first run only marks the feed as known and posts nothing.
        assertEquals(0, check(job("a", soon, ""), job("b", later, "")).size());
        assertTrue(JobData.isInitialized(app));

        // Expects three notifications: b has a new exam_date update, c is a new job, and a's last
        // date is two days away.
        List<String> second = check(job("a", soon, ""), job("b", later, upd), job("c", later, ""));
        assertEquals(3, second.size());
        assertTrue(second.contains("📅 भर्ती b: exam date बदल गई"));
        assertTrue(second.contains("🔔 Nayi Sarkari Naukri: भर्ती c"));
        assertTrue(second.contains("⏰ भर्ती a की last date नज़दीक!"));

        // An identical feed posts nothing, because every id, update and last date was already
        // recorded.
        assertEquals(0, check(job("a", soon, ""), job("b", later, upd), job("c", later, "")).size());
        // Moving a's last date from two days to one makes a new last-date key, so exactly one
        // notification is posted.
        assertEquals(1, check(job("a", JobDataTest.day(1), ""), job("b", later, upd), job("c", later, "")).size());

        // a run cut off at five notifications keeps what it did not reach as seen
        String[] jobs = {job("d1", later, ""), job("d2", later, ""), job("d3", later, ""), job("d4", later, ""),
                job("d5", later, ""), job("a", JobDataTest.day(1), ""), job("b", later, upd), job("c", later, "")};
        assertEquals(5, check(jobs).size());
        assertEquals(0, check(jobs).size());
    }
}
