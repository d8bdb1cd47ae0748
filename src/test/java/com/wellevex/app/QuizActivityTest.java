/*
 * Robolectric tests for QuizActivity, driven through its menus by visible text using the QuizUi
 * helpers for taps, clicks, text and waits. openHistoryBank walks exam, subject and topic, can
 * turn negative marking on, starts the quiz and waits for the play view. Shown questions are then
 * matched against a question bank file read from disk. One test plays a full quiz against
 * StubServer and checks the score, mistakes, history, XP and weak-topic report. The other points
 * the server property at a closed port so that the bundled asset is used.
 */
package com.wellevex.app;

import static com.wellevex.app.QuizUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class QuizActivityTest {

    private StubServer server;

    @After public void tearDown() {
        // Stops the server only if a test started one, and clears wellevex.server so the
        // closed-port setting does not carry into later tests.
        if (server != null) Stub.stop(server);
        System.clearProperty("wellevex.server");
    }

    /** Exam → subject → topic → options, then waits for the quiz to start. */
    static QuizActivity openHistoryBank(boolean negative) throws Exception {
        QuizActivity a = Robolectric.buildActivity(QuizActivity.class).setup().get();
        tap(a, "SSC (4)");
        tap(a, "सामान्य ज्ञान (3)");
        tap(a, "भारतीय इतिहास");
        assertTrue(text(a).contains("⚙️ भारतीय इतिहास"));
        if (negative) {
            LinearLayout cats = a.findViewById(R.id.quiz_categories);
            for (int i = 0; i < cats.getChildCount(); i++) {
                View v = cats.getChildAt(i);
                // Looks for the heading that starts with ➖ and clicks the first child of the row
                // right after it, which assumes each heading is followed by its button row.
                if (v instanceof TextView && ((TextView) v).getText().toString().startsWith("➖")) {
                    click(((LinearLayout) cats.getChildAt(i + 1)).getChildAt(0)); // चालू
                }
            }
        }
        tap(a, "क्विज़ शुरू करें");
        // The play view shows only once the bank has loaded, so it is waited for.
        waitFor(() -> a.findViewById(R.id.quiz_play).getVisibility() == View.VISIBLE);
        return a;
    }

    private static String question(QuizActivity a) {
        return ((TextView) a.findViewById(R.id.quiz_question)).getText().toString();
    }

    @Test public void subjectQuizFromServedBankScoresWithNegativeMarkingAndRecordsEverything() throws Exception {
        server = Stub.start();
        Context app = RuntimeEnvironment.getApplication();
        // A stored seven-day streak makes finishing the quiz award the seven-day streak badge;
        // commit() writes it before the activity is built.
        app.getSharedPreferences("psc_profile", 0).edit().putInt("streak_count", 7).commit();
        // Maps each served question to its right answer, so a shown question can be matched and
        // the right option picked.
        Map<String, String> served = answers(readFile("stubs/data/app-content.example/quiz-data/history.json"));
        QuizActivity a = openHistoryBank(true);
        assertTrue(text(a).contains("सवाल 1 / 4"));
        assertTrue(served.containsKey(question(a)));

        // Hindi/English toggle switches the bilingual question
        tap(a, "English");
        // In English mode every character of the question must lie in 0x00–0x7F.
        assertTrue(question(a).matches("[\\x00-\\x7F]+"));
        tap(a, "हिंदी");
        assertTrue(served.containsKey(question(a)));

        LinearLayout opts = a.findViewById(R.id.quiz_options);
        // Questions 1 and 2 get a wrong option, question 3 the right one, and question 4 is left
        // to time out.
        for (int i = 0; i < 4; i++) {
            String right = served.get(question(a));
            if (i == 3) {
                // Advancing the looper 61 s runs out the timer, so that question counts as
                // unattempted.
                ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS); // timer runs out
            } else {
                for (int k = 0; k < 4; k++) {
                    Button b = (Button) opts.getChildAt(k);
                    // Options end with ". " plus their answer; comparing the match with i == 2
                    // clicks the right option on the third question and the first wrong one
                    // otherwise.
                    if (b.getText().toString().endsWith(". " + right) == (i == 2)) { click(b); break; }
                }
            }
            tap(a, i < 3 ? "अगला" : "रिजल्ट देखें");
        }

        String result = text(a);
        // With negative marking on, one right, two wrong and one unattempted must give 0.25 of 4
        // and 1/4 = 25% accuracy; the topic line counts the timed-out question with the two wrong
        // ones, giving 3.
        assertEquals("0.25 / 4", ((TextView) a.findViewById(R.id.quiz_score)).getText().toString());
        assertTrue(result.contains("सटीकता: 25%  •  सही: 1/4"));
        assertTrue(result.contains("भारतीय इतिहास (3 गलत)"));
        // The mistake book keeps wrong and unattempted apart: 2 and 1.
        assertEquals(2, MistakeBook.getByFilter(app, MistakeBook.FILTER_WRONG).size());
        assertEquals(1, MistakeBook.getByFilter(app, MistakeBook.FILTER_UNATTEMPTED).size());
        List<QuizHistory.Entry> h = QuizHistory.getAll(app);
        assertEquals("ssc-history", h.get(0).bank);
        assertEquals(1, h.get(0).score); // right answers, not the marked 0.25
        assertEquals(30, GamificationManager.getXP(app));
        assertTrue(GamificationManager.getBadges(app).contains(GamificationManager.BADGE_STREAK_7));

        tap(a, "Weak-topic Report");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        String report = text(org.robolectric.Shadows.shadowOf(d).getView());
        assertTrue(report.contains("भारतीय इतिहास — 3 गलत"));
        assertTrue(report.contains("सामान्य ज्ञान — 25%"));
    }

    @Test public void withServerOffTheBankComesFromTheBundledAsset() throws Exception {
        // Port 1 on localhost is expected to refuse connections, so the bank must come from the
        // bundled asset.
        System.setProperty("wellevex.server", "http://127.0.0.1:1");
        QuizActivity a = openHistoryBank(false);
        assertTrue(answers(read("quiz-data/history.json")).containsKey(question(a)));
        assertFalse(text(a).contains("Diag"));
    }
}
