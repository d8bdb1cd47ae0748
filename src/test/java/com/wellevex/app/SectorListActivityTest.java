/*
 * Drives the sector screens end to end under Robolectric with a local stub server started before
 * each test and stopped after it. For every sector the list activity is opened and its toolbar
 * title and chip count are checked against SectorData. The last chip is tapped, then the first
 * item, and the detail screen is built from the intent that tap started. There it checks the
 * topics, eligibility and website, and that the mock-test button opens the test screen. A second
 * test checks that the detail screen offers only PDFs that can be fetched, whether they come from
 * the asset or from the built-in list.
 */
package com.wellevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SectorListActivityTest {

    /**
     * Assigned fresh in setUp and handed back to Stub.stop in tearDown, so each test gets its own
     * server.
     */
    private StubServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before public void setUp() throws Exception { server = Stub.start(); }

    @After public void tearDown() { Stub.stop(server); }

    /**
     * cet and career have their own activities that need no extras; every other sector goes
     * through SectorListActivity with the asset name and sector key passed as extras.
     */
    private static Activity openList(String sector) {
        if (sector.equals("cet")) return Robolectric.buildActivity(CetActivity.class).setup().get();
        if (sector.equals("career")) return Robolectric.buildActivity(CareerActivity.class).setup().get();
        Intent in = new Intent(RuntimeEnvironment.getApplication(), SectorListActivity.class)
                .putExtra("asset", "sector_" + sector + ".json").putExtra("sector", sector);
        return Robolectric.buildActivity(SectorListActivity.class, in).setup().get();
    }

    @Test
    public void everySectorCetAndCareerListByCategoryAndOpenItemDetail() {
        for (String s : SectorDataTest.SECTORS) {
            SectorData d = SectorData.load(app, "sector_" + s + ".json");
            Activity list = openList(s);
            assertEquals(s, d.getSectorTitle(), ((TextView) list.findViewById(R.id.toolbar_title)).getText().toString());
            LinearLayout chips = list.findViewById(R.id.chip_row);
            List<SectorData.Category> cats = d.getCategories();
            assertEquals(s, cats.size(), chips.getChildCount());
            // Clicking the last chip selects the last category, and the item expected to open is
            // the first item of that category.
            chips.getChildAt(cats.size() - 1).performClick();
            SectorData.Item it = d.getItems(cats.get(cats.size() - 1).id).get(0);
            ((LinearLayout) list.findViewById(R.id.list_container)).getChildAt(1).performClick();   // 0: category note
            // Robolectric records started activities instead of launching them, so the intent is
            // read back and built by hand below.
            Intent open = shadowOf(list).getNextStartedActivity();
            assertEquals(SectorDetailActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(it.id, open.getStringExtra("item_id"));

            SectorDetailActivity det = Robolectric.buildActivity(SectorDetailActivity.class, open).setup().get();
            View root = det.getWindow().getDecorView();
            // GuidesViews.all gathers the text shown under the root, so these checks match on
            // substrings.
            String shown = GuidesViews.all(root);
            assertTrue(s, shown.contains("1. " + it.topics.get(0)));
            assertTrue(s, shown.contains("📋 योग्यता") && shown.contains(it.details.get("योग्यता")));
            // An empty website string means the button is not checked; otherwise tapping it must
            // start a view intent whose data is exactly that URL.
            if (!it.website.isEmpty()) {
                GuidesViews.find(root, "🌐 Official Website").performClick();
                assertEquals(it.website, shadowOf(det).getNextStartedActivity().getDataString());
            }
            GuidesViews.find(root, "🎯 इसका Mock Test दो").performClick();
            assertEquals(MockTestActivity.class.getName(), shadowOf(det).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * Opens the detail screen for one item and waits for the PDF entry titled first. It taps that
     * entry, checks the started PdfDetailActivity is free (price 0), and returns the shown text
     * from the preparation heading onward, joined with "|" to the PDF link and page count.
     */
    private static String pdfsShown(String asset, String itemId, String first) throws InterruptedException {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), SectorDetailActivity.class)
                .putExtra("asset", asset).putExtra("item_id", itemId);
        SectorDetailActivity det = Robolectric.buildActivity(SectorDetailActivity.class, in).setup().get();
        View root = det.getWindow().getDecorView();
        // The PDF list arrives asynchronously: the loop polls at most 200 times at 50 ms, about 10
        // s, and idles the main looper each time to deliver posted updates.
        for (int i = 0; i < 200 && !GuidesViews.all(root).contains(first); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        GuidesViews.find(root, first).performClick();
        Intent pdf = shadowOf(det).getNextStartedActivity();
        assertEquals(PdfDetailActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals(0, pdf.getIntExtra("price", -1));
        String shown = GuidesViews.all(root);
        // Cutting at the heading keeps only the PDF section, so the callers' endsWith and contains
        // checks are not confused by the text above it.
        return shown.substring(shown.indexOf("📚 इस परीक्षा की तैयारी")) + "|" + pdf.getStringExtra("link") + "|" + pdf.getIntExtra("pages", 0);
    }

    @Test
    public void offersOnlyReachablePdfsFromTheAssetOrTheBuiltInList() throws Exception {
        String cet = pdfsShown("sector_cet.json", "cet-graduate", "📕 CET स्नातक स्तर गाइड");
        // For cet the PDF comes from the asset, where the CET guide is listed with 120 pages.
        assertTrue(cet, cet.endsWith("|https://study-center.example/sector-pdfs/cet-graduate-guide.pdf|120"));
        assertTrue(!cet.contains("प्रैक्टिस सेट"));                 // not served: left out
        String bank = pdfsShown("sector_banking.json", "ibps-po", "📕 Complete Guide PDF");
        // For banking the PDF comes from the built-in list, and the entry that is not served is
        // dropped here too.
        assertTrue(bank, bank.endsWith("|https://study-center.example/sector-pdfs/banking.pdf|176"));
        assertTrue(!bank.contains("Quant 500"));
    }
}
