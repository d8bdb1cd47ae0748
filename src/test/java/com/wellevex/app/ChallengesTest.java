/*
 * Checks that the challenges screen works out each challenge's progress from recorded quizzes,
 * test attempts and the stored streak, and that it enables a claim button only for finished
 * challenges. A claim pays XP once per challenge, even after the screen is rebuilt. The file also
 * checks the profile's gamification card: its level, XP, coins, badges and progress-bar range, and
 * that it still builds when stored values have the wrong types. Each test writes through one
 * application context, so the screens opened later read what earlier steps stored.
 */
package com.wellevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Challenges from what the user did, claimed once for XP; the profile's gamification card. */
@RunWith(RobolectricTestRunner.class)
public class ChallengesTest {

    /**
     * Every record goes through the Robolectric application context, so activities built later
     * read the same shared preferences.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Builds and fully starts a new ChallengesActivity and returns its content root; a second call
     * gives a separate screen that must reload claim state from storage.
     */
    private View open() {
        Activity a = Robolectric.buildActivity(ChallengesActivity.class).setup().get();
        return a.findViewById(android.R.id.content);
    }

    /**
     * Finds a challenge's claim button by its title text: the first matching TextView, then its
     * parent row, then that row's child at index 3; every lookup depends on the button being the
     * fourth child of the row.
     */
    private static Button button(View root, String challenge) {
        return (Button) ((ViewGroup) Eng.find(root, TextView.class, challenge).get(0).getParent()).getChildAt(3);
    }

    @Test public void progressFromWhatTheUserDidAndAFinishedChallengeClaimedOnce() throws Exception {
        // Two quizzes of one bank, scored 9 and 5 out of 10, plus one test attempt with 30 right
        // and 10 wrong; the fractions asserted below are computed from these records and the
        // streak.
        QuizHistory.record(ctx, "gk", "GK", "", 9, 10);
        QuizHistory.record(ctx, "gk", "GK", "", 5, 10);
        TestAnalysis.recordAttempt(ctx, new JSONObject().put("correct", 30).put("wrong", 10));
        // Writes the streak straight into psc_profile under streak_count, so the 7-day streak
        // challenge counts as done without playing on seven days.
        ctx.getSharedPreferences("psc_profile", Context.MODE_PRIVATE).edit().putInt("streak_count", 7).apply();

        View root = open();
        String shown = Eng.text(root);
        // The whole screen text is the assertion message, so a failure shows what was actually
        // rendered.
        assertTrue(shown, shown.contains("2 / 2") && shown.contains("14 / 20") && shown.contains("1 / 1"));
        assertTrue(shown, shown.contains("2 / 10") && shown.contains("7 / 7") && shown.contains("1 / 2"));
        // finished: 2 quizzes today, a 90% quiz today, the 7-day streak
        assertEquals(3, Eng.find(root, Button.class, "100 XP लो").size());
        // An unfinished challenge still has its button, but the button is disabled.
        assertFalse(button(root, "20 सही जवाब").isEnabled());

        Button quiz = button(root, "आज 2 क्विज़");
        assertTrue(quiz.isEnabled());
        // XP starts at zero in this test, so one claim must leave exactly XP_CHALLENGE.
        quiz.performClick();
        assertEquals(GamificationManager.XP_CHALLENGE, GamificationManager.getXP(ctx));
        // The button is looked up again rather than reusing the old reference, so the check reads
        // the button now on screen.
        quiz = button(root, "आज 2 क्विज़");
        assertFalse(quiz.isEnabled());
        quiz.performClick();   // a second claim gives nothing
        // A newly built screen must read the claim back from storage: it shows the claimed mark,
        // and clicking its button leaves XP unchanged.
        View again = open();
        assertTrue(Eng.text(again).contains("✓ XP मिल गया"));
        button(again, "आज 2 क्विज़").performClick();
        assertEquals(GamificationManager.XP_CHALLENGE, GamificationManager.getXP(ctx));

        // A different finished challenge can still be claimed, which shows claims are kept per
        // challenge; XP becomes twice XP_CHALLENGE.
        button(again, "7 दिन की स्ट्रीक").performClick();
        assertEquals(2 * GamificationManager.XP_CHALLENGE, GamificationManager.getXP(ctx));
    }

    @Test public void gamificationCardShowsLevelProgressCoinsAndBadgesAndNeverFails() {
        // A plain Activity is enough as host, because GamificationCard.build returns a stand-alone
        // view.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        GamificationManager.addXP(ctx, 300, "quiz");   // level 3 (250..500), 60 coins
        // Badges are stored as one string in psc_game; a single badge id must appear on the card.
        ctx.getSharedPreferences("psc_game", Context.MODE_PRIVATE).edit()
                .putString("badges", GamificationManager.BADGE_FIRST_MOCK).apply();
        View card = GamificationCard.build(a);
        String shown = Eng.text(card);
        assertTrue(shown, shown.contains("लेवल 3") && shown.contains("300 XP") && shown.contains("60 कॉइन्स"));
        assertTrue(shown, shown.contains("200 XP बाकी") && shown.contains(GamificationManager.BADGE_FIRST_MOCK));
        // The progress bar is the card's third child and spans the current level band, 250 to 500:
        // max 500 − 250 = 250, progress 300 − 250 = 50, and 500 − 300 gives the 200 XP left shown
        // above.
        ProgressBar pb = (ProgressBar) ((ViewGroup) card).getChildAt(2);
        assertEquals(250, pb.getMax());
        assertEquals(50, pb.getProgress());

        // Far past the top band, the card shows MAX LEVEL instead of progress toward a next level.
        GamificationManager.addXP(ctx, 20000, "quiz");
        assertTrue(Eng.text(GamificationCard.build(a)).contains("MAX LEVEL"));

        // stored values of the wrong kind still give a card
        ctx.getSharedPreferences("psc_game", Context.MODE_PRIVATE).edit()
                .putString("xp", "lots").putBoolean("coins", true).putInt("badges", 3).apply();
        // With xp stored as a string, coins as a boolean and badges as an int, the card falls back
        // to level 1 instead of throwing.
        assertTrue(Eng.text(GamificationCard.build(a)).contains("लेवल 1"));
    }
}
