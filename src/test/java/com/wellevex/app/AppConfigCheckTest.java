package com.wellevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StubServer;

/** Remote config read when the home screen opens: app_config/general of the stand-in server (stubs/data/firestore.json). */
@RunWith(RobolectricTestRunner.class)
public class AppConfigCheckTest {

    private StubServer server;
    private Activity act;

    @Before public void setUp() throws Exception { server = Stub.start(); }

    @After public void tearDown() { Stub.stop(server); }

    private static void serve(String fields, String... mask) throws Exception {
        PushAndTelemetryTest.fs("PATCH", "app_config/general?updateMask.fieldPaths=" + String.join("&updateMask.fieldPaths=", mask),
                "{\"fields\":{" + fields + "}}");
    }

    /** Opens the home screen and waits until what it does with the config's answer holds. */
    private <T> T openHome(Callable<T> until) throws Exception {
        ShadowAlertDialog.reset();
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        return PushAndTelemetryTest.await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return until.call();
        });
    }

    private AlertDialog openHome() throws Exception {
        return openHome(ShadowAlertDialog::getLatestAlertDialog);
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v.isShown();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    @Test public void announcementShowsOnceAndHomeBannerValuesAreSaved() throws Exception {
        AlertDialog d = openHome();
        assertEquals("📢 सूचना", shadowOf(d).getTitle().toString());
        assertEquals("नई मॉक टेस्ट सीरीज़ जोड़ी गई है।", shadowOf(d).getMessage().toString());
        assertEquals("📢 पटवारी भर्ती 2026 — आवेदन शुरू", AppConfigCheck.getBannerText(act));

        serve("\"homeBannerBg\":{\"stringValue\":\"#1A56DB\"}", "homeBannerBg");
        openHome(() -> AppConfigCheck.getBannerBg(act) == 0xFF1A56DB ? true : null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        View home = act.getWindow().getDecorView();
        assertTrue(shows(home, "📢 पटवारी भर्ती 2026 — आवेदन शुरू"));
        assertTrue(shows(home, "स्वागत है!"));
        assertTrue(shows(home, "आज का अभ्यास शुरू करें"));
    }

    @Test public void maintenanceModeBlocksWithItsMessage() throws Exception {
        serve("\"maintenanceMode\":{\"booleanValue\":true},\"maintenanceMessage\":{\"stringValue\":\"सर्वर अपग्रेड, 1 घंटे बाद आएँ\"}",
                "maintenanceMode", "maintenanceMessage");
        AlertDialog d = openHome();
        assertEquals("🛠️ Maintenance", shadowOf(d).getTitle().toString());
        assertEquals("सर्वर अपग्रेड, 1 घंटे बाद आएँ", shadowOf(d).getMessage().toString());
        assertFalse(shadowOf(d).isCancelable());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(act.isFinishing());
    }

    @Test public void higherMinimumVersionAsksToUpdateButEqualDoesNot() throws Exception {
        serve("\"minVersionCode\":{\"integerValue\":\"111\"}", "minVersionCode");
        AlertDialog d = openHome();
        assertEquals("🔔 Naya version aaya hai!", shadowOf(d).getTitle().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://downloads.example/app-release.apk", i.getDataString());

        // The installed build is 110 (manifest): a minimum of 110 needs no update.
        serve("\"minVersionCode\":{\"integerValue\":\"110\"}", "minVersionCode");
        assertEquals("📢 सूचना", shadowOf(openHome()).getTitle().toString());
        // A minimum the document holds as a double counts the same.
        serve("\"minVersionCode\":{\"doubleValue\":111}", "minVersionCode");
        assertEquals("🔔 Naya version aaya hai!", shadowOf(openHome()).getTitle().toString());
    }
}
