package com.wellevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StubServer;

/** Remote config: the stand-in server's app_config/general document (stubs/data/firestore.json). */
@RunWith(RobolectricTestRunner.class)
public class AppConfigCheckTest {

    private StubServer server;
    private Activity act;

    @Before public void setUp() throws Exception {
        server = Stub.start();
        act = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After public void tearDown() { Stub.stop(server); }

    private static void serve(String fields, String... mask) throws Exception {
        PushAndTelemetryTest.fs("PATCH", "app_config/general?updateMask.fieldPaths=" + String.join("&updateMask.fieldPaths=", mask),
                "{\"fields\":{" + fields + "}}");
    }

    /** Runs a check and waits until what the main thread does with its answer holds. */
    private <T> T check(java.util.concurrent.Callable<T> until) throws Exception {
        ShadowAlertDialog.reset();
        AppConfigCheck.check(act);
        return PushAndTelemetryTest.await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return until.call();
        });
    }

    private AlertDialog check() throws Exception {
        return check(ShadowAlertDialog::getLatestAlertDialog);
    }

    @Test public void announcementShowsOnceAndHomeValuesAreSaved() throws Exception {
        AlertDialog d = check();
        assertEquals("📢 सूचना", shadowOf(d).getTitle().toString());
        assertEquals("नई मॉक टेस्ट सीरीज़ जोड़ी गई है।", shadowOf(d).getMessage().toString());
        assertEquals("📢 पटवारी भर्ती 2026 — आवेदन शुरू", AppConfigCheck.getBannerText(act));
        assertEquals("स्वागत है!", AppConfigCheck.getWelcomeTitle(act));
        assertEquals("आज का अभ्यास शुरू करें", AppConfigCheck.getWelcomeSubtitle(act));
        assertEquals(0xFFFF6B35, AppConfigCheck.getBannerBg(act));

        serve("\"homeBannerBg\":{\"stringValue\":\"#1A56DB\"}", "homeBannerBg");
        check(() -> AppConfigCheck.getBannerBg(act) == 0xFF1A56DB ? true : null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void maintenanceModeBlocksWithItsMessage() throws Exception {
        serve("\"maintenanceMode\":{\"booleanValue\":true},\"maintenanceMessage\":{\"stringValue\":\"सर्वर अपग्रेड, 1 घंटे बाद आएँ\"}",
                "maintenanceMode", "maintenanceMessage");
        AlertDialog d = check();
        assertEquals("🛠️ Maintenance", shadowOf(d).getTitle().toString());
        assertEquals("सर्वर अपग्रेड, 1 घंटे बाद आएँ", shadowOf(d).getMessage().toString());
        assertTrue(!shadowOf(d).isCancelable());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(act.isFinishing());
    }

    @Test public void higherMinimumVersionAsksToUpdateButEqualDoesNot() throws Exception {
        serve("\"minVersionCode\":{\"integerValue\":\"111\"}", "minVersionCode");
        AlertDialog d = check();
        assertEquals("🔔 Naya version aaya hai!", shadowOf(d).getTitle().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://downloads.example/app-release.apk", i.getDataString());

        // The installed build is 110 (manifest): a minimum of 110 needs no update.
        serve("\"minVersionCode\":{\"integerValue\":\"110\"}", "minVersionCode");
        assertEquals("📢 सूचना", shadowOf(check()).getTitle().toString());
    }
}
