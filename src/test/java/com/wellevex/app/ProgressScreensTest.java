/*
 * Robolectric tests for the progress screens, each built from state the test seeds directly: quiz
 * results through QuizHistory, mock-test attempts through TestAnalysis, and XP through
 * GamificationManager. Each test builds one activity, uses waitFor for lists that fill after
 * setup, and checks the rendered text through text(). Every percentage asserted here follows from
 * the seeded counts.
 */
package com.wellevex.app;

import static com.wellevex.app.QuizUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Smart revision, weak topics, achievements, results/progress and test history. */
@RunWith(RobolectricTestRunner.class)
public class ProgressScreensTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private void history() {
        // Seeds five results: a history bank at 1/4 twice (2 of 8, 25%), a percentage bank at 4/4
        // twice (100%), and one physics result at 0/4 recorded last.
        for (int i = 0; i < 2; i++) {
            QuizHistory.record(app, "ssc-history", "सामान्य ज्ञान", "भारतीय इतिहास", 1, 4);
            QuizHistory.record(app, "ssc-percentage", "गणित", "प्रतिशत", 4, 4);
        }
        QuizHistory.record(app, "railway-physics", "विज्ञान", "भौतिकी", 0, 4);
    }

    private void attempt(String name, double acc, String topic, int correct, int total) throws Exception {
        // Records one mock attempt with a fixed 125 s and a score of 2.75 of 6, plus a single
        // topic with the given correct and total counts; accuracy is passed separately and is not
        // derived from them.
        TestAnalysis.recordAttempt(app, new JSONObject().put("testName", name).put("accuracy", acc)
                .put("timeTakenSec", 125).put("score", 2.75).put("totalQ", 6)
                .put("topicScores", new JSONObject().put(topic, new JSONObject().put("correct", correct).put("total", total))));
    }

    @Test public void smartRevisionListsWeakTopicsAndStartsTheirRevision() throws Exception {
        history();
        SmartRevisionActivity a = Robolectric.buildActivity(SmartRevisionActivity.class).setup().get();
        LinearLayout list = a.findViewById(R.id.list_container);
        // The list fills after setup, so the test waits for a first child before counting.
        waitFor(() -> list.getChildCount() > 0);
        // Only the history topic gets a card; the single 0/4 physics result does not appear.
        assertEquals(1, list.getChildCount());
        assertTrue(text(list).contains("आपका भारतीय इतिहास टॉपिक कमज़ोर है (25%)"));
        click(button(list, "रिवीज़न शुरू करें"));
        // The revision button must launch RevisionQuizActivity with the topic's name as the
        // weak_topic extra.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(RevisionQuizActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("भारतीय इतिहास", i.getStringExtra("weak_topic"));
    }

    @Test public void weakTopicsWeakestFirstAndATapOpensTheQuizOnThatBank() throws Exception {
        WeakTopicsActivity empty = Robolectric.buildActivity(WeakTopicsActivity.class).setup().get();
        // With no history the empty view must become visible.
        waitFor(() -> empty.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);

        history();
        WeakTopicsActivity a = Robolectric.buildActivity(WeakTopicsActivity.class).setup().get();
        LinearLayout list = a.findViewById(R.id.list_container);
        waitFor(() -> list.getChildCount() > 0);
        // Two topics are listed with the lowest accuracy first; physics again does not appear.
        assertEquals(2, list.getChildCount());
        assertTrue(text(list.getChildAt(0)).contains("📉 भारतीय इतिहास\n🎯 सटीकता: 25%"));
        assertTrue(text(list.getChildAt(1)).contains("📉 प्रतिशत\n🎯 सटीकता: 100%"));
        click(list.getChildAt(0));
        Intent i = shadowOf(a).getNextStartedActivity();
        // The tap passes the topic's bank id, and a QuizActivity built from that intent must open
        // directly on that topic's options.
        assertEquals("ssc-history", i.getStringExtra("weak_bank"));
        QuizActivity q = Robolectric.buildActivity(QuizActivity.class, i).setup().get();
        assertTrue(text(q).contains("⚙️ भारतीय इतिहास"));
        button(q, "क्विज़ शुरू करें");
    }

    @Test public void achievementsShowLevelXpCoinsAndBadges() {
        // 1200 XP is expected to give level 5, 100 coins, 800 XP to the next level, and only the
        // 1000 XP badge out of six.
        GamificationManager.addXP(app, 1200, "test");
        AchievementsActivity a = Robolectric.buildActivity(AchievementsActivity.class).setup().get();
        String s = text(a);
        assertTrue(s.contains("⭐ लेवल 5"));
        assertTrue(s.contains("⚡ 1200 XP   •   🪙 100 कॉइन्स"));
        assertTrue(s.contains("अगले लेवल तक 800 XP बाकी"));
        assertTrue(s.contains("🏅 बैज (1 / 6)"));
        assertTrue(s.contains("1000 XP\n✅ मिला हुआ"));
        assertTrue(s.contains("5000 XP\n5000 XP कमाएँ"));
    }

    @Test public void resultsShowQuizHistoryNewestFirstSubjectAccuracyAndMockSummary() throws Exception {
        history();
        attempt("SSC • 6 प्रश्न", 50, "इतिहास", 3, 4);
        attempt("Banking • 3 प्रश्न", 100, "गणित", 0, 3);
        String s = text(Robolectric.buildActivity(ResultsActivity.class).setup().get());
        // Average accuracy is (50 + 100) / 2 = 75% over the two attempts; the subject lines come
        // from quiz history: 2/8 = 25%, 8/8 = 100%, 0/4 = 0%.
        assertTrue(s.contains("🎯 मॉक टेस्ट: 2   •   औसत सटीकता: 75%"));
        assertTrue(s.contains("• सामान्य ज्ञान — 25%\n• गणित — 100%\n• विज्ञान — 0%"));
        // Physics was recorded last, so newest-first puts it above the percentage result.
        assertTrue(s.indexOf("विज्ञान • भौतिकी\nस्कोर: 0 / 4") < s.indexOf("गणित • प्रतिशत\nस्कोर: 4 / 4"));
    }

    @Test public void testHistoryListsAttemptsNewestFirstWithStrongAndWeakTopics() throws Exception {
        attempt("SSC • 6 प्रश्न", 50, "इतिहास", 3, 4);
        attempt("Banking • 3 प्रश्न", 100, "गणित", 0, 3);
        String s = text(Robolectric.buildActivity(MockTestHistoryActivity.class).setup().get());
        // Banking was recorded second, so it must come first.
        assertTrue(s.indexOf("Banking • 3 प्रश्न") < s.indexOf("SSC • 6 प्रश्न"));
        // 125 s shows as 2:05; topic shares are 3/4 = 75% (strong) and 0/3 = 0% (weak).
        assertTrue(s.contains("🎯 सटीकता: 50%   ⏱ 2:05   स्कोर: 2.75/6"));
        assertTrue(s.contains("मज़बूत टॉपिक\n• इतिहास (75%)"));
        assertTrue(s.contains("कमज़ोर टॉपिक\n• गणित (0%)"));
        assertFalse(s.contains("अभी कोई मॉक टेस्ट नहीं"));
    }
}
