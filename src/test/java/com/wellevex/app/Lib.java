/*
 * Helpers the Robolectric tests in this package share for driving the main looper, waiting on
 * background work, hosting a fragment, writing PDFs under the public Downloads folder, reading the
 * shadow DownloadManager and collecting on-screen text. await is built on idle, so results that
 * background threads post back to the main thread run while the condition is polled. writePdf and
 * downloads use the same Downloads root. downloadManager and lastDownloadId read the shadow of the
 * test application's DownloadManager.
 */
package com.wellevex.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Fragment;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

/** Shared steps of the library tests: waiting, hosting a tab, files in Downloads, Firestore docs. */
final class Lib {

    static Context app() { return RuntimeEnvironment.getApplication(); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Idles the main looper until the condition holds (background threads really run). */
    static void await(BooleanSupplier done) {
        // The budget is fifteen seconds of wall-clock time; after it passes, the test fails with
        // "timed out".
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Each round drains the looper and then checks the condition before testing the
            // deadline, so a condition that becomes true on the last pass still succeeds.
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            // A short real sleep lets background threads make progress between drains; an
            // interrupt is swallowed and the loop just continues.
            try { Thread.sleep(20); } catch (InterruptedException ignored) { }
        }
    }

    /** A MainActivity tab hosted in a plain Activity. */
    static Activity host(Fragment f) {
        // A bare Activity, taken through create, start and resume, gives the fragment a host
        // without MainActivity's own setup.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // commitNow attaches the fragment to the content root synchronously; the idle that follows
        // runs anything its lifecycle posted.
        a.getFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        idle();
        return a;
    }

    static File downloads() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /** Writes a small valid PDF of the given pages under Downloads. */
    static File writePdf(String rel, int pages) throws Exception {
        // The file is built as text: the header, catalog object 1, page-tree object 2, then one
        // page object per page numbered from 3, an xref table of offsets and a trailer. For 2
        // pages, kids is "3 0 R 4 0 R " and there are objects 1 to 4.
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        List<Integer> off = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) kids.append(3 + i).append(" 0 R ");
        // Each offset is recorded before its object is appended, so off holds where each object
        // starts. All of the text is ASCII, so the char length equals the UTF-8 byte offset that
        // the xref needs.
        off.add(b.length());
        b.append("1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n");
        off.add(b.length());
        b.append("2 0 obj<</Type/Pages/Kids[").append(kids).append("]/Count ").append(pages).append(">>endobj\n");
        for (int i = 0; i < pages; i++) {
            off.add(b.length());
            b.append(3 + i).append(" 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 300]>>endobj\n");
        }
        int xref = b.length();
        // The xref count is the number of objects plus the mandatory free entry 0; for 2 pages
        // that is 4 + 1 = 5.
        b.append("xref\n0 ").append(off.size() + 1).append("\n0000000000 65535 f \n");
        for (int o : off) b.append(String.format("%010d 00000 n \n", o));
        b.append("trailer<</Size ").append(off.size() + 1).append("/Root 1 0 R>>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        File f = new File(downloads(), rel);
        // Creates any sub-folders named in rel when it contains a slash.
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(b.toString().getBytes("UTF-8")); }
        return f;
    }

    static ShadowDownloadManager downloadManager() {
        return shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** Id of the newest request DownloadManager holds (ids run on across tests). */
    static long lastDownloadId() {
        long last = -1;
        // Probes ids 0 to 499 and keeps the highest one that has a request; -1 means none was
        // found, and ids above 499 are never seen.
        for (long i = 0; i < 500; i++) if (downloadManager().getRequest(i) != null) last = i;
        return last;
    }

    /** Texts of the TextViews under a view, in order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // Pre-order walk: a view's own text comes before its children's, and children are taken
        // left to right.
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    private Lib() { }
}
