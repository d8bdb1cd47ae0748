/*
 * Checks the rules behind the quiz features against the Robolectric application: streak counting
 * from the stored last-open date, XP level thresholds and coin rewards, mistake-book
 * deduplication, strong and weak topic selection across attempts, padding of auto-saved answers,
 * and per-subject accuracy. Most tests write through the real managers into the application's
 * shared preferences and then read back what those calls stored, so the order of calls within a
 * test matters.
 */
package com.wellevex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the quiz jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class QuizRulesTest {

    /**
     * The one application context handed to every manager call. Robolectric gives each test a
     * fresh application, so values stored in one test do not reach the next.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Formats today shifted by offset days as yyyy-MM-dd, so day(-1) is yesterday. The getLastOpen
     * check below shows StreakManager stores dates in this same format, which is why these strings
     * can be written straight into "last_open_date".
     */
    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, offset);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    @Test public void streakGrowsOnConsecutiveDaysOnlyOncePerDayAndResetsAfterAGap() {
        SharedPreferences sp = app.getSharedPreferences("psc_profile", 0);
        // Two opens on the same day count once, so the second call leaves the streak at 1.
        StreakManager.recordOpen(app);
        StreakManager.recordOpen(app);
        assertEquals(1, StreakManager.getStreak(app));
        // Rewinding the stored date to yesterday with a streak of 4 makes the next open a
        // consecutive day. The streak becomes 5 and the last-open date becomes today.
        sp.edit().putString("last_open_date", day(-1)).putInt("streak_count", 4).commit();
        StreakManager.recordOpen(app);
        assertEquals(5, StreakManager.getStreak(app));
        assertEquals(day(0), StreakManager.getLastOpen(app));
        // A two-day gap resets the streak to 1 instead of adding to 5.
        sp.edit().putString("last_open_date", day(-2)).commit();
        StreakManager.recordOpen(app);
        assertEquals(1, StreakManager.getStreak(app));
    }

    @Test public void levelThresholdsAndCoinsForTheLevelReached() {
        // Each pair is {xp, expected level}. Negative XP stays at level 1, levels 2 and 3 begin at
        // 100 and 250, and level 10 begins at 20000 and is the cap, so 99999 still gives 10.
        int[][] cases = {{-5, 1}, {99, 1}, {100, 2}, {249, 2}, {250, 3}, {1999, 5}, {19999, 9}, {20000, 10}, {99999, 10}};
        for (int[] c : cases) assertEquals("xp " + c[0], c[1], GamificationManager.levelFor(c[0]));
        assertEquals(500, GamificationManager.levelStartXp(4));
        // For the top level the reported next threshold is 20000, the XP at which level 10 itself
        // begins.
        assertEquals(20000, GamificationManager.nextLevelXp(10));
        // 90 XP stays below 100, so addXP returns false. Adding 200 makes 290, which is level 3,
        // so it returns true, and 60 coins are then held for the level reached.
        assertFalse(GamificationManager.addXP(app, 90, "t"));
        assertTrue(GamificationManager.addXP(app, 200, "t"));
        assertEquals(3, GamificationManager.getLevel(app));
        assertEquals(60, GamificationManager.getCoins(app));
    }

    @Test public void mistakesAreDeduplicatedByQuestionAndOptions() {
        String[] o = {"a", "b", "c", "d"};
        // The two identical calls make one entry with wrongCount 2, and the unattempted save of
        // the same question does not raise it. Changing one option to "e" makes a second entry,
        // and the blank question text " " is not stored, so 2 entries remain.
        MistakeBook.saveWrong(app, "Q", o, 1, "", "s", "t", "src");
        MistakeBook.saveWrong(app, "Q", o, 1, "", "s", "t", "src");
        MistakeBook.saveUnattempted(app, "Q", o, 1, "", "s", "t", "src");
        MistakeBook.saveWrong(app, "Q", new String[]{"a", "b", "c", "e"}, 1, "", "s", "t", "src");
        MistakeBook.saveWrong(app, " ", o, 1, "", "s", "t", "src");
        List<MistakeBook.Question> all = MistakeBook.getByFilter(app, MistakeBook.FILTER_ALL);
        assertEquals(2, all.size());
        assertEquals(2, all.get(0).wrongCount);   // a skip is no wrong answer
        // The entry id comes from makeId over the question text and its options, and this pair is
        // what decides whether two saves are the same entry.
        assertEquals(MistakeBook.makeId("Q", o), all.get(0).id);

        // a skipped question answered wrong later moves from unattempted to wrong, wrong once
        MistakeBook.saveUnattempted(app, "R", o, 1, "", "s", "t", "src");
        MistakeBook.saveWrong(app, "R", o, 1, "", "s", "t", "src");
        // After the wrong answer, R no longer appears under FILTER_UNATTEMPTED. Under FILTER_WRONG
        // it is the third entry (index 2, after Q and the Q variant with "e"), with wrongCount 1.
        assertEquals(0, MistakeBook.getByFilter(app, MistakeBook.FILTER_UNATTEMPTED).size());
        assertEquals(1, MistakeBook.getByFilter(app, MistakeBook.FILTER_WRONG).get(2).wrongCount);
    }

    @Test public void strongAndWeakTopicsAcrossAttempts() throws Exception {
        // Scores are summed per topic across attempts, so A ends at 8/10 = 80% after the second
        // attempt adds 2/2. The expected strong list is A then E (7/10), and the weak list is B
        // (1/5). C (2/4), D (0/2) and F (4/10) land in neither list.
        TestAnalysis.recordAttempt(app, new JSONObject("{topicScores:{A:{correct:6,total:8},B:{correct:1,total:5},"
                + "C:{correct:2,total:4},D:{correct:0,total:2},E:{correct:7,total:10},F:{correct:4,total:10}}}"));
        TestAnalysis.recordAttempt(app, new JSONObject("{topicScores:{A:{correct:2,total:2}}}"));
        TestAnalysis.StrongWeak sw = TestAnalysis.computeStrongWeak(app);
        assertEquals("[A, E]", names(sw.strong));
        assertEquals("[B]", names(sw.weak));
        assertEquals(80.0, sw.strong.get(0).accuracy, 0.001);
    }

    /**
     * Joins topic names as "[x, y]" so a whole list compares with one string. The separator is
     * added only once the builder holds more than the opening bracket.
     */
    private static String names(List<TestAnalysis.TopicStat> l) {
        StringBuilder sb = new StringBuilder("[");
        for (TestAnalysis.TopicStat t : l) sb.append(sb.length() > 1 ? ", " : "").append(t.name);
        return sb.append("]").toString();
    }

    @Test public void savedAnswersArePaddedOrCutToTheQuestionCount() {
        // Missing slots become -1 (two saved answers padded to four questions), extra saved
        // answers are cut off, and text that is not a JSON array gives all -1.
        assertArrayEquals(new int[]{0, 2, -1, -1}, TestAutoSave.jsonToAnswers("[0,2]", 4));
        assertArrayEquals(new int[]{1, 2}, TestAutoSave.jsonToAnswers("[1,2,3]", 2));
        assertArrayEquals(new int[]{-1, -1}, TestAutoSave.jsonToAnswers("oops", 2));
    }

    @Test public void subjectAccuracyAveragesAttemptsAndMistakesFallBackToTheSubject() {
        // The last two arguments act as correct and total. The गणित attempts 1/1 (100%) and 0/9
        // (0%) average to 50, not the pooled 1/10. The blank-subject attempt 3/4 is filed under
        // "सामान्य" at 75. Mistakes are total minus correct summed per subject: 0 + 9 = 9 for गणित
        // and 1 for the fallback subject.
        QuizHistory.record(app, "b", "गणित", "", 1, 1);
        QuizHistory.record(app, "b", "गणित", "", 0, 9);
        QuizHistory.record(app, "b", "", "", 3, 4);
        assertEquals(50.0, QuizHistory.subjectAccuracy(app).get("गणित"), 0.001);
        assertEquals(75.0, QuizHistory.subjectAccuracy(app).get("सामान्य"), 0.001);
        assertEquals(Integer.valueOf(9), QuizHistory.topicMistakes(app).get("गणित"));
        assertEquals(Integer.valueOf(1), QuizHistory.topicMistakes(app).get("सामान्य"));
    }
}
