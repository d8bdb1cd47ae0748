/*
 * Tests the PDF tab, the PDF detail screen and its download, Drive link conversion, related-PDF
 * lookup in CatalogStore, and the admin content sync with its offline cache. Each test runs
 * against a server started in setUp. Its admin_pdfs data supplies the one admin PDF that leads the
 * tab list. ContentSyncManager stores what it fetches in the psc_admin_content preferences, and
 * AdminContentMerger falls back to them when the server cannot be reached. titles reads the list
 * adapter's items as CatalogStore.ExamItem.
 */
package com.wellevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** PDF tab, PDF detail with its download, and the content sync, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PdfLibraryTest {

    private StubServer server;

    @Before public void setUp() throws Exception { server = Stub.start(); }

    @After public void tearDown() { Stub.stop(server); }

    private static List<String> titles(ListView list) {
        // Reads the adapter rather than child views, so rows that are not laid out still count.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add(((CatalogStore.ExamItem) list.getAdapter().getItem(i)).title);
        return out;
    }

    @Test public void pdfTabFiltersSearchesAndOpensDetail() throws Exception {
        Activity a = Lib.host(new PdfsFragment());   // admin_pdfs holds one PDF on the stand-in server
        ListView list = a.findViewById(R.id.pdf_list);
        // The admin PDF arrives from the server asynchronously, so the test waits for it.
        Lib.await(() -> titles(list).contains("पटवारी भर्ती 2026 नोट्स (नया)"));
        assertEquals("पटवारी भर्ती 2026 नोट्स (नया)", titles(list).get(0));
        int all = CatalogStore.get(a).allExams().size();
        // The count is the built-in catalogue plus the one admin PDF; for a catalogue of N items
        // the label reads N+1 PDFs.
        assertEquals((all + 1) + " PDFs", ((TextView) a.findViewById(R.id.pdf_count)).getText().toString());

        Spinner cat = a.findViewById(R.id.pdf_category);
        cat.setSelection(1);   // 📝 PYQ Papers
        Lib.idle();
        List<String> pyq = titles(list);
        assertEquals("पटवारी भर्ती 2026 नोट्स (नया)", pyq.get(0));   // admin PDFs ignore the category
        // Five rows: the admin PDF plus four built-in items whose titles mention pyq or previous.
        assertEquals(5, pyq.size());
        for (String t : pyq.subList(1, pyq.size()))
            assertTrue(t, t.toLowerCase().contains("pyq") || t.toLowerCase().contains("previous"));

        ((EditText) a.findViewById(R.id.pdf_search)).setText("SBI");
        Lib.idle();
        // The search leaves one built-in title, and the admin PDF drops out as well.
        assertEquals("[SBI Clerk Previous Year Paper]", titles(list).toString());
        assertEquals("1 PDFs", ((TextView) a.findViewById(R.id.pdf_count)).getText().toString());

        // The click opens the detail screen with the item's key, link, page count and category as
        // extras.
        list.performItemClick(null, 0, 0);
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(PdfDetailActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("sbi-clerk-pyq", it.getStringExtra("key"));
        assertEquals("https://pdfs.example/pyq-sbi-clerk-2022.pdf", it.getStringExtra("link"));
        assertEquals(32, it.getIntExtra("pages", 0));
        assertEquals("📝 PYQ Papers", it.getStringExtra("category"));
    }

    @Test public void detailShowsRelatedAndDownloadsIntoTheOneFolder() {
        Intent in = new Intent(Lib.app(), PdfDetailActivity.class).putExtra("key", "ssc-cgl-notes")
                .putExtra("title", "SSC CGL सम्पूर्ण नोट्स").putExtra("pages", 120)
                .putExtra("link", "https://drive.google.com/file/d/AbC_12-x/view?usp=sharing");
        PdfDetailActivity a = Robolectric.buildActivity(PdfDetailActivity.class, in).setup().get();
        assertEquals("120 पेज • हिंदी में", ((TextView) a.findViewById(R.id.detail_meta)).getText().toString());
        assertEquals("📂 एसएससी (SSC)", ((TextView) a.findViewById(R.id.detail_category)).getText().toString());
        LinearLayout related = a.findViewById(R.id.detail_related);
        // The two related rows are other SSC items, each showing its title, then its pages and
        // price.
        assertEquals(2, related.getChildCount());
        assertEquals("SSC CGL PYQ 2023\n40 पेज • FREE", ((TextView) related.getChildAt(0)).getText().toString());
        assertEquals("SSC GD mock टेस्ट 1\n24 पेज • ₹49", ((TextView) related.getChildAt(1)).getText().toString());
        related.getChildAt(0).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals("ssc-cgl-pyq-2023", next.getStringExtra("key"));
        assertEquals("एसएससी (SSC)", next.getStringExtra("category"));

        // The action button queues one request in the shadow DownloadManager and records it in
        // DownloadTracker.
        a.findViewById(R.id.detail_action).performClick();
        ShadowDownloadManager dm = Lib.downloadManager();
        assertEquals(1, dm.getRequestCount());
        List<DownloadTracker.Entry> tracked = DownloadTracker.all(a);
        // The name is the WelleVex folder, "PSC-", the title and ".pdf". The Drive share link
        // becomes a uc?export=download link built from the id between /d/ and /view.
        assertEquals("WelleVex/PSC-SSC CGL सम्पूर्ण नोट्स.pdf", tracked.get(0).name);
        assertEquals("https://drive.google.com/uc?export=download&id=AbC_12-x", tracked.get(0).url);
        DownloadManager.Request req = dm.getRequest(tracked.get(0).id);
        // The request's uri is the tracked url passed through HttpUtil.url.
        assertEquals(HttpUtil.url(tracked.get(0).url), shadowOf(req).getUri().toString());
        assertTrue(shadowOf(req).getDestination().getPath().endsWith("/Download/WelleVex/PSC-SSC CGL सम्पूर्ण नोट्स.pdf"));
        assertEquals("डाउनलोड शुरू हो गया ✓", ShadowToast.getTextOfLatestToast());
    }

    @Test public void driveLinksBecomeDirectAndBadOnesAreRefused() {
        // Surrounding spaces are trimmed, and both the open?id= form and the uc?export=view form
        // keep only the id.
        assertEquals("https://drive.google.com/uc?export=download&id=X1",
                CatalogStore.driveDirectLink(" https://drive.google.com/open?id=X1 "));
        assertEquals("https://drive.google.com/uc?export=download&id=X2",
                CatalogStore.driveDirectLink("https://drive.google.com/uc?export=view&id=X2"));
        // A non-Drive link passes unchanged; a folder link with no id, or a blank string, gives
        // null.
        assertEquals("https://pdfs.example/a.pdf", CatalogStore.driveDirectLink("https://pdfs.example/a.pdf"));
        assertNull(CatalogStore.driveDirectLink("https://drive.google.com/drive/folders"));
        assertNull(CatalogStore.driveDirectLink("  "));

        Intent in = new Intent(Lib.app(), PdfDetailActivity.class).putExtra("key", "x").putExtra("title", "X")
                .putExtra("link", "https://drive.google.com/drive/folders");
        PdfDetailActivity a = Robolectric.buildActivity(PdfDetailActivity.class, in).setup().get();
        a.findViewById(R.id.detail_action).performClick();
        assertEquals("PDF लिंक नहीं मिला", ShadowToast.getTextOfLatestToast());
        // A link that converts to null is refused with a toast, and nothing is queued.
        assertEquals(0, Lib.downloadManager().getRequestCount());
        // No category for an unknown key: the related card is hidden, the chip too.
        assertEquals(View.GONE, a.findViewById(R.id.detail_related_card).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.detail_category).getVisibility());
    }

    @Test public void relatedPdfsStayInTheCategoryWithoutTheOpenOne() {
        CatalogStore c = CatalogStore.get(Lib.app());
        // The open item ibps-po-notes is left out of its own category, leaving one; the limit of 6
        // is not reached.
        List<CatalogStore.ExamItem> r = c.relatedPdfs("बैंकिंग", "ibps-po-notes", 6);
        assertEquals(1, r.size());
        assertEquals("sbi-clerk-pyq", r.get(0).key);
        // A null key leaves nothing out and the limit of 1 caps the result; a null category gives
        // an empty list.
        assertEquals(1, c.relatedPdfs("एसएससी (SSC)", null, 1).size());
        assertTrue(c.relatedPdfs(null, "x", 6).isEmpty());
        // With a null first argument, a category is still found from the title alone.
        assertEquals("रेलवे", c.findCategoryFor(null, "RRB Group D गणित"));
    }

    @Test public void contentSyncFillsTheAdminCacheThatTabsUseOffline() throws Exception {
        ContentSyncManager.sync(Lib.app());   // the stand-in server holds one admin PDF and video
        Context c = Lib.app();
        // Both keys are awaited, since the videos and the PDFs are stored separately.
        Lib.await(() -> c.getSharedPreferences("psc_admin_content", Context.MODE_PRIVATE).contains("admin_videos")
                && c.getSharedPreferences("psc_admin_content", Context.MODE_PRIVATE).contains("admin_pdfs"));

        // Points the server property at a port nothing listens on, so the fetches below fail and
        // must be served from the cache.
        System.setProperty("wellevex.server", "http://127.0.0.1:1");   // server gone
        JSONArray[] got = new JSONArray[1];
        boolean[] fromCache = new boolean[1];
        // The callback's second argument reports that the data came from the cache.
        AdminContentMerger.fetchAdminPdfs(c, (pdfs, cached) -> { got[0] = pdfs; fromCache[0] = cached; });
        Lib.await(() -> got[0] != null);
        assertTrue(fromCache[0]);
        List<CatalogStore.ExamItem> items = AdminContentMerger.toExamItemList(got[0]);
        // The key is the document id; the link and page count come from the cached fields.
        assertEquals("adm-patwari", items.get(0).key);   // the document id
        assertEquals("https://pdfs.example/patwari-2026-notes.pdf", items.get(0).driveLink);
        assertEquals(60, items.get(0).pages);
        JSONArray[] vids = new JSONArray[1];
        AdminContentMerger.fetchAdminVideos(c, (v, removeDeleted) -> vids[0] = v);
        Lib.await(() -> vids[0] != null);
        assertEquals("admLive001", vids[0].getJSONObject(0).getString("id"));

        // commit rather than apply, so the cache is empty before the next fetch begins.
        c.getSharedPreferences("psc_admin_content", Context.MODE_PRIVATE).edit().clear().commit();
        got[0] = null;
        AdminContentMerger.fetchAdminPdfs(c, (pdfs, cached) -> got[0] = pdfs);
        Lib.await(() -> got[0] != null);
        // With neither server nor cache, the callback still receives an empty array, and
        // toExamItemList(null) gives an empty list.
        assertEquals(0, got[0].length());
        assertFalse(AdminContentMerger.toExamItemList(null).size() > 0);
    }
}
