/*
 * Shows the quiz topics a student is weak in, computed from stored quiz history. onCreate sets up
 * the layout and decorations, then refresh reads and aggregates history on a background thread and
 * posts card building back to the UI thread. Entries are grouped per topic into TopicRow totals,
 * filtered by attempt count and accuracy, sorted weakest first and capped. Each card's button
 * starts RevisionQuizActivity with the topic name as an extra.
 */
package com.wellevex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Smart Revision mode — adaptive learning page.
 *
 * Scans the user's QuizHistory entries, groups by topic, and surfaces the
 * topics where the student's overall accuracy is below the weakness threshold
 * (WEAK_THRESHOLD). Each card shows the topic's current accuracy, attempt
 * count, and a button that opens RevisionQuizActivity seeded with the topic name.
 *
 * The computation is read-only: SmartRevision never mutates QuizHistory.
 */
public class SmartRevisionActivity extends Activity {

    /** Accuracy percentage below which a topic is considered "weak". */
    private static final int    WEAK_THRESHOLD   = 50;

    /** Minimum number of quizzes attempted on a topic before it can be flagged
     *  as weak. */
    private static final int    MIN_ATTEMPTS     = 2;

    /** Max number of topics to surface. */
    private static final int    MAX_CARDS        = 10;

    /** Number of revision questions suggested on each card. */
    private static final int    QUESTIONS_PER_TOPIC = 20;

