/*
 * Ranks quiz topics from weakest to strongest using saved quiz history, and lets the user tap one
 * to start a practice quiz. refresh() reads QuizHistory on a background thread and sums score,
 * question count and attempts per topic into Row objects. It keeps only topics with enough
 * attempts and hands the sorted, capped list to the UI thread. There, buildRow turns each Row into
 * a card with an accuracy line and a coloured bar.
 */
package com.wellevex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Quiz history se topic/subject-wise accuracy nikaal kar sabse kamzor topic
 * upar dikhata hai. Tap karne par QuizActivity us bank par khulta hai.
 */
public class WeakTopicsActivity extends Activity {

    /**
     * Topics with fewer quizzes than this are left out, so a single quiz does not decide a topic's
     * place.
     */
    private static final int MIN_ATTEMPTS = 2;
    private static final int MAX_ROWS = 20;
    private LinearLayout listContainer;
    private TextView emptyView;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Resources for this screen come from the context that LanguageManager returns.
        super.attachBaseContext(LanguageManager.wrap(newBase));
    }

    private static final class Row {
        String name; String bank; String subject;
        int totalScore; int totalQ; int attempts;
        /**
         * Accuracy is pooled, not averaged per quiz: scores 3/5 and 9/10 give 12/15 = 80%, not the
         * 75% mean of 60% and 90%. A row with zero questions counts as 0%.
         */
        double accuracy() { return totalQ > 0 ? (100.0 * totalScore / totalQ) : 0; }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weak_topics);
        findViewById(android.R.id.content).startAnimation(AnimationUtils.loadAnimation(this, R.anim.screen_in));
        // Edge-to-edge fix
        EdgeToEdgeFix.apply(this);
        // Banner ad
        AdManager.attachBanner(this);
        // taps par subtle sparkle
        TapSparkle.install(this);
        ((ImageButton) findViewById(R.id.btn_back)).setOnClickListener(v -> finish());
        listContainer = findViewById(R.id.list_container);
        emptyView = findViewById(R.id.empty_view);
        refresh();
    }

    private void refresh() {
        // The LinkedHashMap keeps first-seen order. Topics with equal accuracy therefore keep the
        // order QuizHistory returned them, because Collections.sort is stable.
        new Thread(() -> {
            List<QuizHistory.Entry> all = QuizHistory.getAll(this);
            // Grouping/sort ka kaam background thread me — UI thread sirf result paint karta hai.
            Map<String, Row> map = new LinkedHashMap<>();
            for (QuizHistory.Entry e : all) {
                // The grouping key falls back from topic to subject to a fixed label. A row's bank
                // and subject come from the first entry seen under that key, so later entries with
                // another bank still open the first one.
                String key = e.topic.isEmpty() ? e.subject : e.topic;
                if (key.isEmpty()) key = "सामान्य";
                Row r = map.get(key);
                if (r == null) {
                    r = new Row();
                    r.name = key;
                    r.bank = e.bank;
                    r.subject = e.subject;
                    map.put(key, r);
                }
                r.attempts++;
                r.totalScore += e.score;
                r.totalQ += e.total;
            }
            List<Row> eligible = new ArrayList<>();
            for (Row r : map.values()) {
                if (r.attempts >= MIN_ATTEMPTS) eligible.add(r);
            }
            // Ascending accuracy puts the weakest first, so the cap below keeps the 20 lowest.
            Collections.sort(eligible, (a, b) -> Double.compare(a.accuracy(), b.accuracy())); // weakest first
            final List<Row> weak = eligible.size() > MAX_ROWS ? eligible.subList(0, MAX_ROWS) : eligible;
            // Views are changed only on the UI thread, and not at all if the activity is finishing
            // by the time the work completes.
            runOnUiThread(() -> {
                if (isFinishing()) return;
                listContainer.removeAllViews();
                for (Row r : weak) listContainer.addView(buildRow(r));
                // har row staggered entrance
                GlassAnim.staggerEntrance(listContainer);
                emptyView.setVisibility(weak.isEmpty() ? View.VISIBLE : View.GONE);
            });
        }).start();
    }

    /**
     * Builds one tappable card entirely in code: a title, an accuracy and attempts line coloured
     * by accuracyColor, a two-part bar and a hint.
     */
    private View buildRow(final Row r) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.glass_card_3d);
        card.setClickable(true);
        card.setFocusable(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, 12);
        card.setLayoutParams(lp);
        int p = dp(14);
        card.setPadding(p, p, p, p);

        TextView title = new TextView(this);
        title.setText("📉 " + r.name);
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(15);
        title.setTypeface(title.getTypeface(), android.graphics.Typeface.BOLD);
        card.addView(title);

        TextView meta = new TextView(this);
        long pct = Math.round(r.accuracy());
        StringBuilder mb = new StringBuilder();
        mb.append("🎯 सटीकता: ").append(pct).append("%  •  📝 ").append(r.attempts).append(" क्विज़");
        // The subject is appended only when it differs from the row name, which happens when the
        // row was keyed by a topic.
        if (!r.subject.isEmpty() && !r.subject.equals(r.name)) mb.append("  •  ").append(r.subject);
        meta.setText(mb.toString());
        meta.setTextColor(accuracyColor(r.accuracy()));
        meta.setTextSize(13);
        meta.setPadding(0, dp(6), 0, dp(8));
        card.addView(meta);

        // accuracy bar (green/amber/red by value)
        LinearLayout barWrap = new LinearLayout(this);
        barWrap.setOrientation(LinearLayout.HORIZONTAL);
        barWrap.setBackgroundColor(0xFF2A2A33);
        barWrap.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(8)));
        // The bar splits layout weights out of 100, so accuracy 70 gives weights 70 and 30. The
        // fill never drops below weight 2, so 0% still shows a sliver (2 against 100).
        int w = (int) Math.round(r.accuracy());
        View fill = new View(this);
        fill.setBackgroundColor(accuracyColor(r.accuracy()));
        fill.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, Math.max(w, 2)));
        barWrap.addView(fill);
        View rest = new View(this);
        rest.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, Math.max(100 - w, 0)));
        barWrap.addView(rest);
        card.addView(barWrap);

        TextView hint = new TextView(this);
        hint.setText("👆 टैप करके अभ्यास क्विज़ शुरू करें");
        hint.setTextColor(0xFFB0B0B8);
        hint.setTextSize(12);
        hint.setPadding(0, dp(8), 0, 0);
        card.addView(hint);

        card.setOnClickListener(v -> {
            // Seedha isi bank par quiz kholo.
            Intent in = new Intent(this, QuizActivity.class);
            if (r.bank != null && !r.bank.isEmpty()) in.putExtra("weak_bank", r.bank);
            startActivity(in);
        });
        GlassAnim.pressScale(card);
        return card;
    }

    /**
     * Below 60 is red, 60 up to 80 is amber, and 80 or more is green. For example, 79.6 is amber
     * even though the meta line rounds it to 80%.
     */
    private int accuracyColor(double pct) {
        if (pct < 60) return 0xFFEF4444;  // red — weak
        if (pct < 80) return 0xFFD4AF37;  // amber — ok
        return 0xFF22C55E;                 // green — good
    }

    /**
     * Converts dp to pixels by display density. For example, 14 dp at density 2.0 becomes 28 px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
