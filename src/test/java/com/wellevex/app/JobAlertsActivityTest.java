/*
 * Opens JobAlertsActivity against a StubServer and waits until the loader is hidden. It then
 * checks card order and text, filtering by the type chips, the detail dialog and the apply link it
 * opens. Finally it stops the server and opens the screen again to see the cached list and the
 * offline toast.
 */
package com.wellevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class JobAlertsActivityTest {

    private StubServer server;

    /**
     * The test stops the server itself and clears the field, so this check avoids stopping it
     * twice.
     */
    @After public void tearDown() { if (server != null) Stub.stop(server); }

    private static JobAlertsActivity openAndWait() throws InterruptedException {
        JobAlertsActivity a = Robolectric.buildActivity(JobAlertsActivity.class).setup().get();
        // Waits up to 200 rounds of 50 ms, about 10 seconds, while the loader is visible, idling
        // the main looper so posted results are applied.
        for (int i = 0; i < 200 && a.findViewById(R.id.loader).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return a;
    }

    private static String card(LinearLayout list, int i) { return GuidesViews.all(list.getChildAt(i)); }

    @Test
    public void showsServedJobsActiveFirstWithTypeChipsDetailAndCachedCopyOffline() throws Exception {
        server = Stub.start();
        JobAlertsActivity a = openAndWait();
        LinearLayout list = a.findViewById(R.id.list_container);
        // Three served jobs: active ones first, and the closed SSC GD card last, marked बंद.
        assertEquals(3, list.getChildCount());
        assertTrue(card(list, 0).contains("राजस्थान पटवारी भर्ती 2026"));
        assertTrue(card(list, 0).contains("RSSB  •  2020 पद"));
        assertTrue(card(list, 1).contains("बीएससी नर्सिंग प्रवेश 2026") && card(list, 1).contains("•  1200 सीटें"));
        assertTrue(card(list, 2).contains("SSC GD") && card(list, 2).contains("बंद"));
        // Showing the list records the served ids as seen.
        assertTrue(JobData.getSeenIds(a).contains("bsc-nursing-2026"));

        LinearLayout chips = a.findViewById(R.id.chip_row);
        // Chips are addressed by position, so reordering them breaks these indexes.
        chips.getChildAt(3).performClick();                       // परीक्षा
        assertEquals(1, list.getChildCount());
        assertTrue(card(list, 0).contains("SSC GD"));
        chips.getChildAt(4).performClick();                       // एडमिशन
        // After the admission chip, the first card is the admission job, and clicking it opens its
        // detail dialog.
        list.getChildAt(0).performClick();
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        String detail = GuidesViews.all(dlg.getWindow().getDecorView());
        assertTrue(detail.contains("🏛️ संगठन: राजस्थान विश्वविद्यालय"));
        assertTrue(detail.contains("⏰ अंतिम तिथि: 10 जनवरी 2027"));
        // The positive button starts ACTION_VIEW on the job's apply link.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent apply = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, apply.getAction());
        assertEquals("https://uniraj.example/admission", apply.getDataString());

        Stub.stop(server);
        server = null;
        // Without the server, the screen still lists the same three cards from its cached copy and
        // shows the offline toast.
        JobAlertsActivity offline = openAndWait();
        assertEquals(3, ((LinearLayout) offline.findViewById(R.id.list_container)).getChildCount());
        assertEquals("ऑफलाइन — पुरानी सूची दिख रही है", ShadowToast.getTextOfLatestToast());
    }
}
