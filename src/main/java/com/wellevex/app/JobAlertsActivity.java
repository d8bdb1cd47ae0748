/*
 * Shows job, exam and admission notices as a filterable list of cards, with a detail dialog for
 * each one. onCreate builds the filter chips and then calls loadJobs. loadJobs renders any cached
 * feed at once, then replaces it with a freshly fetched feed when that feed parses to a non-empty
 * list. The jobs field is shared by every step: renderList sorts it in place, filteredJobs picks
 * entries by activeFilter, and buildCard turns each entry into a tappable card that opens
 * showDetail. A chip tap sets activeFilter, rebuilds the chips and re-renders the list from memory
 * without fetching again.
 */
package com.wellevex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class JobAlertsActivity extends Activity {

    /**
     * Replaced as a whole by loadJobs (from the cache or the network) and reordered in place by
     * renderList's sort.
     */
    private List<JobData.Job> jobs = new ArrayList<>();
    /**
     * Holds one of FILTER_TYPES; "all" skips filtering, and any other value must equal a Job.type
     * exactly for that job to be shown.
     */
    private String activeFilter = "all";
    private LinearLayout listContainer;
    private LinearLayout chipRow;
    private TextView emptyView;
    private ProgressBar loader;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every resource lookup in this screen goes through the context returned by
        // LanguageManager.wrap.
        super.attachBaseContext(LanguageManager.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.apply(this); // Theme super.onCreate se pehle set karein
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_alerts);
        // Screen ka smooth entrance
        findViewById(android.R.id.content)
                .startAnimation(AnimationUtils.loadAnimation(this, R.anim.screen_in));
        EdgeToEdgeFix.apply(this);
        AdManager.attachBanner(this);
        com.wellevex.app.TapSparkle.install(this);

        ((ImageButton) findViewById(R.id.btn_back)).setOnClickListener(v -> finish());

        // These views must be looked up before buildChips and loadJobs run, because both methods
        // write to them.
        listContainer = findViewById(R.id.list_container);
        chipRow = findViewById(R.id.chip_row);
        emptyView = findViewById(R.id.empty_view);
        loader = findViewById(R.id.loader);

        buildChips();
        loadJobs();
    }

    /**
     * FILTER_TYPES and FILTER_LABELS are parallel arrays matched by index, so the two must stay
     * the same length and in the same order.
     */
    private static final String[] FILTER_TYPES = {"all", "sarkari_job", "private_job", "exam", "admission"};
    private static final String[] FILTER_LABELS = {"सब", "सरकारी", "प्राइवेट", "परीक्षा", "एडमिशन"};

    private void buildChips() {
        // The whole row is cleared and rebuilt on each call, so exactly one chip, the one equal to
        // activeFilter, gets the active text colour and background.
        chipRow.removeAllViews();
        for (int i = 0; i < FILTER_TYPES.length; i++) {
            final String type = FILTER_TYPES[i];
            TextView chip = new TextView(this);
            chip.setText(FILTER_LABELS[i]);
            chip.setTextSize(13);
            chip.setTypeface(chip.getTypeface(), Typeface.BOLD);
            chip.setPadding(dp(14), dp(8), dp(14), dp(8));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd(dp(8));
            chip.setLayoutParams(lp);
            // Rebuilding the chips first moves the active style to the tapped chip; renderList
            // then redraws the cards from the jobs already loaded.
            chip.setOnClickListener(v -> {
                activeFilter = type;
                buildChips();
                renderList();
            });
            boolean active = type.equals(activeFilter);
            chip.setTextColor(active ? 0xFFF5F7FF : 0xFFD4AF37);
            chip.setBackgroundResource(active ? R.drawable.tab_active_glass : R.drawable.chip_glass);
            chipRow.addView(chip);
        }
    }

    private List<JobData.Job> filteredJobs() {
        // For "all" this returns the jobs list itself rather than a copy, so renderList iterates
        // the same list it has just sorted.
        if ("all".equals(activeFilter)) return jobs;
        List<JobData.Job> result = new ArrayList<>();
        for (JobData.Job j : jobs) {
            if (activeFilter.equals(j.type)) result.add(j);
        }
        return result;
    }

    private void loadJobs() {
        // Pehle cache se turant dikhao
        String cached = JobData.getCache(this);
        // A cache that parses to an empty list still replaces jobs, but nothing is drawn until the
        // network result arrives.
        if (cached != null) {
            jobs = JobData.parseJobs(cached);
            if (!jobs.isEmpty()) {
                renderList();
            }
        }
        loader.setVisibility(View.VISIBLE);
        HttpUtil.get("https://jobs-feed.example/jobs.json", new HttpUtil.Callback() {
            @Override public void onOk(byte[] body) {
                // The loader is hidden in both callbacks, so it never stays visible after the
                // request ends.
                loader.setVisibility(View.GONE);
                String json = HttpUtil.asString(body);
                List<JobData.Job> fresh = JobData.parseJobs(json);
                // An empty fresh result leaves the cache and the list on screen untouched; the
                // empty message appears only when nothing at all is loaded.
                if (!fresh.isEmpty()) {
                    JobData.saveCache(JobAlertsActivity.this, json);
                    jobs = fresh;
                    renderList();
                } else if (jobs.isEmpty()) {
                    showEmpty();
                }
            }
            @Override public void onFail(String reason) {
                loader.setVisibility(View.GONE);
                // When cached jobs are already on screen, a failed fetch keeps them and only shows
                // a short offline notice.
                if (jobs.isEmpty()) {
                    showEmpty();
                } else {
                    Toast.makeText(JobAlertsActivity.this, "ऑफलाइन — पुरानी सूची दिख रही है", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void showEmpty() {
        // Any cards left from an earlier render are removed so that only the message remains
        // visible.
        listContainer.removeAllViews();
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setText("अभी कोई भर्ती जानकारी उपलब्ध नहीं है।\nइंटरनेट चालू करके पुनः खोलें।");
    }

    private void renderList() {
        // Sorts active jobs before all others (closed, upcoming or any other status), then by
        // lastDate ascending as plain strings. Example: an active job with lastDate "B" and a
        // closed job with "A" give sa=0 and sb=1, so compare returns -1 and the active job comes
        // first. lastDate must be non-null.
        Collections.sort(jobs, new Comparator<JobData.Job>() {
            @Override public int compare(JobData.Job a, JobData.Job b) {
                int sa = "active".equals(a.status) ? 0 : 1;
                int sb = "active".equals(b.status) ? 0 : 1;
                if (sa != sb) return sa - sb;
                return a.lastDate.compareTo(b.lastDate); // pehle lastDate wale upar
            }
        });
        listContainer.removeAllViews();
        // The empty view is hidden before the branch below, so it only reappears when the current
        // filter matches nothing.
        emptyView.setVisibility(View.GONE);
        List<JobData.Job> shown = filteredJobs();
        if (shown.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText("इस श्रेणी में अभी कोई जानकारी नहीं है।");
            return;
        }
        for (JobData.Job job : shown) {
            listContainer.addView(buildCard(job));
        }
        GlassAnim.staggerEntrance(listContainer);
        // The full jobs list is passed here, not only the filtered subset.
        JobData.markAllSeen(this, jobs); // खोलते ही "देखा" मान लो
    }

    private View buildCard(final JobData.Job job) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.glass_card_3d);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.setMargins(0, 0, 0, dp(10));
        card.setLayoutParams(cp);
        card.setPadding(dp(14), dp(14), dp(14), dp(14));
        // Tapping the card opens showDetail for the job this builder captured.
        card.setClickable(true); card.setFocusable(true);
        card.setBackgroundResource(R.drawable.glass_card_3d);
        card.setOnClickListener(v -> showDetail(job));

        // सबसे ऊपर: टाइप आइकन + title + badges
        LinearLayout row1 = new LinearLayout(this);
        row1.setOrientation(LinearLayout.HORIZONTAL);
        row1.setGravity(Gravity.CENTER_VERTICAL);
        card.addView(row1);

        TextView title = new TextView(this);
        title.setText(typeIcon(job.type) + " " + job.title);
        title.setTextColor(Color.WHITE);
        title.setTextSize(15);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        // Zero width with weight 1 lets the title take the remaining row width, which pushes the
        // badges to the right edge.
        title.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        row1.addView(title);

        // The "new" badge appears only when JobData.isRecent(applyStart, 7) returns true.
        if (JobData.isRecent(job.applyStart, 7)) {
            row1.addView(makeBadge("नया", 0xFF1B7A3D));
        }
        row1.addView(makeBadge(JobData.typeLabel(job.type), 0xFF1A2A6C));
        // A closed status gets one label and colour; any other non-active status gets the other.
        if (!"active".equals(job.status)) {
            row1.addView(makeBadge("closed".equals(job.status) ? "बंद" : "जल्द", "closed".equals(job.status) ? 0xFF8A8A8A : 0xFFD4AF37));
        }

        // Organization
        TextView org = new TextView(this);
        org.setText(job.organization + "  •  " + job.posts + " " + JobData.postsLabel(job.type));
        org.setTextColor(0xFFD4AF37);
        org.setTextSize(13);
        org.setPadding(0, dp(6), 0, 0);
        card.addView(org);

        // Fees — अगर है तो दिखाओ
        if (!job.fees.isEmpty()) {
            TextView fees = new TextView(this);
            fees.setText("💰 फीस: " + job.fees);
            fees.setTextColor(0xFFF0D060);
            fees.setTextSize(13);
            fees.setPadding(0, dp(4), 0, 0);
            card.addView(fees);
        }

        // Important dates line
        TextView meta = new TextView(this);
        StringBuilder metaText = new StringBuilder();
        metaText.append("⏰ अंतिम तिथि: ").append(JobData.prettyDate(job.lastDate));
        int days = JobData.daysUntil(job.lastDate);
        // The countdown is shown only for active jobs ending within a week. Example: days=0 shows
        // the "today" text, days=3 shows "3 days left", and a negative value (a past date) adds
        // nothing.
        if ("active".equals(job.status) && days >= 0 && days <= 7) {
            metaText.append("  (").append(days == 0 ? "आज!" : days + " दिन बचे").append(")");
        }
        if (!job.examDate.isEmpty()) metaText.append("\n📝 परीक्षा: ").append(job.examDate);
        // Skips the placeholder values for "not issued" and "not applicable", so only real
        // admit-card information is shown.
        if (!job.admitCard.isEmpty() && !"जारी नहीं".equals(job.admitCard) && !"लागू नहीं".equals(job.admitCard)) {
            metaText.append("\n🎫 एडमिट कार्ड: ").append(job.admitCard);
        }
        // A result marked as pending is not shown on the card.
        if (!job.result.isEmpty() && !"लंबित".equals(job.result)) {
            metaText.append("\n📊 रिजल्ट: ").append(job.result);
        }
        meta.setText(metaText.toString());
        meta.setTextColor(0xFFB0B0B8);
        meta.setTextSize(13);
        meta.setPadding(0, dp(6), 0, 0);
        card.addView(meta);

        // Latest update (अगर है)
        if (!job.updates.isEmpty()) {
            TextView upd = new TextView(this);
            // The card shows only the last entry of the updates list, cut to two lines with an
            // ellipsis.
            upd.setText("🔔 " + job.updates.get(job.updates.size() - 1).text);
            upd.setTextColor(0xFF8A94B8);
            upd.setTextSize(12);
            upd.setMaxLines(2);
            upd.setEllipsize(TextUtils.TruncateAt.END);
            upd.setPadding(0, dp(6), 0, 0);
            card.addView(upd);
        }

        TextView hint = new TextView(this);
        hint.setText("विवरण देखें →");
        hint.setTextColor(0xFFD4AF37);
        hint.setTextSize(13);
        hint.setTypeface(hint.getTypeface(), Typeface.BOLD);
        hint.setPadding(0, dp(8), 0, 0);
        card.addView(hint);
        GlassAnim.pressScale(card);  // spring press
        return card;
    }

    /**
     * Any type not matched here, including sarkari_job and unknown types, falls back to the
     * default icon.
     */
    private String typeIcon(String type) {
        if ("private_job".equals(type)) return "🏢";
        if ("exam".equals(type)) return "📝";
        if ("admission".equals(type)) return "🎓";
        return "📋";
    }

    private TextView makeBadge(String text, int color) {
        TextView b = new TextView(this);
        b.setText(text); b.setTextColor(Color.WHITE); b.setTextSize(11);
        b.setTypeface(b.getTypeface(), Typeface.BOLD);
        b.setBackgroundColor(color);
        b.setPadding(dp(8), dp(4), dp(8), dp(4));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The start margin spaces each badge from the title or from the badge before it.
        lp.setMarginStart(dp(6));
        b.setLayoutParams(lp);
        return b;
    }

    /** पूरी डीटेल — single page में सब कुछ */
    private void showDetail(final JobData.Job job) {
        ScrollView sv = new ScrollView(this);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(16), dp(16), dp(16), dp(16));
        sv.addView(col);

        addDetailRow(col, "📋 " + JobData.typeLabel(job.type), job.title, true);
        addDetailRow(col, "🏛️ संगठन", job.organization, false);
        // job.type must be non-null here, because equals is called on it directly; admission items
        // are labelled as seats and all others as posts.
        addDetailRow(col, job.type.equals("admission") ? "🎓 सीटें" : "👥 पद",
                job.posts + (job.type.equals("admission") ? " सीटें" : " पद"), false);
        // addDetailRow drops empty fields, so missing fees, dates or results leave no blank row in
        // the dialog.
        addDetailRow(col, "💰 फीस", job.fees, false);
        addDetailRow(col, "🎓 योग्यता", job.qualification, false);
        addDetailRow(col, "📅 आवेदन शुरू", JobData.prettyDate(job.applyStart), false);
        addDetailRow(col, "⏰ अंतिम तिथि", JobData.prettyDate(job.lastDate), false);
        addDetailRow(col, "📝 परीक्षा तिथि", job.examDate, false);
        addDetailRow(col, "🎫 एडमिट कार्ड", job.admitCard, false);
        addDetailRow(col, "📊 रिजल्ट", job.result, false);

        if (!job.updates.isEmpty()) {
            TextView h = new TextView(this);
            h.setText("\n📌 अपडेट्स");
            h.setTextColor(0xFFD4AF37); h.setTextSize(15);
            h.setTypeface(h.getTypeface(), Typeface.BOLD);
            col.addView(h);
            // Iterates from the last index down, so the last entry in the list is shown first.
            for (int i = job.updates.size() - 1; i >= 0; i--) {
                JobData.JobUpdate u = job.updates.get(i);
                TextView t = new TextView(this);
                t.setText("• " + JobData.prettyDate(u.date) + " — " + u.text);
                t.setTextColor(0xFFB0B0B8); t.setTextSize(13);
                t.setPadding(0, dp(4), 0, 0);
                col.addView(t);
            }
        }

        TextView note = new TextView(this);
        note.setText("\n⚠️ Apply करने से पहले official notification ज़रूर पढ़ें।");
        note.setTextColor(0xFF8A94B8); note.setTextSize(12);
        col.addView(note);

        AlertDialog dlg = new AlertDialog.Builder(this)
                .setView(sv)
                .setPositiveButton("🌐 Apply करें", (dialog, w) -> openLink(job.applyLink))
                .setNegativeButton("बंद करें", null)
                .create();
        // The dialog buttons exist only after show(), which is why the styling comes after it and
        // is guarded by the null check.
        dlg.show();
        Button ok = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
        if (ok != null) {
            ok.setBackgroundResource(R.drawable.glow_button_selector);
            // Clearing the tint keeps the theme from recolouring the custom background drawable.
            ok.setBackgroundTintList(null);
            ok.setTextColor(0xFFF5F7FF);
        }
    }

    private void addDetailRow(LinearLayout col, String label, String value, boolean big) {
        // A null or empty value adds no row, which lets showDetail pass optional fields without
        // checking them.
        if (value == null || value.isEmpty()) return;
        TextView t = new TextView(this);
        t.setText(label + ": " + value);
        t.setTextColor(big ? Color.WHITE : 0xFFB0B0B8);
        t.setTextSize(big ? 16 : 14);
        if (big) t.setTypeface(t.getTypeface(), Typeface.BOLD);
        t.setPadding(0, dp(4), 0, 0);
        col.addView(t);
    }

    private void openLink(String url) {
        if (url == null || url.isEmpty()) {
            Toast.makeText(this, "लिंक उपलब्ध नहीं है", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Without FLAG_ACTIVITY_NEW_TASK, the link would open in this activity's task rather
            // than in a task of its own.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "ब्राउज़र नहीं मिला", Toast.LENGTH_SHORT).show();
        }
    }

    private int dp(int v) {
        // Converts dp to pixels and rounds to the nearest pixel. Example: with a density of 2.75,
        // dp(14) gives 38.5, which rounds to 39.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
