/*
 * Shows a two-tab screen on a reused list layout: one tab lists doctor categories from DoctorData,
 * the other lists medical and NEET PDFs from CatalogStore. The showPdf flag picks the tab, and it
 * survives activity recreation through the saved-state bundle. Each tab click flips the flag,
 * restyles both tabs and rebuilds the list from scratch. Tapping a row opens
 * DoctorCategoryActivity or PdfDetailActivity with that row's data as intent extras.
 */
package com.wellevex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Doctor Section — simple category list.
 * Tabs: "जानकारी" (reference items) और "PDF" (medical and NEET catalog PDFs).
 */
public class DoctorListActivity extends Activity {

    private LinearLayout listContainer;
    private LinearLayout tabRow;
    private android.widget.TextView tabInfoBtn;
    private android.widget.TextView tabPdfBtn;
    /**
     * Read by render() and refreshTabs(); onCreate restores it before the tabs are first styled,
     * so a recreated screen reopens on the same tab.
     */
    private boolean showPdf = false;

    /**
     * The "showPdf" key must match the one read back in onCreate, or the tab choice is lost on
     * rotation.
     */
    @Override protected void onSaveInstanceState(android.os.Bundle o) {
        super.onSaveInstanceState(o); o.putBoolean("showPdf", showPdf);
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageManager.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.apply(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_college_list);
        findViewById(android.R.id.content).startAnimation(AnimationUtils.loadAnimation(this, R.anim.screen_in));
        EdgeToEdgeFix.apply(this);
        AdManager.attachBanner(this);
        TapSparkle.install(this);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.toolbar_title)).setText("🩺 डॉक्टर सेक्शन");

        listContainer = findViewById(R.id.list_container);
        // The reused layout's chip row and search box are hidden because this screen has no
        // filtering or search.
        findViewById(R.id.chip_row).setVisibility(View.GONE);
        findViewById(R.id.search_box).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.count_view)).setText("मेडिकल परीक्षा, सरकारी नौकरी, स्टडी मटेरियल");

        // Restored before addTabs/refreshTabs/render so the first styling and first list both
        // match the saved tab.
        if (savedInstanceState != null) showPdf = savedInstanceState.getBoolean("showPdf", false);
        addTabs();
        refreshTabs();
        render();
    }

    /**
     * Must run after listContainer is found, and only once; a second call would insert another tab
     * row.
     */
    private void addTabs() {
        ViewGroup parent = (ViewGroup) listContainer.getParent();
        int idx = parent.indexOfChild(listContainer);
        tabRow = new LinearLayout(this);
        tabRow.setOrientation(LinearLayout.HORIZONTAL);
        tabRow.setPadding(dp(12), dp(8), dp(12), dp(8));
        // The active flags given here are only initial; refreshTabs() in onCreate restyles both
        // from showPdf right after.
        tabInfoBtn = makeTab("📋 जानकारी", true);
        tabPdfBtn = makeTab("📄 PDF", false);
        // Each tab sets the flag first, then restyles and rebuilds, so the highlight and the
        // content always agree.
        tabInfoBtn.setOnClickListener(v -> { showPdf = false; refreshTabs(); render(); });
        tabPdfBtn.setOnClickListener(v -> { showPdf = true; refreshTabs(); render(); });
        tabRow.addView(tabInfoBtn); tabRow.addView(tabPdfBtn);
        // Inserting at listContainer's own index pushes the list down one slot, so the tab row
        // sits directly above it in the same parent.
        parent.addView(tabRow, idx);
    }

    private android.widget.TextView makeTab(String label, boolean active) {
        android.widget.TextView t = new android.widget.TextView(this);
        t.setText(label); t.setTextSize(15);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(8), dp(10), dp(8), dp(10));
        // Zero width with weight 1 on both tabs splits the row into two equal halves.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lp.setMargins(dp(4), 0, dp(4), 0); t.setLayoutParams(lp);
        t.setTypeface(t.getTypeface(), android.graphics.Typeface.BOLD);
        styleTab(t, active); return t;
    }

    private void styleTab(android.widget.TextView b, boolean active) {
        if (active) { b.setBackgroundResource(R.drawable.tab_active_glass); b.setTextColor(0xFFF5F7FF); }
        else { b.setBackgroundResource(R.drawable.chip_glass); b.setTextColor(0xFFD4AF37); }
    }

    /**
     * The two calls pass opposite flags, so exactly one tab is styled active at any time.
     */
    private void refreshTabs() { styleTab(tabInfoBtn, !showPdf); styleTab(tabPdfBtn, showPdf); }

    private void render() {
        if (showPdf) renderPdfList(); else renderList();
    }

    private void renderList() {
        // Clears the previous tab's rows so switching tabs replaces the list rather than appending
        // to it.
        listContainer.removeAllViews();
        List<DoctorData.DoctorCategory> cats = DoctorData.getCategories(this);
        for (DoctorData.DoctorCategory cat : cats) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setBackgroundResource(R.drawable.glass_card_3d);
            int pad = dp(14); row.setPadding(pad, pad, pad, pad);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 0, dp(10)); row.setLayoutParams(lp);

            TextView name = new TextView(this);
            name.setText(cat.icon + " " + cat.name); name.setTextSize(16);
            name.setTypeface(name.getTypeface(), android.graphics.Typeface.BOLD);
            name.setTextColor(0xFFD4AF37);
            row.addView(name);

            TextView count = new TextView(this);
            // The count is the category's item list size, e.g. 12 items gives "12" followed by the
            // item label.
            count.setText(cat.items.size() + " आइटम"); count.setTextSize(13);
            count.setTextColor(0xFFB0B0B8);
            count.setPadding(0, dp(4), 0, 0);
            row.addView(count);

            // Copied into a final local so the click lambda sends this row's id, not a later loop
            // value, as the "category_id" extra.
            final String catId = cat.id;
            row.setOnClickListener(v -> {
                Intent i = new Intent(this, DoctorCategoryActivity.class);
                i.putExtra("category_id", catId); startActivity(i);
            });
            GlassAnim.pressScale(row);
            listContainer.addView(row);
        }
        GlassAnim.staggerEntrance(listContainer);

        // The placeholder is added only when there are no categories, after staggerEntrance has
        // already been called on the container.
        if (cats.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("जल्द आ रहा है..."); empty.setTextColor(0xFFB0B0B8);
            empty.setGravity(Gravity.CENTER); empty.setPadding(0, dp(30), 0, dp(30));
            listContainer.addView(empty);
        }
    }

    private void renderPdfList() {
        listContainer.removeAllViews();
        // Show all PDFs from the medical and NEET categories of CatalogStore
        CatalogStore store = CatalogStore.get(this);
        java.util.List<CatalogStore.ExamItem> medicalPdfs = new java.util.ArrayList<>();
        // Categories are matched by exact name; matching exams are appended in store order, so one
        // category's items come before the next's.
        for (CatalogStore.ExamCategory cat : store.categories) {
            if (cat.name.equals("मेडिकल") || cat.name.equals("NEET")) {
                medicalPdfs.addAll(cat.exams);
            }
        }
        TextView header = new TextView(this);
        // The header counts the merged list, e.g. 3 items from one matching category plus 2 from
        // the other shows 5.
        header.setText("📄 " + medicalPdfs.size() + " मेडिकल PDF");
        header.setTextSize(16);
        header.setTypeface(header.getTypeface(), android.graphics.Typeface.BOLD);
        header.setTextColor(0xFFD4AF37);
        header.setPadding(dp(4), dp(4), dp(4), dp(12));
        // The header is added even when the list is empty, so the empty state shows a 0 count
        // above the placeholder.
        listContainer.addView(header);

        for (CatalogStore.ExamItem ei : medicalPdfs) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setBackgroundResource(R.drawable.glass_card_3d);
            int pad = dp(14); row.setPadding(pad, pad, pad, pad);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 0, dp(10)); row.setLayoutParams(lp);

            TextView title = new TextView(this);
            title.setText("📄 " + ei.title);
            title.setTextSize(15);
            title.setTypeface(title.getTypeface(), android.graphics.Typeface.BOLD);
            title.setTextColor(0xFFFFFFFF);
            row.addView(title);

            TextView sub = new TextView(this);
            // The subtitle shows the page count and a free or paid label chosen by isFree().
            String priceLabel = ei.isFree() ? "🆓 FREE" : "🔒 Paid";
            sub.setText(ei.pages + " पेज • " + priceLabel);
            sub.setTextSize(13); sub.setTextColor(0xFFB0B0B8);
            sub.setPadding(0, dp(4), 0, 0);
            row.addView(sub);

            // The lambda captures the loop variable ei directly; an enhanced-for variable is
            // effectively final, so each row sends its own item's fields.
            row.setOnClickListener(v -> {
                android.content.Intent i = new android.content.Intent(this, PdfDetailActivity.class);
                i.putExtra("key", ei.key);
                i.putExtra("title", ei.title);
                i.putExtra("pages", ei.pages);
                i.putExtra("price", ei.price);
                i.putExtra("link", ei.driveLink);
                // The category extra is the same fixed value for every row, whichever matching
                // category the item came from.
                i.putExtra("category", "मेडिकल");
                startActivity(i);
            });
            GlassAnim.pressScale(row);
            listContainer.addView(row);
        }
        GlassAnim.staggerEntrance(listContainer);

        if (medicalPdfs.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("जल्द आ रहा है..."); empty.setTextColor(0xFFB0B0B8);
            empty.setGravity(Gravity.CENTER); empty.setPadding(0, dp(30), 0, dp(30));
            listContainer.addView(empty);
        }
    }

    /**
     * Scales by screen density and truncates toward zero, e.g. density 2.75 gives dp(14) = 38.5,
     * stored as 38 pixels.
     */
    private int dp(int dp) { return (int)(dp * getResources().getDisplayMetrics().density); }
}
