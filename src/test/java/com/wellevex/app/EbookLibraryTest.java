/*
 * Robolectric tests of the e-book library screen and the store tab, each run against a StubServer
 * started before the test and stopped after it. The library tests cover filtering by tab, language
 * and search, the guide dialog whose read buttons either enqueue a DownloadManager request or open
 * a file already saved, the completion broadcast that opens the reader only when the download
 * succeeded, and the catalogue shown when the server cannot be reached. The store test covers
 * subject and search filters and the name and destination of a tapped download.
 */
package com.wellevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.app.DownloadManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** E-book library (served catalogue, bundled fallback, read → download or open) and the store tab. */
@RunWith(RobolectricTestRunner.class)
public class EbookLibraryTest {

    /**
     * A fresh server per test, from setUp, so catalogue responses do not carry over between tests.
     */
    private StubServer server;

    @Before public void setUp() throws Exception { server = Stub.start(); }

    @After public void tearDown() { Stub.stop(server); }

    /**
     * Depth-first; returns the first Button whose text equals text exactly, or null, so a missing
     * button fails the test at the call made on the result.
     */
    private static Button button(View root, String text) {
        if (root instanceof Button && ((Button) root).getText().toString().equals(text)) return (Button) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button b = button(((ViewGroup) root).getChildAt(i), text);
                if (b != null) return b;
            }
        return null;
    }

    /**
     * Default tab, then motivation, Hindi-only and search filters, then reading a guide through
     * download and through an existing file, and a failed download.
     */
    @Test public void libraryFiltersAndReadDownloadsThenOpensTheGuide() throws Exception {
        EbookLibraryActivity a = Robolectric.buildActivity(EbookLibraryActivity.class).setup().get();
        LinearLayout list = a.findViewById(R.id.list_container);
        // Waits for the served catalogue: a single row for the default tab, showing its title.
        Lib.await(() -> list.getChildCount() == 1 && Lib.texts(list).contains("📖 Rich Dad Poor Dad"));
        assertTrue(Lib.texts(a.getWindow().getDecorView()).contains("📚 Business: 1 किताबें"));

        a.findViewById(R.id.tab_motivation).performClick();
        assertEquals("📖 Atomic Habits", Lib.texts(list).get(0));
        // The Hindi filter hides a book with no Hindi guide and shows the empty view.
        a.findViewById(R.id.lang_hi).performClick();   // Atomic Habits has no Hindi guide
        assertEquals(0, list.getChildCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty_view).getVisibility());
        // The language button toggles, so a second tap lifts the language filter.
        a.findViewById(R.id.lang_hi).performClick();   // tapped again: every language
        a.findViewById(R.id.tab_business).performClick();
        ((EditText) a.findViewById(R.id.et_search)).setText("kiyosaki");
        assertEquals(1, list.getChildCount());
        ((EditText) a.findViewById(R.id.et_search)).setText("nobody");
        assertEquals(0, list.getChildCount());
        ((EditText) a.findViewById(R.id.et_search)).setText("");

        // Tapping a row opens a dialog with one read button per guide language.
        list.getChildAt(0).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Button hindi = button(dialog, "📖 हिंदी गाइड पढ़ें");
        assertTrue(hindi.isEnabled());
        hindi.performClick();
        // The tap enqueues a request; Lib.lastDownloadId gives its id for the checks and the
        // broadcast below.
        long id = Lib.lastDownloadId();
        DownloadManager.Request req = Lib.downloadManager().getRequest(id);
        assertEquals(HttpUtil.url("https://ebooks.example/guides/rich-dad-hi.pdf"), shadowOf(req).getUri().toString());
        assertEquals("📥 डाउनलोड हो रहा है...", ShadowToast.getTextOfLatestToast());

        // DownloadManager's broadcast opens the finished guide in the reader; targetSdk 34+ takes
        // the receiver only with an export flag.
        int flags = -1;
        // flags stays -1 if no receiver for ACTION_DOWNLOAD_COMPLETE is registered, which also
        // fails the assertion.
        for (ShadowApplication.Wrapper w : shadowOf((Application) Lib.app()).getRegisteredReceivers())
            if (w.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) flags = w.flags;
        assertEquals(Context.RECEIVER_EXPORTED, flags);
        // The status is set to successful before the broadcast; the failed case below shows the
        // receiver reads it.
        shadowOf(req).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        Lib.app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Lib.idle();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(PdfViewerActivity.class.getName(), open.getComponent().getClassName());
        // The saved file is named "ebook_", the book id, "_" and the language code, at the top of
        // the downloads folder.
        assertEquals("ebook_rich-dad_hi.pdf", open.getStringExtra("file_name"));

        // Already saved: read opens it straight away.
        Lib.writePdf("ebook_rich-dad_en.pdf", 1);
        // With "ebook_rich-dad_en.pdf" on disk the reader opens at once, and the request count
        // staying 1 shows nothing new was enqueued.
        button(dialog, "📖 Read English Guide").performClick();
        assertEquals("ebook_rich-dad_en.pdf", shadowOf(a).getNextStartedActivity().getStringExtra("file_name"));
        assertEquals(1, Lib.downloadManager().getRequestCount());

        // A download that failed opens no reader.
        hindi.performClick();
        // The second Hindi tap enqueued a new request; this one is marked failed.
        long failed = Lib.lastDownloadId();
        shadowOf(Lib.downloadManager().getRequest(failed)).setStatus(DownloadManager.STATUS_FAILED);
        Lib.app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, failed));
        Lib.idle();
        // After a failed download no activity is started.
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    /**
     * Port 1 on localhost has no server, so the fetch fails and the bundled catalogue is shown,
     * opened on the motivation tab through EXTRA_INITIAL_TAB.
     */
    @Test public void bundledCatalogueWithTheServerOffAndComingSoonGuides() {
        System.setProperty("wellevex.server", "http://127.0.0.1:1");
        Intent in = new Intent(Lib.app(), EbookLibraryActivity.class)
                .putExtra(EbookLibraryActivity.EXTRA_INITIAL_TAB, EbookLibraryActivity.TAB_MOTIVATION);
        EbookLibraryActivity a = Robolectric.buildActivity(EbookLibraryActivity.class, in).setup().get();
        LinearLayout list = a.findViewById(R.id.list_container);
        // The bundled motivation tab has two rows: one with a guide and one marked coming soon.
        Lib.await(() -> list.getChildCount() == 2);
        List<String> t = Lib.texts(list);
        assertTrue(t.toString(), t.contains("📖 मन की शक्ति") && t.contains("⏳ जल्द आ रहा है"));
        list.getChildAt(1).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // A guide marked coming soon gets a disabled button.
        assertFalse(button(dialog, "📖 हिंदी गाइड — जल्द आ रहा है").isEnabled());
    }

    /**
     * Hosts StoreFragment; its list starts with three items, then filters by subject spinner and
     * by search text, and a tap starts a tracked download.
     */
    @Test public void storeTabFiltersBySubjectAndSearchAndDownloads() {
        Activity a = Lib.host(new StoreFragment());
        ListView list = a.findViewById(R.id.store_list);
        assertEquals(3, list.getAdapter().getCount());
        Spinner subject = a.findViewById(R.id.store_subject);
        assertEquals("गणित", subject.getAdapter().getItem(3));
        // Item 3 of the spinner is a subject, and selecting it leaves one item; Lib.idle runs the
        // posted selection callback first.
        subject.setSelection(3);
        Lib.idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("1 ई-बुक्स  •  🎁 सब FREE!", ((TextView) a.findViewById(R.id.store_count)).getText().toString());
        subject.setSelection(0);
        Lib.idle();
        ((EditText) a.findViewById(R.id.store_search)).setText("इतिहास");   // matches the subject too
        assertEquals(1, list.getAdapter().getCount());

        // Tapping item 0 enqueues a download; the tracked name and the request's destination path
        // end in the same file name under the app folder.
        list.performItemClick(null, 0, 0);
        DownloadTracker.Entry e = DownloadTracker.all(a).get(0);
        assertEquals("WelleVex/BLH-ebook-eb-history.pdf", e.name);
        DownloadManager.Request req = Lib.downloadManager().getRequest(e.id);
        assertEquals(HttpUtil.url("https://pdfs.example/ebook-history.pdf"), shadowOf(req).getUri().toString());
        assertTrue(shadowOf(req).getDestination().getPath().endsWith("Download/WelleVex/BLH-ebook-eb-history.pdf"));
    }
}
