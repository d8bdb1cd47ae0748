/*
 * Checks HttpUtil.get against a StubServer. The get helper records whichever callback fires into a
 * two-slot array and keeps pumping the main looper until one slot is filled. One feed path is
 * served and returns a body; another is missing and yields the failure text "HTTP 404" with no
 * body.
 */
package com.wellevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {

    private StubServer server;

    @Before public void setUp() throws Exception { server = Stub.start(); }

    @After public void tearDown() { Stub.stop(server); }

    /** {body, failure}: HttpUtil answers on the main looper once its thread (and retries) are done. */
    private static String[] get(String url) throws InterruptedException {
        final String[] r = new String[2];
        HttpUtil.get(url, 5000, new HttpUtil.Callback() {
            @Override public void onOk(byte[] body) { r[0] = HttpUtil.asString(body); }
            @Override public void onFail(String why) { r[1] = why; }
        });
        // Polls for at most 300 rounds of 50 ms, about 15 seconds, and stops as soon as either
        // slot is set. On timeout both slots stay null and the assertions fail.
        for (int i = 0; i < 300 && r[0] == null && r[1] == null; i++) {
            Thread.sleep(50);
            // Tasks posted to Robolectric's main looper only run when it is idled. Without this,
            // neither onOk nor onFail would ever be called.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return r;
    }

    @Test public void fetchesServedFeedAndReportsMissingOneAsFailed() throws Exception {
        String[] feed = get("https://jobs-feed.example/jobs.json");
        assertNull(feed[1]);
        assertTrue(feed[0].contains("\"id\": \"patwari-2026\""));

        String[] missing = get("https://jobs-feed.example/no-such-feed.json");
        assertNull(missing[0]);
        assertEquals("HTTP 404", missing[1]);
    }
}
