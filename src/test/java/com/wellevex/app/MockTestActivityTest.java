/*
 * Robolectric tests of MockTestActivity. They cover choosing an exam and size, answering, marking
 * for review, submitting, the result and review screens, the confirm and leave dialogs, the timer
 * running out, and resuming an autosaved attempt. start picks the exam and size, starts the test
 * and waits for a RadioGroup to appear. question reads the TextView placed just before that group.
 * pick uses the answer map built from mock_questions.json to click a right or a wrong option.
 * dialog checks that the latest AlertDialog is showing with the expected title before press clicks
 * one of its buttons.
 */
package com.wellevex.app;

import static com.wellevex.app.QuizUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MockTestActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private static MockTestActivity start(String exam, String size) throws Exception {
        MockTestActivity a = Robolectric.buildActivity(MockTestActivity.class).setup().get();
        tap(a, exam);
        tap(a, size);
        tap(a, "टेस्ट शुरू करें");
        // Questions load asynchronously, so the helper waits until at least one RadioGroup is on
        // screen.
        waitFor(() -> !all(a, RadioGroup.class).isEmpty());
        return a;
    }

    private static RadioGroup group(MockTestActivity a) { return all(a, RadioGroup.class).get(0); }

    private static String question(MockTestActivity a) {
        RadioGroup g = group(a);
        ViewGroup area = (ViewGroup) g.getParent();
        // Relies on the question text being the sibling directly before the RadioGroup.
        return ((TextView) area.getChildAt(area.indexOfChild(g) - 1)).getText().toString();
    }

    /** Picks the right option, or the first wrong one; returns its label. */
    private static String pick(MockTestActivity a, Map<String, String> right, boolean correct) {
        String r = right.get(question(a));
        for (RadioButton b : all(a, RadioButton.class)) {
            // Option labels end with ". " and the answer, so endsWith finds the right one.
            // Comparing the result with correct picks the first wrong option when correct is
            // false. If nothing matches, an AssertionError is thrown.
            if (b.getText().toString().endsWith(". " + r) == correct) { click(b); return b.getText().toString(); }
        }
        throw new AssertionError();
    }

    private static String checked(MockTestActivity a) {
        RadioGroup g = group(a);
        return ((RadioButton) g.findViewById(g.getCheckedRadioButtonId())).getText().toString();
    }

    private static AlertDialog dialog(String title) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Fails when there is no dialog, when it is hidden, or when its title differs.
        assertTrue(d != null && d.isShowing() && shadowOf(d).getTitle().toString().equals(title));
        return d;
    }

    private static void press(AlertDialog d, int which) { click(d.getButton(which)); }

    @Test public void pickExamAndSizeAnswerMarkSubmitResultReviewAndDetailedAnalysis() throws Exception {
        Map<String, String> right = answers(read("mock_questions.json"));
        MockTestActivity a = start("Banking", "50 प्रश्न");
        // Even with 50 chosen, the counter shows 3, the number of questions loaded.
        assertTrue(text(a).contains("प्रश्न 1 / 3"));
        pick(a, right, true);
        tap(a, "Review");
        tap(a, "📋");
        // The palette shows the first question, marked for review, as ▶1 with a purple background.
        assertEquals(0xFF7C3AED, ((ColorDrawable) button(a, "▶1").getBackground()).getColor());
        tap(a, "अगला");
        pick(a, right, false);
        tap(a, "अगला");
        tap(a, "Submit");
        AlertDialog confirm = dialog("टेस्ट submit करें?");
        // Q1 is right, Q2 is wrong and Q3 is never answered, giving two answered and one
        // unanswered.
        assertTrue(shadowOf(confirm).getMessage().toString().contains("✅ Answered: 2\n❓ Unanswered: 1"));
        press(confirm, AlertDialog.BUTTON_POSITIVE);

        String result = text(a);
        // 0.75 / 3 is 1 for the right answer less 0.25 for the wrong one. Accuracy is 1 right out
        // of 2 attempted, or 50%.
        assertTrue(result.contains("स्कोर\n0.75 / 3"));
        assertTrue(result.contains("✅ सही\n1") && result.contains("❌ गलत\n1") && result.contains("⏭ छोड़े\n1"));
        assertTrue(result.contains("🎯 Accuracy\n50%"));
        assertEquals("mock_banking", QuizHistory.getAll(app).get(0).bank);
        // The wrong question and the skipped one both go into the mistake book.
        assertEquals(2, MistakeBook.count(app));
        assertTrue(GamificationManager.getBadges(app).contains(GamificationManager.BADGE_FIRST_MOCK));
        // The autosave for this bank and question count is removed once the test is submitted.
        assertFalse(TestAutoSave.has(app, "mock_banking_3"));
        assertEquals(1, TestAnalysis.attemptCount(app));   // in Test History before any analysis

        tap(a, "Detailed Analysis");
        Intent analysis = shadowOf(a).getNextStartedActivity();
        assertEquals(TestResultActivity.class.getName(), analysis.getComponent().getClassName());
        TestResultActivity r = Robolectric.buildActivity(TestResultActivity.class, analysis).setup().get();
        String shown = text(r);
        assertTrue(shown.contains("Banking • 3 प्रश्न"));
        assertTrue(shown.contains("स्कोर: 0.75 / 3") && shown.contains("सटीकता: 50%"));
        assertTrue(shown.contains("बैंकिंग जागरूकता — "));
        // Building the result screen a second time from the same intent must not add another
        // attempt.
        Robolectric.buildActivity(TestResultActivity.class, analysis).setup();
        assertEquals(1, TestAnalysis.attemptCount(app));

        tap(a, "उत्तर देखो");
        String review = text(a);
        assertTrue(review.contains("Q1. ✅ सही") && review.contains("Q2. ❌ गलत") && review.contains("Q3. ⏭ छोड़ा"));
    }

    @Test public void leavingMidTestAsksFirst() throws Exception {
        MockTestActivity a = start("SSC", "25 प्रश्न");
        a.onBackPressed();
        idle();
        press(dialog("टेस्ट छोड़ें?"), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());
        a.onBackPressed();
        idle();
        press(dialog("टेस्ट छोड़ें?"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test public void timeUpWithTheSubmitDialogOpenScoresOnceAndBackThenCloses() throws Exception {
        MockTestActivity a = start("Banking", "50 प्रश्न");
        tap(a, "Submit");
        AlertDialog confirm = dialog("टेस्ट submit करें?");
        // Three minutes is the full time for three questions. The timer ends the test while the
        // confirm dialog is still open and shows a zero score.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));   // 3 questions, a minute each
        assertTrue(text(a).contains("स्कोर\n0.00 / 3"));
        // Pressing submit on the old dialog afterwards must not record a second result.
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, QuizHistory.getAll(app).size());
        assertEquals(1, TestAnalysis.attemptCount(app));
        a.onBackPressed();
        idle();
        // Once the result is shown, back closes the activity without asking.
        assertTrue(a.isFinishing());
    }

    @Test public void interruptedTestResumesOnTheSameQuestionsAndASubmittedOneIsNotOffered() throws Exception {
        Map<String, String> right = answers(read("mock_questions.json"));
        MockTestActivity a = start("SSC", "25 प्रश्न");
        String q1 = question(a), a1 = pick(a, right, false);
        tap(a, "अगला");
        String q2 = question(a), a2 = pick(a, right, true);
        tap(a, "अगला");
        a.onBackPressed();
        idle();
        press(dialog("टेस्ट छोड़ें?"), AlertDialog.BUTTON_POSITIVE);

        MockTestActivity b = start("SSC", "25 प्रश्न");
        // Starting the same exam and size again offers the autosaved attempt; accepting it
        // restores the same questions with the chosen options.
        press(dialog(b.getString(R.string.autosave_resume_title)), AlertDialog.BUTTON_POSITIVE);
        assertEquals(q1, question(b));
        assertEquals(a1, checked(b));
        tap(b, "अगला");
        assertEquals(q2, question(b));
        assertEquals(a2, checked(b));
        tap(b, "Submit");
        press(dialog("टेस्ट submit करें?"), AlertDialog.BUTTON_POSITIVE);

        MockTestActivity c = start("SSC", "25 प्रश्न");
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        // After submit no resume is offered, and the first question has nothing checked (-1).
        assertNotEquals(c.getString(R.string.autosave_resume_title), shadowOf(last).getTitle().toString());
        assertEquals(-1, group(c).getCheckedRadioButtonId());
    }
}
