/*
 * Shows one free PDF's detail screen from Intent extras: title, page count, category chip, fixed
 * description and tips, plus up to six related PDFs. If no category arrives in the Intent, it is
 * looked up in CatalogStore by key and title, and the result drives both the description and the
 * related list. Tapping a related row opens another instance of this screen with that item's
 * extras and the current category. The download button turns the stored link into a direct link
 * and enqueues it with the system DownloadManager, then registers the download id with
 * DownloadTracker.
 */
package com.wellevex.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * PDF detail screen — every release is FREE: {pages} पेज • हिंदी में,
 * who it's for (category), and related PDFs. The only action is ⬇ डाउनलोड करें.
 * Category falls back to the catalog so related PDFs are contextual.
 */
public class PdfDetailActivity extends Activity {

    /**
     * Filled once in onCreate from the Intent; downloadPdf and openRelated read them later.
     */
    private String mKey, mTitle, mLink, mCategory;
    private int mPages, mPrice;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LanguageManager.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.apply(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_detail);
        findViewById(android.R.id.content).startAnimation(
                AnimationUtils.loadAnimation(this, R.anim.screen_in));
        EdgeToEdgeFix.apply(this);
        AdManager.onDetailOpened(this);

        Intent i = getIntent();
        mKey = i.getStringExtra("key");
        mTitle = i.getStringExtra("title");
        mLink = i.getStringExtra("link");
        mPages = i.getIntExtra("pages", 0);
        mPrice = i.getIntExtra("price", 0);
        mCategory = i.getStringExtra("category");
        // The lookup can still return null; the chip is then hidden and the description falls back
        // to a generic category.
        if (mCategory == null) mCategory = CatalogStore.get(this).findCategoryFor(mKey, mTitle);

        // Hero
        TextView title = findViewById(R.id.detail_title);
        title.setText(mTitle != null ? mTitle : "");
        TextView meta = findViewById(R.id.detail_meta);
        // With a page count, for example 120, this gives "120 पेज • हिंदी में". A missing or zero
        // count shows the language and FREE instead.
        meta.setText(mPages > 0 ? (mPages + " पेज • हिंदी में") : "हिंदी में • FREE PDF");
        TextView catChip = findViewById(R.id.detail_category);
        if (mCategory != null) {
            catChip.setText("📂 " + mCategory);
            catChip.setVisibility(View.VISIBLE);
        } else {
            catChip.setVisibility(View.GONE);
        }

        // About this PDF
        TextView desc = findViewById(R.id.detail_desc);
        desc.setText(buildDescription(mTitle, mCategory));

        // Topics covered
        TextView points = findViewById(R.id.detail_points);
        points.setText(
                "📚  Chapter-wise detail theory — आसान Hindi में\n"
                        + "💡  हर concept examples के साथ समझाया गया\n"
                        + "⭐  Important points — exam में पूछे जाने वाले\n"
                        + "❓  Practice questions — खुद को test करो\n"
                        + "🔁  Quick revision — last time में काम आएगा");

        // How to use
        TextView howto = findViewById(R.id.detail_howto);
        howto.setText(
                "1️⃣  पहले theory ध्यान से पढ़ें, examples समझें\n"
                        + "2️⃣  फिर practice questions खुद हल करें\n"
                        + "3️⃣  आखिर में important points से revision करें");

        // Related PDFs for this category
        LinearLayout rel = findViewById(R.id.detail_related);
        List<CatalogStore.ExamItem> related =
                CatalogStore.get(this).relatedPdfs(mCategory, mKey, 6);
        // With no related items, the whole related card is hidden rather than left as an empty
        // frame.
        if (related.isEmpty()) {
            findViewById(R.id.detail_related_card).setVisibility(View.GONE);
        } else {
            for (CatalogStore.ExamItem x : related) rel.addView(relatedRow(x));
        }

        TextView badge = findViewById(R.id.detail_badge);
        Button action = findViewById(R.id.detail_action);
        badge.setText("🎁 FREE");
        badge.setBackgroundResource(R.drawable.chip_glass);
        action.setText("⬇ डाउनलोड करें (FREE)");
        action.setOnClickListener(v -> downloadPdf());

