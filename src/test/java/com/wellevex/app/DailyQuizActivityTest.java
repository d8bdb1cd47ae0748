/*
 * Plays the daily quiz from start to finish. It waits for the questions to load and checks that a
 * second screen opened the same day starts on the same question. It answers all ten questions with
 * the first option each time. Then it checks the score line, the saved history entry, the streak
 * and the XP awarded. The statically imported QuizUi helpers do the waiting, reading and tapping.
 */
package com.wellevex.app;

import static com.wellevex.app.QuizUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DailyQuizActivityTest {

    @Test public void tenQuestionsOfTheDayThenStreakHistoryAndXp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DailyQuizActivity a = Robolectric.buildActivity(DailyQuizActivity.class).setup().get();
        // Questions load asynchronously, and the play area becomes visible only once they are
        // ready.
        waitFor(() -> a.findViewById(R.id.quiz_play).getVisibility() == View.VISIBLE);
        assertTrue(text(a).contains("आज का क्विज़"));
        assertTrue(text(a).contains("सवाल 1 / 10"));
        String first = ((TextView) a.findViewById(R.id.quiz_question)).getText().toString();

        DailyQuizActivity again = Robolectric.buildActivity(DailyQuizActivity.class).setup().get();
        waitFor(() -> again.findViewById(R.id.quiz_play).getVisibility() == View.VISIBLE);
        // The second screen must show the same first question, so the day's set stays the same
        // across openings.
        assertEquals(first, ((TextView) again.findViewById(R.id.quiz_question)).getText().toString());

        for (int i = 0; i < 10; i++) {
            // The first option is always picked, so the score is unknown and only its " / 10"
            // ending is checked.
            click(((LinearLayout) a.findViewById(R.id.quiz_options)).getChildAt(0));
            // Questions one to nine end with the next button; the tenth ends with the result
            // button.
            tap(a, i < 9 ? "अगला" : "रिजल्ट देखें");
        }
        assertTrue(((TextView) a.findViewById(R.id.quiz_score)).getText().toString().endsWith(" / 10"));
        // The finished quiz is saved under bank daily-quiz with a total of 10.
        QuizHistory.Entry e = QuizHistory.getAll(app).get(0);
        assertEquals("daily-quiz", e.bank);
        assertEquals(10, e.total);
        // Playing on one day gives a streak of 1, and the run must award exactly 30 XP.
        assertEquals(1, StreakManager.getStreak(app));
        assertEquals(30, GamificationManager.getXP(app));
    }
}