    /**
     * Refilled with cards on each refresh; emptyView is shown instead when no topic qualifies.
     */
    private LinearLayout listContainer;
    private TextView     emptyView;

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped through LanguageManager before it is attached, so later
        // resource lookups use the wrapped context.
        super.attachBaseContext(LanguageManager.wrap(base));
    }

    @Override
    protected void onCreate(Bundle st) {
        super.onCreate(st);
        setContentView(R.layout.activity_smart_revision);
        findViewById(android.R.id.content).startAnimation(AnimationUtils.loadAnimation(this, R.anim.screen_in));
        EdgeToEdgeFix.apply(this);

        // banner ad auto attach
        try { AdManager.attachBanner(this); } catch (Exception ignored) {}
        // Ad and sparkle setup are each wrapped so that a failure in either does not stop the
        // screen from loading.
        try { TapSparkle.install(this); } catch (Exception ignored) {}

        ImageButton back = findViewById(R.id.btn_back);
        // The back button is optional in the layout, hence the null check.
        if (back != null) back.setOnClickListener(v -> finish());

        listContainer = findViewById(R.id.list_container);
        emptyView     = findViewById(R.id.empty_view);

        // Runs only after listContainer and emptyView are found, since the posted UI step uses
        // both.
        refresh();
    }

    // ─── Computes weak topics off the UI thread, then rebuilds the card list. ─────
    private void refresh() {
        // History is read on a plain background thread; the view work is posted with runOnUiThread
        // because views may only be touched on the main thread.
        new Thread(() -> {
            List<TopicRow> rows = computeWeakTopics();
            runOnUiThread(() -> {
                // If the activity is finishing by the time the computation ends, the result is
                // dropped.
                if (isFinishing()) return;
                // Old cards are cleared first so a repeated refresh does not duplicate them.
                listContainer.removeAllViews();
                for (TopicRow r : rows) {
                    listContainer.addView(buildCard(r));
                }
                GlassAnim.staggerEntrance(listContainer);
                boolean empty = rows.isEmpty();
                emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
                if (empty) {
                    emptyView.setText("🎉 सब टॉपिक स्ट्रॉंग हैं! बेहतरीन काम जारी रखें 💪");
                }
            });
        }).start();
    }

    /** Reads QuizHistory, aggregates per topic and returns weak topics. */
    private List<TopicRow> computeWeakTopics() {
        List<TopicRow> out = new ArrayList<>();
        // Any exception is swallowed and out is returned as it stands, which is empty if reading
        // or grouping failed.
        try {
            List<QuizHistory.Entry> all = QuizHistory.getAll(this);
            if (all == null) return out;

            // Linked map keeps topics in first-seen order.
            Map<String, TopicRow> map = new LinkedHashMap<>();
            for (QuizHistory.Entry e : all) {
                if (e == null) continue;
                // A null or empty topic falls back to the subject, and a missing subject becomes
                // the general label; e.g. topic "" with subject "Maths" groups under "Maths".
                String topic = (e.topic == null || e.topic.isEmpty()) ? e.subject : e.topic;
                if (topic == null) topic = "";
                if (topic.isEmpty()) topic = "सामान्य"; // "General"
                TopicRow row = map.get(topic);
                // A topic keeps the subject of the first entry seen for it.
                if (row == null) { row = new TopicRow(); row.name = topic; row.subject = e.subject == null ? "" : e.subject; map.put(topic, row); }
                row.attempts++;
                // Scores and totals are summed, so accuracy is overall correct over overall
                // questions, e.g. 2/10 and 9/10 give 11/20 = 55%, not a mean of per-quiz
                // percentages.
                row.totalScore += e.score;
                row.totalQ     += e.total;
            }

            // Filter to topics with enough attempts and below accuracy threshold.
            for (TopicRow r : map.values()) {
                // A topic tried only once is never shown, however low its score.
                if (r.attempts < MIN_ATTEMPTS) continue;
                // Strictly below 50, so a topic at exactly 50% is not weak.
                if (r.accuracy() < WEAK_THRESHOLD) out.add(r);
            }

            // Sort by lowest accuracy first.
            Collections.sort(out, (a, b) -> Double.compare(a.accuracy(), b.accuracy()));

            // Keeps only the ten weakest, as a view over the sorted list.
            if (out.size() > MAX_CARDS) out = out.subList(0, MAX_CARDS);
        } catch (Exception ignored) {}
        return out;
    }

    /** Builds a single topic card as a vertical LinearLayout with a colored
     *  accuracy bar and a Revision-Quiz launch button. */
    private View buildCard(TopicRow row) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        // If any step throws, the returned card keeps whatever was added before the failure.
        try {
            card.setBackgroundResource(R.drawable.glass_card_3d);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 0, dp(12));
            card.setLayoutParams(lp);
            card.setPadding(dp(16), dp(16), dp(16), dp(16));

            // Rounded for display, e.g. 33.33 shows as 33.
            long acc = Math.round(row.accuracy());

            // Header line: "🧠 आपका X टॉपिक कमज़ोर है (N%) — ..."
            TextView title = new TextView(this);
            title.setText("🧠 आपका " + row.name + " टॉपिक कमज़ोर है (" + acc + "%) — आज इसके "
                    + QUESTIONS_PER_TOPIC + " सवाल रिवाइज़ करें");
            title.setTextSize(15);
            title.setTypeface(title.getTypeface(), Typeface.BOLD);
            title.setTextColor(0xFFFFFFFF);
            card.addView(title);

            // Subtitle: "🎯 सटीकता: N%  •  📝 M क्विज़  •  <subject>"
            TextView sub = new TextView(this);
            StringBuilder sb = new StringBuilder();
            sb.append("🎯 सटीकता: ").append(acc).append("%");
            sb.append("  •  📝 ").append(row.attempts).append(" क्विज़");
            // The subject is shown only when it differs from the topic name, which is not the case
            // when the topic fell back to the subject.
            if (row.subject != null && !row.subject.isEmpty() && !row.subject.equals(row.name)) sb.append("  •  ").append(row.subject);
            sub.setText(sb.toString());
            sub.setTextSize(13);
            sub.setTextColor(0xFFEF4444);
            sub.setPadding(0, dp(8), 0, dp(4));
            card.addView(sub);

            // Accuracy bar — left part is filled red, rest is dark. Simple 2-block
            // horizontal LinearLayout, no new drawable needed.
            LinearLayout bar = new LinearLayout(this);
            bar.setOrientation(LinearLayout.HORIZONTAL);
            bar.setBackgroundColor(0xFF2A2A33);
            bar.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(8)));
            // Layout weights split the bar: 33% accuracy gives weights 33 and 67; the minimum of 2
            // keeps a red sliver at 0%, giving weights 2 and 100.
            int filled = (int) Math.round(row.accuracy());
            View bFill = new View(this); bFill.setBackgroundColor(0xFFEF4444);
            bFill.setLayoutParams(new LinearLayout.LayoutParams(0, -1, Math.max(filled, 2)));
            bar.addView(bFill);
            View bRest = new View(this);
            bRest.setLayoutParams(new LinearLayout.LayoutParams(0, -1, Math.max(100 - filled, 0)));
            bar.addView(bRest);
            card.addView(bar);

            // Launch button
            Button launch = new Button(this);
            launch.setAllCaps(false);
            launch.setText("▶ रिवीज़न शुरू करें");
            launch.setTextColor(0xFFF5F7FF);
            launch.setBackgroundResource(R.drawable.glow_button_selector);
            LinearLayout.LayoutParams lbp = new LinearLayout.LayoutParams(-1, -2);
            lbp.topMargin = dp(12);
            launch.setLayoutParams(lbp);
            launch.setOnClickListener(v -> launchRevision(row.name));
            GlassAnim.pressScale(launch);
            card.addView(launch);
        } catch (Exception ignored) {}
        // Card-level press scale
        GlassAnim.pressScale(card);
        return card;
    }

    /** Opens RevisionQuizActivity, passing the topic as "weak_topic" when present. */
    private void launchRevision(String topic) {
        try {
            Intent i = new Intent(this, RevisionQuizActivity.class);
            // computeWeakTopics never yields an empty name, so cards always pass the extra.
            if (topic != null && !topic.isEmpty()) {
                i.putExtra("weak_topic", topic);
            }
            startActivity(i);
        } catch (Exception ignored) {}
    }

    private int dp(int v) {
        // Rounds to whole pixels, e.g. 12 dp at density 2.75 gives 33 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /** Small POJO to aggregate history entries per topic. */
    private static final class TopicRow {
        String name;
        String subject;
        int    attempts;
        int    totalScore;
        int    totalQ;
        double accuracy() {
            // With no questions counted, accuracy is 0, so such a topic with at least two attempts
            // is flagged as weak.
            return totalQ > 0 ? (totalScore * 100.0) / totalQ : 0;
        }
    }
}
