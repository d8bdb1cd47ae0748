/*
 * Shows a PDF from the public Downloads directory one page at a time and lets the user keep
 * private notes on it. The file is named by the file_name intent extra. onCreate checks that name,
 * wires the prev/next buttons, swipes, zoom buttons and the tap-to-jump dialog to goToPage, then
 * opens a PdfRenderer over a read-only descriptor and draws the first page. renderPage turns
 * currentPage into a bitmap and refreshes the counter and button states. The renderer, the
 * descriptor and the one live bitmap are held in fields and released in onDestroy. Notes go
 * through PdfNotesManager from a chain of dialogs, and each save or delete closes the list dialog
 * and rebuilds it.
 */
package com.wellevex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

/**
 * PDF में ज़ूम + पेज-जंप + आसान नेविगेशन + प्राइवेट नोट्स
 *
 *  • पेज के साथ जुड़े नोट्स (या पूरी PDF पर ग्लोबल नोट)
 */
public class PdfViewerActivity extends Activity {

    /**
     * Intent extra key for the PDF's file name, which is resolved relative to the public Downloads
     * directory.
     */
    public static final String EXTRA_FILE_NAME = "file_name";

    private ZoomableImageView ivPage;
    private TextView tvPage, tvTitle;
    private Button btnPrev, btnNext;

    /**
     * The renderer and its descriptor are opened together in onCreate and closed together in
     * onDestroy.
     */
    private PdfRenderer renderer;
    private ParcelFileDescriptor fd;
    /**
     * The only page bitmap kept alive; renderPage recycles it once a replacement is ready.
     */
    private Bitmap mCurrentBitmap;

    /**
     * Zero-based page index. pageCount stays 0 until the renderer opens, so until then goToPage
     * rejects every target.
     */
    private int currentPage = 0;
    private int pageCount = 0;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageManager.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, so whatever it applies is already in
        // place when the layout is inflated.
        ThemeHelper.apply(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);
        findViewById(android.R.id.content).startAnimation(
                AnimationUtils.loadAnimation(this, R.anim.screen_in));
        EdgeToEdgeFix.apply(this);
        TapSparkle.install(this);

