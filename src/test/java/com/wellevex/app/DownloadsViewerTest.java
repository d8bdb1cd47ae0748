/*
 * Robolectric tests that drive the downloads screen, the download file provider and the PDF viewer
 * through their real views, checking toasts, DownloadManager requests, tracker entries, served
 * files and saved notes. PdfRenderer and its Page are shadowed, so any PDF opens as three blank
 * 200 by 300 pages, and the viewer's page labels and jump range rest on that count. The row,
 * action and clickText helpers walk view trees by position or by exact text, so tests can tap list
 * rows, a row's buttons and entries inside dialogs. Each test writes the PDFs it needs with
 * Lib.writePdf before it builds the screen under test.
 */
package com.wellevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Downloads screen, the download provider's paths and the PDF viewer. Robolectric has no PDF
 * engine (PdfRenderer needs the native pdfium library), so the viewer test puts a three-page
 * stand-in renderer in its place; everything around it is the viewer's own code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DownloadsViewerTest.ThreePages.class, DownloadsViewerTest.BlankPage.class})
public class DownloadsViewerTest {

    // Shadow for PdfRenderer: construction ignores the descriptor, so no file bytes are parsed,
    // and getPageCount is fixed at 3, which the "1 / 3" label and the refused jump to page 9
    // depend on.
    @Implements(PdfRenderer.class)
    public static class ThreePages {
        /**
         * Robolectric injects the renderer being shadowed here; openPage hands it to the Page
         * constructor so each page belongs to it.
         */
        @RealObject PdfRenderer real;
        /**
         * Skips native setup entirely, so a PDF with any contents opens without error.
         */
        @Implementation protected void __constructor__(ParcelFileDescriptor fd) { }
        @Implementation protected int getPageCount() { return 3; }
        /**
         * The Page constructor is not public, so reflection builds it; because BlankPage also
         * shadows that constructor, no native page is opened.
         */
        @Implementation protected PdfRenderer.Page openPage(int i) {
            return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                    ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, i));
        }
        /**
         * Closing does nothing, so the viewer may close the renderer without any native call.
         */
        @Implementation protected void close() { }
    }

    // Shadow for each page: every page reports 200 wide by 300 tall and render leaves the bitmap
    // untouched; the viewer's fit scale in the zoom check comes from these sizes and the view's
    // size.
    @Implements(PdfRenderer.Page.class)
    public static class BlankPage {
        @Implementation protected void __constructor__(PdfRenderer r, int i) { }
        @Implementation protected int getWidth() { return 200; }
        @Implementation protected int getHeight() { return 300; }
        /**
         * Drawing is a no-op, so the bitmap keeps whatever pixels the viewer allocated.
         */
        @Implementation protected void render(Bitmap b, Rect r, Matrix m, int mode) { }
        @Implementation protected void close() { }
    }

    // Rows are the LinearLayout children of list_container; in the first test a running download
    // sits at index 0 and a file found on disk at index 1.
    private static LinearLayout row(DownloadsActivity a, int i) {
        return (LinearLayout) ((LinearLayout) a.findViewById(R.id.list_container)).getChildAt(i);
    }

    // A row's third child holds its buttons: index 0 opens the file in the viewer and index 1 asks
    // to delete it, as the first test uses them.
    private static Button action(LinearLayout row, int i) {
        return (Button) ((ViewGroup) row.getChildAt(2)).getChildAt(i);
    }

    // Walks one session: a stale tracker entry is pruned, an invalid link is refused, a valid link
    // starts and lists a download, and a found file is opened and then deleted.
    @Test public void downloadsListsRunningAndFoundPdfsOpensAndDeletes() throws Exception {
        // A one-page PDF already in the downloads folder, known to no tracker entry, so it can
        // only be listed by scanning the folder.
        File found = Lib.writePdf("old-notes.pdf", 1);
        // Tracked id 4242 has no file and no DownloadManager request, so the screen drops it: one
        // row remains and the tracker ends up empty.
        DownloadTracker.track(Lib.app(), 4242, "WelleVex/gone.pdf", "https://pdfs.example/gone.pdf");
        DownloadsActivity a = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        LinearLayout list = a.findViewById(R.id.list_container);
        // The list is filled off the main thread, so the test waits instead of asserting right
        // after setup.
        Lib.await(() -> list.getChildCount() == 1);
        assertTrue(DownloadTracker.all(a).isEmpty());   // file gone and unknown to DownloadManager

        EditText url = a.findViewById(R.id.input_url);
        // An ftp link is refused before any request is made; the request count staying at 0 proves
        // nothing was enqueued.
        url.setText("ftp://pdfs.example/x.pdf");
        a.findViewById(R.id.btn_download_url).performClick();
        assertEquals("सही http(s) लिंक डालें", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Lib.downloadManager().getRequestCount());

        // A valid https link is enqueued and tracked under the app folder plus the link's last
        // path segment, "WelleVex/ssc-cgl-notes.pdf".
        url.setText("https://pdfs.example/ssc-cgl-notes.pdf");
        a.findViewById(R.id.btn_download_url).performClick();
        assertEquals("डाउनलोड शुरू हो गया ✓", ShadowToast.getTextOfLatestToast());
        List<DownloadTracker.Entry> t = DownloadTracker.all(a);
        assertEquals("WelleVex/ssc-cgl-notes.pdf", t.get(0).name);
        // The request's URI is whatever HttpUtil.url maps the typed link to, so downloads take the
        // same URL mapping as the rest of the app.
        assertEquals(HttpUtil.url("https://pdfs.example/ssc-cgl-notes.pdf"),
                shadowOf(Lib.downloadManager().getRequest(t.get(0).id)).getUri().toString());
        // Still running (no file yet): listed, and listed again on the next visit.
        Lib.await(() -> list.getChildCount() == 2);
        // The running entry comes first and shows only the file name, with the folder prefix
        // removed.
        assertEquals("ssc-cgl-notes.pdf", Lib.texts(row(a, 0)).get(0));
        // A second, fresh screen also lists two rows, and the tracker still holds one entry, so a
        // running download is not pruned on reload.
        DownloadsActivity again = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        Lib.await(() -> ((LinearLayout) again.findViewById(R.id.list_container)).getChildCount() == 2);
        assertEquals(1, DownloadTracker.all(a).size());
        // The found file stays second, below the running download.
        assertEquals("old-notes.pdf", Lib.texts(row(a, 1)).get(0));

        // Open starts PdfViewerActivity; a file at the top of the downloads folder is passed by
        // its bare name.
        action(row(a, 1), 0).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(PdfViewerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("old-notes.pdf", open.getStringExtra(PdfViewerActivity.EXTRA_FILE_NAME));

        // Delete only asks first; the dialog's positive button removes the file, and Lib.idle lets
        // the deletion and its toast run.
        action(row(a, 1), 1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Lib.idle();
        assertFalse(found.exists());
        assertEquals("फ़ाइल हटा दी गई", ShadowToast.getTextOfLatestToast());
        // After deletion only the running download row is left.
        Lib.await(() -> list.getChildCount() == 1);
    }

    // Checks which URIs the provider serves: names map to /file/ URIs, a real file is opened and
    // described, and anything outside the downloads folder, not a file, or under another path is
    // refused.
    @Test public void providerServesOnlyFilesInsideDownloads() throws Exception {
        ContentProvider p = Robolectric.setupContentProvider(DownloadFileProvider.class, DownloadFileProvider.AUTHORITY);
        // The leading slash and doubled slash are dropped and the space is percent-encoded, giving
        // the URI asserted below.
        Uri u = DownloadFileProvider.uriForFileName("/WelleVex//a b.pdf");
        assertEquals("content://com.wellevex.app.downloads/file/WelleVex/a%20b.pdf", u.toString());
        // The file is written after the URI is built, so building a URI does not need the file to
        // exist.
        File f = Lib.writePdf("WelleVex/a b.pdf", 1);
        // Opened with mode "rw", the descriptor is still readable; the first byte is '%', as every
        // PDF starts with "%PDF".
        try (FileInputStream in = new FileInputStream(p.openFile(u, "rw").getFileDescriptor())) {
            assertEquals('%', in.read());
        }
        // A query returns one row whose DISPLAY_NAME is the last path segment and whose SIZE
        // equals the file's length on disk.
        try (Cursor c = p.query(u, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("a b.pdf", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(f.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        // The type follows the extension; mimeFor matches "TALK.MP3" in capitals, and an unknown
        // extension falls back to application/octet-stream.
        assertEquals("application/pdf", p.getType(u));
        assertEquals("audio/mpeg", DownloadFileProvider.mimeFor("TALK.MP3"));
        assertEquals("application/octet-stream", DownloadFileProvider.mimeFor("x.bin"));

        // A real file one level above the downloads folder, so the refusal of paths reaching it is
        // not explained by the file being missing.
        File outside = new File(Lib.downloads().getParentFile(), "secret.pdf");
        assertTrue(outside.createNewFile());
        // Five refused cases: a relative parent path, encoded slashes and ".." inside a single
        // segment, a folder, a missing file, and a path under "other" instead of "file".
        Uri[] refused = {
                DownloadFileProvider.uriForFileName("../secret.pdf"),
                Uri.parse("content://com.wellevex.app.downloads/file/WelleVex%2F..%2F..%2Fsecret.pdf"),
                DownloadFileProvider.uriForFileName("WelleVex"),          // a folder
                DownloadFileProvider.uriForFileName("WelleVex/none.pdf"), // missing
                Uri.parse("content://com.wellevex.app.downloads/other/a.pdf")};
        // Each URI must make openFile throw FileNotFoundException and query return null; reaching
        // the AssertionError means the provider served it.
        for (Uri bad : refused) {
            try {
                p.openFile(bad, "r");
                throw new AssertionError("served " + bad);
            } catch (FileNotFoundException expected) { }
            assertNull(p.query(bad, null, null, null, null));
        }
    }

    // Exercises paging, zoom, the jump-to-page dialog and per-file notes in the viewer, then
    // opening a missing file.
    @Test public void viewerPagesZoomsJumpsAndKeepsNotesPerPage() throws Exception {
        // The page count comes from the ThreePages shadow; the file only has to exist for the
        // viewer to open it.
        Lib.writePdf("WelleVex/guide.pdf", 3);
        PdfViewerActivity a = Robolectric.buildActivity(PdfViewerActivity.class,
                new Intent().putExtra("file_name", "WelleVex/guide.pdf")).setup().get();
        TextView page = a.findViewById(R.id.tv_page);
        assertEquals("1 / 3", page.getText().toString());
        // On page 1 the previous button is disabled.
        assertFalse(a.findViewById(R.id.btn_prev).isEnabled());
        a.findViewById(R.id.btn_next).performClick();
        assertEquals("2 / 3", page.getText().toString());

        ZoomableImageView iv = a.findViewById(R.id.iv_page);
        // Posted layout and render work must run before the image matrix holds the fit scale read
        // below.
        Lib.idle();
        float[] m = new float[9];
        iv.getImageMatrix().getValues(m);
        // fit is the x scale after fitting; each zoom step is checked against it.
        float fit = m[Matrix.MSCALE_X];
        a.findViewById(R.id.btn_zoom_in).performClick();
        iv.getImageMatrix().getValues(m);
        // Zoom in multiplies the scale by 1.5, and zoom out brings it back to fit, within 1e-3.
        assertEquals(fit * 1.5f, m[Matrix.MSCALE_X], 1e-3);
        a.findViewById(R.id.btn_zoom_out).performClick();
        iv.getImageMatrix().getValues(m);
        assertEquals(fit, m[Matrix.MSCALE_X], 1e-3);

        // Tapping the page label opens a dialog whose view is a single EditText.
        page.performClick();
        AlertDialog jump = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("9");
        jump.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Lib.idle();
        // 9 is outside 1 to 3, so the viewer shows the range toast and stays on page 2.
        assertEquals("1 से 3 तक नंबर डालें", ShadowToast.getTextOfLatestToast());
        page.performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("3");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Lib.idle();
        // Jumping to 3 shows "3 / 3" and disables next, as on the last page.
        assertEquals("3 / 3", page.getText().toString());
        assertFalse(a.findViewById(R.id.btn_next).isEnabled());

        // 📝 Notes: the button sits in the page bar; a new note starts on the page shown.
        ViewGroup bar = (ViewGroup) page.getParent();
        // The notes button is the last child of the bar that holds the page label.
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        View notes = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The notes dialog header shows the count of notes for this file, here 0.
        assertTrue(Lib.texts(notes).contains("📝 नोट्स (0)"));
        // The new-note form's children are title (0), page (1) and text (2); page starts as 3, the
        // page on screen.
        clickText(notes, "＋ नया नोट");
        LinearLayout form = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("3", ((EditText) form.getChildAt(1)).getText().toString());
        ((EditText) form.getChildAt(0)).setText("सूत्र");
        ((EditText) form.getChildAt(2)).setText("a² + b²");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Lib.idle();
        // Notes are listed by file name; the saved note keeps page 3.
        List<PdfNotesManager.Note> saved = PdfNotesManager.listNotes(a, "WelleVex/guide.pdf");
        assertEquals(1, saved.size());
        assertEquals(3, saved.get(0).page);

        // After saving, the latest dialog is the rebuilt list, whose entries read "पेज N  •  text"
        // with two spaces around the bullet.
        notes = ShadowDialog.getLatestDialog().getWindow().getDecorView();   // the list, rebuilt
        assertTrue(Lib.texts(notes).contains("पेज 3  •  a² + b²"));
        // Tapping the note's title opens the same form for editing.
        clickText(notes, "सूत्र");
        form = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((EditText) form.getChildAt(1)).setText("1");   // page 1 stays a page, not the whole PDF
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The edited page 1 is kept as page 1.
        Lib.idle();
        notes = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(Lib.texts(notes).contains("पेज 1  •  a² + b²"));
        clickText(notes, "सूत्र");
        form = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Reopening the form fills the page field from the stored note.
        assertEquals("1", ((EditText) form.getChildAt(1)).getText().toString());
        ((EditText) form.getChildAt(1)).setText("");   // whole PDF
        ((EditText) form.getChildAt(2)).setText("(a+b)² = a² + 2ab + b²");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An empty page field saves page 0, meaning the whole PDF; the count stays 1, so editing
        // replaces the note instead of adding one.
        Lib.idle();
        saved = PdfNotesManager.listNotes(a, "WelleVex/guide.pdf");
        assertEquals(1, saved.size());
        assertEquals(0, saved.get(0).page);
        assertEquals("(a+b)² = a² + 2ab + b²", saved.get(0).text);
        // Notes of another file name are kept apart, so none show for "other.pdf".
        assertTrue(PdfNotesManager.listNotes(a, "other.pdf").isEmpty());

        // A file that does not exist makes the viewer finish during setup and show a toast.
        Intent missing = new Intent().putExtra("file_name", "WelleVex/none.pdf");
        assertTrue(Robolectric.buildActivity(PdfViewerActivity.class, missing).setup().get().isFinishing());
        assertEquals("फाइल नहीं मिली", ShadowToast.getTextOfLatestToast());
    }

    // Depth-first search of the whole tree: each TextView whose text equals text has its nearest
    // clickable ancestor (or itself) clicked, because dialog entries put text inside a clickable
    // row.
    private static void clickText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            View v = root;
            while (!v.isClickable()) v = (View) v.getParent();
            v.performClick();
            return;
        }
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) clickText(((ViewGroup) root).getChildAt(i), text);
    }
}