        findViewById(R.id.detail_back).setOnClickListener(v -> finish());
        GlassAnim.pressScale(findViewById(R.id.detail_back));
        GlassAnim.pressScale(action);
    }

    /** "About this PDF" description shown for every release. */
    private static String buildDescription(String title, String category) {
        // Null or empty title and category each fall back to a generic Hindi phrase, so the text
        // never contains "null".
        String t = (title != null && !title.isEmpty()) ? title : "यह PDF";
        String cat = (category != null && !category.isEmpty()) ? category : "प्रतियोगी परीक्षा";
        return t + " — " + cat + " की complete तैयारी के लिए।\n\n"
                + "Hindi में आसान भाषा में full detail notes, practice questions और revision material के साथ। "
                + "SAMPLE LEARNING HUB की इस PDF को डाउनलोड करके अपनी तैयारी को मज़बूत बनाएं। 🙏";
    }

    /** Build one "related PDF" row (title + pages/price meta) tappable to open that PDF. */
    private android.view.View relatedRow(CatalogStore.ExamItem x) {
        TextView row = new TextView(this);
        // Pages 40 with a non-free price of 49 gives "40 पेज • ₹49"; zero pages drops the page
        // part entirely.
        String meta = (x.pages > 0 ? (x.pages + " पेज • ") : "") + (x.isFree() ? "FREE" : "₹" + x.price);
        row.setText(x.title + "\n" + meta);
        row.setTextColor(Color.WHITE);
        row.setTextSize(14);
        row.setBackgroundResource(R.drawable.glass_card_3d);
        row.setPadding(dp(14), dp(12), dp(14), dp(12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(8), 0, 0);
        row.setLayoutParams(lp);
        row.setOnClickListener(v -> openRelated(x));
        return row;
    }

    private void openRelated(CatalogStore.ExamItem x) {
        Intent i = new Intent(this, PdfDetailActivity.class);
        i.putExtra("key", x.key);
        i.putExtra("title", x.title);
        i.putExtra("pages", x.pages);
        i.putExtra("price", x.price);
        i.putExtra("link", x.driveLink);
        // Passes the current screen's category so the new screen shows the same context without
        // another catalog lookup.
        i.putExtra("category", mCategory);
        startActivity(i);
    }

    private int dp(int v) {
        // Converts dp to pixels, rounding to the nearest pixel; at density 2.75, 14dp gives 38.5 +
        // 0.5, which becomes 39.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    private void downloadPdf() {
        // Both a title (used for the file name) and a link are required; otherwise no request is
        // made.
        if (mTitle == null || mTitle.isEmpty() || mLink == null || mLink.isEmpty()) {
            Toast.makeText(this, "PDF लिंक नहीं मिला", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // A link the catalog cannot convert to a direct form gets the same "link not found"
            // message as a missing one.
            String direct = CatalogStore.driveDirectLink(mLink);
            if (direct == null || direct.isEmpty()) {
                Toast.makeText(this, "PDF लिंक नहीं मिला", Toast.LENGTH_LONG).show();
                return;
            }
            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(HttpUtil.url(direct)));
            // Keeps only ASCII letters, digits, spaces and Devanagari (U+0900–U+097F). For
            // example, "Rajasthan GK (Part-1)" becomes "Rajasthan GK Part1", which is then capped
            // at 60 characters.
            String clean = mTitle.replaceAll("[^a-zA-Z0-9\u0900-\u097F ]", "").trim();
            if (clean.length() > 60) clean = clean.substring(0, 60);
            String fileName = "PSC-" + clean + ".pdf";
            req.setTitle(mTitle);
            req.setDescription("SAMPLE LEARNING HUB");
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The file goes under Downloads/SUBDIR. The same relative path is given to
            // DownloadTracker so both refer to one file.
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                    DownloadTracker.SUBDIR + "/" + fileName);
            // enqueue returns the id that DownloadTracker uses to match the finished download to
            // this file and link.
            long downloadId = dm.enqueue(req);
            DownloadTracker.track(this, downloadId,
                    DownloadTracker.SUBDIR + "/" + fileName, direct);
            Toast.makeText(this, "डाउनलोड शुरू हो गया ✓", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // Any failure while building or enqueuing the request ends here with a short message
            // and nothing tracked.
            Toast.makeText(this, "डाउनलोड शुरू नहीं हो पाया", Toast.LENGTH_SHORT).show();
        }
    }
}
