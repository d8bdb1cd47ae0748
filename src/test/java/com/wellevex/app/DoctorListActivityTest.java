/*
 * Follows the doctor guides from the list of six categories, to one category's items, to an item's
 * detail. The detail loads from the stub server and holds a guide PDF link. The list screen's PDF
 * tab then shows medical PDFs, and one of them opens PdfDetailActivity with its category. Each
 * next screen is built from the Intent the previous one started, so the ids passed are checked
 * too.
 */
package com.wellevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DoctorListActivityTest {

    private StubServer server;

    @After public void tearDown() { if (server != null) Stub.stop(server); }

    @Test
    public void categoriesItemsDetailWithGuidePdfAndMedicalPdfTab() throws Exception {
        // Stub.start brings up the local server that the detail screen loads from; tearDown stops
        // it even when the test fails.
        server = Stub.start();
        DoctorListActivity a = Robolectric.buildActivity(DoctorListActivity.class).setup().get();
        LinearLayout list = a.findViewById(R.id.list_container);
        assertEquals(6, list.getChildCount());
        // GuidesViews.all joins texts with newlines, so a category card reads as its title, a
        // newline and its item count.
        assertTrue(GuidesViews.all(list.getChildAt(0)).contains("📝 प्रवेश परीक्षा\n2 आइटम"));
        list.getChildAt(0).performClick();
        Intent cat = shadowOf(a).getNextStartedActivity();
        assertEquals("entrance", cat.getStringExtra("category_id"));

        DoctorCategoryActivity c = Robolectric.buildActivity(DoctorCategoryActivity.class, cat).setup().get();
        LinearLayout items = c.findViewById(R.id.detail_container);
        // The chosen category shows two items, matching the count on its card.
        assertEquals(2, items.getChildCount());
        items.getChildAt(0).performClick();
        Intent item = shadowOf(c).getNextStartedActivity();
        assertEquals("neet-ug", item.getStringExtra("item_id"));

        DoctorDetailActivity d = Robolectric.buildActivity(DoctorDetailActivity.class, item).setup().get();
        View body = d.findViewById(R.id.detail_container);
        // The detail fills in after a network load, so it is polled for up to about ten seconds,
        // idling the main looper so posted results appear.
        for (int i = 0; i < 200 && !GuidesViews.all(body).contains("Complete Guide PDF"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String shown = GuidesViews.all(body);
        assertTrue(shown.contains("• योग्यता: 12वीं PCB (50%)") && shown.contains("1. भौतिकी"));
        GuidesViews.find(body, "Complete Guide PDF").performClick();
        assertEquals("https://guides.example/doctor-pdfs/neet-ug-full-guide.pdf",
                shadowOf(d).getNextStartedActivity().getStringExtra("link"));

        // The PDF tab is found in the window's decor, outside the list; tapping it swaps the
        // list's content for PDFs.
        GuidesViews.find(a.getWindow().getDecorView(), "📄 PDF").performClick();
        assertTrue(GuidesViews.all(list).contains("📄 4 मेडिकल PDF"));
        ((View) GuidesViews.find(list, "NEET बायोलॉजी PYQ").getParent()).performClick();
        Intent pdf = shadowOf(a).getNextStartedActivity();
        assertEquals(PdfDetailActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals("मेडिकल", pdf.getStringExtra("category"));
    }
}