        String file = getIntent().getStringExtra(EXTRA_FILE_NAME);
        // A missing or empty name ends the activity before any view is looked up or wired.
        if (file == null || file.isEmpty()) {
            Toast.makeText(this, "फाइल नहीं मिली", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // ── Top bar ──
        ImageButton back = findViewById(R.id.btn_back);
        back.setOnClickListener(v -> finish());

        // ── Pager bar ──
        ivPage = findViewById(R.id.iv_page);
        tvPage = findViewById(R.id.tv_page);
        tvTitle = findViewById(R.id.tv_title);
        btnPrev = findViewById(R.id.btn_prev);
        btnNext = findViewById(R.id.btn_next);

        tvTitle.setText(file);

        // Both buttons pass possibly out-of-range targets; goToPage drops them, so pressing past
        // the first or last page does nothing.
        btnPrev.setOnClickListener(v -> goToPage(currentPage - 1));
        btnNext.setOnClickListener(v -> goToPage(currentPage + 1));

        // ── Swipe पेज बदलो ──
        ivPage.setPageSwipeListener(new ZoomableImageView.PageSwipeListener() {
            // Swiping left moves forward one page and swiping right moves back, matching the next
            // and previous buttons.
            @Override public void onSwipeLeft() { goToPage(currentPage + 1); }
            @Override public void onSwipeRight() { goToPage(currentPage - 1); }
        });

        // ── ज़ूम +/- ──
        findViewById(R.id.btn_zoom_in).setOnClickListener(v -> ivPage.zoomBy(1.5f));
        GlassAnim.pressScale(btnPrev);
        GlassAnim.pressScale(btnNext);
        GlassAnim.pressScale(findViewById(R.id.btn_zoom_in));
        GlassAnim.pressScale(findViewById(R.id.btn_zoom_out));
        // 0.6666667 is the reciprocal of the zoom-in factor 1.5 (1.5 × 0.6666667 ≈ 1), so the two
        // buttons step by matching amounts.
        findViewById(R.id.btn_zoom_out).setOnClickListener(v -> ivPage.zoomBy(0.6666667f));
        tvPage.setOnClickListener(v -> showPageJumpDialog());

        // Any exception from opening the descriptor or parsing the PDF ends up in the catch below,
        // which shows a toast and finishes.
        try {
            File dir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS);
            File pdf = new File(dir, file);
            // isFile is false both for a missing path and for a directory of that name.
            if (!pdf.isFile()) {
                Toast.makeText(this, "फाइल नहीं मिली", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            fd = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(fd);
            pageCount = renderer.getPageCount();
            // A zero-page document is refused here because renderPage would otherwise try to open
            // page 0.
            if (pageCount <= 0) {
                Toast.makeText(this, "खाली PDF है", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            renderPage();
            Toast.makeText(this, "🔍 चुटकी से ज़ूम करें • पेज नंबर पर टैप करके सीधे जाएं",
                    Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "PDF नहीं खुल पाई", Toast.LENGTH_LONG).show();
            finish();
        }

        // 🆕 प्राइवेट नोट्स
        setupNotesFeature(file);
    }

    /**
     * Rejects targets outside 0..pageCount-1 and the current page, so nothing is re-rendered
     * needlessly. For example, with pageCount 5 and currentPage 4, next gives target 5, which is
     * at least 5 and is ignored.
     */
    private void goToPage(int target) {
        if (target < 0 || target >= pageCount || target == currentPage) return;
        currentPage = target;
        renderPage();
    }

    /** पेज नंबर पर टैप → डायलॉग में पेज लिखो और सीधे वहाँ जाओ */
    private void showPageJumpDialog() {
        final EditText in = new EditText(this);
        in.setInputType(InputType.TYPE_CLASS_NUMBER);
        in.setHint("1 से " + pageCount + " तक");
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        in.setPadding(pad, pad, pad, pad);
        new AlertDialog.Builder(this)
                .setTitle("📄 पेज पर जाएं")
                .setMessage("कुल " + pageCount + " पेज हैं")
                .setView(in)
                .setPositiveButton("जाएं", (d, w) -> {
                    try {
                        // The user types a 1-based number, so "3" becomes index 2 below. Empty or
                        // non-numeric text throws NumberFormatException and reaches the catch.
                        int target = Integer.parseInt(in.getText().toString().trim());
                        if (target < 1 || target > pageCount) {
                            Toast.makeText(this, "1 से " + pageCount + " तक नंबर डालें",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        goToPage(target - 1);
                    } catch (NumberFormatException e) {
                        Toast.makeText(this, "सही नंबर डालें", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("रद्द करें", null)
                .show();
    }

    private void renderPage() {
        if (renderer == null) return;
        PdfRenderer.Page page = null;
        try {
            page = renderer.openPage(currentPage);
            // The bitmap is twice the screen width so that zoomed views keep detail, and the
            // height keeps the page's aspect ratio. On a 1080 px screen a 612×792 page gives 2160
            // × (792/612) ≈ 2795 px tall.
            int width = getResources().getDisplayMetrics().widthPixels * 2;
            int height = (int) (width * ((float) page.getHeight() / page.getWidth()));
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Areas the page leaves unpainted then show white rather than transparent.
            bmp.eraseColor(0xFFFFFFFF);
            page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            // The page is closed as soon as it is drawn because PdfRenderer allows only one open
            // page at a time. Nulling it keeps the catch block from closing it a second time.
            page.close();
            page = null;

            // The old bitmap is recycled only after the new one is fully rendered, so a failed
            // render leaves the previous image showing.
            if (mCurrentBitmap != null && !mCurrentBitmap.isRecycled()) {
                mCurrentBitmap.recycle();
            }
            mCurrentBitmap = bmp;
            ivPage.setImageBitmap(bmp);

            // The counter is 1-based, for example "3 / 12" for index 2.
            tvPage.setText((currentPage + 1) + " / " + pageCount);
            // The buttons at either end are disabled and also dimmed to 40% opacity.
            btnPrev.setEnabled(currentPage > 0);
            btnNext.setEnabled(currentPage < pageCount - 1);
            btnPrev.setAlpha(currentPage > 0 ? 1f : 0.4f);
            btnNext.setAlpha(currentPage < pageCount - 1 ? 1f : 0.4f);
        } catch (Exception e) {
            try { if (page != null) page.close(); } catch (Exception ignored) {}
            Toast.makeText(this, "पेज नहीं खुल पाया", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The renderer is closed before the descriptor it reads from, and each close swallows its
        // own failure so the later steps still run.
        try { if (renderer != null) renderer.close(); } catch (Exception ignored) {}
        try { if (fd != null) fd.close(); } catch (Exception ignored) {}
        try {
            if (mCurrentBitmap != null && !mCurrentBitmap.isRecycled()) {
                mCurrentBitmap.recycle();
            }
        } catch (Exception ignored) {}
        mCurrentBitmap = null;
    }

    // ════════════════════════════════════════════════════════
    // 🆕 प्राइवेट नोट्स
    // ════════════════════════════════════════════════════════

    private int dp(int d) {
        // Converts dp to pixels, truncating. At density 2.75, dp(16) gives 44.
        return (int) (d * getResources().getDisplayMetrics().density);
    }

    /**
     * Looks up the theme's selectable-background drawable id: the borderless variant is used for
     * the bar button, the bounded one for list rows.
     */
    private int rippleBg(boolean borderless) {
        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(
                borderless ? android.R.attr.selectableItemBackgroundBorderless
                        : android.R.attr.selectableItemBackground, tv, true);
        return tv.resourceId;
    }

    /** PDF Bar में 📝 नोट्स बटन जोड़ो */
    private void setupNotesFeature(final String fileName) {
        if (fileName == null) return;
        // The button goes into the same parent as the page counter, so it appears at the end of
        // the pager bar.
        ViewGroup bar = (ViewGroup) findViewById(R.id.tv_page).getParent();
        if (bar == null) return;

        final Button btn = new Button(this);
        btn.setText("📝 नोट्स");
        btn.setTextSize(13f);
        btn.setTextColor(0xFFFFFFFF);
        btn.setBackgroundResource(rippleBg(true));
        // Both the TextView minimum and the View minimum are cleared so the button's default
        // minimum width does not widen it past its text.
        btn.setMinWidth(0);
        btn.setMinimumWidth(0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = dp(4);
        btn.setLayoutParams(lp);
        btn.setOnClickListener(v -> showNotesListDialog(fileName));

        bar.addView(btn);
    }

    private String pageLabel(int page) {
        // Pages are stored as typed (1-based); 0, or any negative value, is the whole PDF.
        return page <= 0 ? "पूरी PDF" : "पेज " + page;
    }

    /** नोट्स लिस्ट — टैप से एडिट, लंबे दबाव से डिलीट */
    private void showNotesListDialog(final String fileName) {
        // The list is reloaded every time the dialog is built. The one-element array lets lambdas
        // created before the dialog exists dismiss it later.
        final List<PdfNotesManager.Note> list = PdfNotesManager.listNotes(this, fileName);
        final AlertDialog[] holder = new AlertDialog[1];

        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(dp(16), dp(8), dp(16), dp(8));

        ScrollView sv = new ScrollView(this);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        sv.addView(col, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        if (list.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("अभी कोई नोट नहीं है।\nपहला नोट नीचे जोड़ें 👇");
            empty.setPadding(0, dp(8), 0, dp(8));
            col.addView(empty);
        }
        for (final PdfNotesManager.Note n : list) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(dp(8), dp(10), dp(8), dp(10));
            row.setBackgroundResource(rippleBg(false));

            TextView t1 = new TextView(this);
            t1.setText(n.title.isEmpty() ? "(बिना शीर्षक)" : n.title);
            t1.setTextSize(16f);
            t1.setTypeface(null, Typeface.BOLD);
            TextView t2 = new TextView(this);
            // Long bodies are cut to 60 characters plus an ellipsis; a 75-character note shows its
            // first 60.
            String preview = n.text.length() > 60 ? n.text.substring(0, 60) + "…" : n.text;
            t2.setText(pageLabel(n.page) + "  •  " + preview);
            t2.setTextSize(13f);
            row.addView(t1);
            row.addView(t2);
            // After a save, the callback dismisses this list and opens a fresh one, so the rows
            // and the count in the title reflect the change.
            row.setOnClickListener(v -> showNoteEditDialog(fileName, n, () -> {
                holder[0].dismiss();
                showNotesListDialog(fileName);
            }));
            // Returning true consumes the long press, so the row's click handler does not also
            // fire.
            row.setOnLongClickListener(v -> {
                confirmDeleteNote(fileName, n, () -> {
                    holder[0].dismiss();
                    showNotesListDialog(fileName);
                });
                return true;
            });
            col.addView(row);
        }
        wrap.addView(sv);

        Button add = new Button(this);
        add.setText("＋ नया नोट");
        add.setOnClickListener(v -> showNoteEditDialog(fileName, null, () -> {
            holder[0].dismiss();
            showNotesListDialog(fileName);
        }));
        wrap.addView(add);

        // holder[0] is assigned before show, so it is already set by the time any row or the add
        // button can be tapped.
        holder[0] = new AlertDialog.Builder(this)
                .setTitle("📝 नोट्स (" + list.size() + ")")
                .setView(wrap)
                .setNegativeButton("बंद करें", null)
                .create();
        holder[0].show();
    }

    /** नया नोट या एडिट — पेज नंबर भी दें */
    private void showNoteEditDialog(final String fileName,
                                    final PdfNotesManager.Note existing,
                                    final Runnable refresh) {
        LinearLayout v = new LinearLayout(this);
        v.setOrientation(LinearLayout.VERTICAL);
        int p = dp(16);
        v.setPadding(p, p, p, p);

        EditText title = new EditText(this);
        title.setHint("शीर्षक लिखें...");
        title.setSingleLine(true);
        EditText page = new EditText(this);
        page.setInputType(InputType.TYPE_CLASS_NUMBER);
        page.setHint("पेज नंबर (खाली = पूरी PDF)");
        EditText body = new EditText(this);
        body.setHint("नोट लिखें...");
        body.setMinLines(4);
        body.setGravity(Gravity.TOP);

        if (existing != null) {
            title.setText(existing.title);
            body.setText(existing.text);
            // A whole-PDF note (page 0) leaves the field empty so its hint shows. A new note is
            // prefilled with the current page in 1-based form.
            if (existing.page > 0) page.setText(String.valueOf(existing.page));
        } else {
            page.setText(String.valueOf(currentPage + 1));
        }
        v.addView(title);
        v.addView(page);
        v.addView(body);

        new AlertDialog.Builder(this)
                .setTitle(existing == null ? "＋ नया नोट" : "✏️ नोट बदलें")
                .setView(v)
                .setPositiveButton("सहेजें", (d, w) -> {
                    String t = title.getText().toString().trim();
                    String b = body.getText().toString().trim();
                    // Either a title or a body alone is enough to save; only both empty is
                    // refused.
                    if (t.isEmpty() && b.isEmpty()) {
                        Toast.makeText(this, "शीर्षक या नोट कुछ तो लिखें",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Input is 1-based and stored as typed; 0, empty or unparseable input leaves 0
                    // (whole PDF). For a 12-page PDF, "999" is lowered to 12.
                    int pg = 0;
                    try {
                        String pgs = page.getText().toString().trim();
                        if (!pgs.isEmpty()) pg = Integer.parseInt(pgs);
                    } catch (Exception ignored) {}
                    if (pg < 0) pg = 0;
                    // The upper clamp is skipped when pageCount is 0, so without a loaded PDF any
                    // non-negative page number is stored as typed.
                    if (pageCount > 0 && pg > pageCount) pg = pageCount;

                    // With no existing note a new one is added for this file; otherwise the
                    // existing note is updated by its id.
                    if (existing == null) {
                        PdfNotesManager.addNote(this, fileName, pg, t, b);
                    } else {
                        PdfNotesManager.updateNote(this, existing.id, pg, t, b);
                    }
                    Toast.makeText(this, "✅ नोट सहेजा गया", Toast.LENGTH_SHORT).show();
                    // refresh runs only after a save, so cancelling leaves the list dialog open as
                    // it was.
                    refresh.run();
                })
                .setNegativeButton("रद्द करें", null)
                .show();
    }

    private void confirmDeleteNote(final String fileName, final PdfNotesManager.Note note,
                                   final Runnable refresh) {
        // The confirmation quotes the title, or the body when the title is empty, cut to 80
        // characters plus an ellipsis.
        String preview = note.title.isEmpty() ? note.text : note.title;
        if (preview.length() > 80) preview = preview.substring(0, 80) + "…";
        new AlertDialog.Builder(this)
                .setTitle("🗑️ नोट हटाएं?")
                .setMessage("“" + preview + "”\nयह नोट हमेशा के लिए हट जाएगा।")
                .setPositiveButton("हटाएं", (d, w) -> {
                    // The delete goes by id alone, then refresh reopens the list without the
                    // deleted note.
                    PdfNotesManager.deleteNote(this, note.id);
                    Toast.makeText(this, "🗑️ नोट हटाया गया", Toast.LENGTH_SHORT).show();
                    refresh.run();
                })
                .setNegativeButton("रद्द करें", null)
                .show();
    }

}
