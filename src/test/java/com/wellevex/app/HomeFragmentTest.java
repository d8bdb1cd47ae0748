/*
 * Drives the home tab of MainActivity against a StubServer. setUp saves onboarding answers so home
 * has a name and a target. open() builds MainActivity and keeps its controller, and assertions
 * read the whole screen through Ui.text. Navigation checks pull the next started intent and
 * actually build the target activity in opens(), so a screen that cannot come up fails the test.
 * Tab switches are checked through the fragment in main_content. Several tests change stored state
 * (countdown, checklist, quiz history, revision topics) and then pause and resume the activity so
 * home is built again from it.
 */
package com.wellevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.GridView;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;

/** The home tab inside MainActivity, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private StubServer server;
    /**
     * Kept as a field so home(), started() and shownTab() all read the activity built by the
     * latest open().
     */
    private ActivityController<MainActivity> main;

    @Before public void setUp() throws Exception {
        server = Stub.start();
        // The greeting and "Target: SSC" lines asserted later come from these saved values.
        OnboardingManager.save(app, "राधा", "SSC", "हिंदी", "2 घंटे");
    }

    @After public void tearDown() { Stub.stop(server); }

    private MainActivity open() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Ui.idle();
        return main.get();
    }

    private String home() { return Ui.text(main.get()); }

    private Class<?> started() {
        // getNextStartedActivity consumes the intent. Each tap therefore needs exactly one
        // started() call, or a later check reads a leftover intent. It returns null when nothing
        // was started.
        Intent i = shadowOf(main.get()).getNextStartedActivity();
        return i == null ? null : opens(i);
    }

    /** Opens the screen as Android would; it must come up. */
    @SuppressWarnings("unchecked")
    private static Class<?> opens(Intent i) {
        // Building with the same intent hands the target the extras home put on it, so screens
        // that depend on extras are launched as they would be for real.
        Class<? extends Activity> c = (Class<? extends Activity>) shadowOf(i).getIntentClass();
        Robolectric.buildActivity(c, i).setup();
        Ui.idle();
        return c;
    }

    private Class<?> shownTab() {
        // The fragment in main_content identifies the tab on show. If no fragment is attached
        // there, this throws a NullPointerException.
        return main.get().getFragmentManager().findFragmentById(R.id.main_content).getClass();
    }

    @Test
    public void showsGreetingStatsCardsAndServerNotifications() {
        open();
        assertTrue(home().contains("नमस्ते, राधा!"));
        assertTrue(home().contains("🎯 Target: SSC"));
        CatalogStore c = CatalogStore.get(app);
        // Stat tiles are compared with CatalogStore's own counts rather than fixed numbers, so
        // catalog content can change without breaking the test.
        assertEquals(String.valueOf(c.totalExams), Ui.text(main.get().findViewById(R.id.stat_exams)).trim());
        assertEquals(String.valueOf(c.ebooks.size()), Ui.text(main.get().findViewById(R.id.stat_ebooks)).trim());
        for (String card : new String[]{"परीक्षा काउंटडाउन", "आज का क्विज़", "शुरू करो (0/3)", "आज का प्लान",
                "आज का सुझाव", "Study", "Progress", "⚡ नए फ़ीचर्स", "राज्य PSC"}) {
            assertTrue(card, home().contains(card));
        }
        // The notification list arrives from the server after the screen is built, so Ui.await
        // polls until its headline shows.
        Ui.await(() -> home().contains("SSC GD एडमिट कार्ड जारी"));
        assertTrue(home().contains("🔔 सूचनाएं"));
    }

    @Test
    public void remoteConfigBannerAndWelcomeShowOnceSaved() {
        open();
        // The banner text arrives later through AppConfigCheck. Selecting tab 0 again after it is
        // stored rebuilds home so the banner and the welcome card can appear.
        Ui.await(() -> !AppConfigCheck.getBannerText(app).isEmpty());
        main.get().selectTab(0);
        Ui.idle();
        assertTrue(home().contains("📢 पटवारी भर्ती 2026 — आवेदन शुरू"));
        assertTrue(home().contains("स्वागत है!"));
        assertTrue(home().contains("आज का अभ्यास शुरू करें"));
    }

    @Test
    public void countdownSetTodayAndOver() {
        open();
        assertTrue(home().contains("तारीख चुनें"));
        // The button opens a date dialog. Its picker is found by walking the dialog's view tree.
        Ui.tap(main.get(), "सेट करें");
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        DatePicker p = findPicker(d.getWindow().getDecorView());
        // Picks today plus ten days. After confirming, home shows the onboarding target SSC and
        // "10 दिन बाकी".
        Calendar in10 = Calendar.getInstance();
        in10.add(Calendar.DAY_OF_MONTH, 10);
        p.updateDate(in10.get(Calendar.YEAR), in10.get(Calendar.MONTH), in10.get(Calendar.DAY_OF_MONTH));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertTrue(home().contains("🎯 SSC"));
        assertTrue(home().contains("10 दिन बाकी"));

        // An exam date of now counts as today. Pause and resume make home re-read CountdownHelper.
        CountdownHelper.save(app, "REET", System.currentTimeMillis());
        main.pause().resume();
        assertTrue(home().contains("आज परीक्षा है! 🎉"));
        // Three days of milliseconds (3 × 86,400,000, kept long by the L suffix) in the past
        // selects the "already over" message.
        CountdownHelper.save(app, "REET", System.currentTimeMillis() - 3 * 86400000L);
        main.pause().resume();
        assertTrue(home().contains("परीक्षा हो चुकी है"));
    }

    /**
     * Depth-first search that returns the first DatePicker found, or null if the tree has none.
     */
    private static DatePicker findPicker(View v) {
        if (v instanceof DatePicker) return (DatePicker) v;
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            DatePicker f = findPicker(((android.view.ViewGroup) v).getChildAt(i));
            if (f != null) return f;
        }
        return null;
    }

    @Test
    public void featureRowChecklistPlanAndSuggestionOpenTheirScreens() {
        open();
        Ui.tap(main.get(), "📝 आज का क्विज़");
        assertEquals(DailyQuizActivity.class, started());
        Ui.tap(main.get(), "कमज़ोर टॉपिक");
        assertEquals(WeakTopicsActivity.class, started());
        Ui.tap(main.get(), "🎯 चैलेंज");
        assertEquals(ChallengesActivity.class, started());
        Ui.tap(main.get(), "प्लान बनाओ");
        assertEquals(StudyPlanSetupActivity.class, started());
        Ui.tap(main.get(), "आज का डेली क्विज़ दो");
        assertEquals(DailyQuizActivity.class, started());
        Ui.tap(main.get(), "Pehla quiz do");
        assertEquals(QuizActivity.class, started());
        // The video and ebook suggestions switch tabs instead of starting activities. Tab 0 is
        // selected again before the next tap because home's views are replaced while another tab
        // is shown.
        Ui.tap(main.get(), "Pehli video dekho");
        assertEquals(VideosFragment.class, shownTab());
        main.get().selectTab(0);
        Ui.idle();
        Ui.tap(main.get(), "Pehli ebook kholo");
        assertEquals(PdfsFragment.class, shownTab());

        main.get().selectTab(0);
        Ui.idle();
        // With all three checklist steps marked done, the "शुरू करो (0/3)" row is gone after home
        // is rebuilt.
        for (String s : new String[]{ChecklistManager.STEP_EBOOK, ChecklistManager.STEP_QUIZ, ChecklistManager.STEP_VIDEO}) {
            ChecklistManager.markDone(app, s);
        }
        main.pause().resume();
        assertFalse(home().contains("शुरू करो"));
    }

    @Test
    public void suggestionIsDueTopicElseWeakestElseDailyQuiz() {
        Activity a = open();
        // With no quiz history and nothing due for revision, the card falls back to the daily
        // quiz.
        assertTrue(Ui.text(SuggestCard.build(a)).contains("डेली क्विज़"));
        // Scores of 2/10 and 8/10 make इतिहास the weakest topic, so it is suggested next.
        QuizHistory.record(a, "gk", "GK", "इतिहास", 2, 10);
        QuizHistory.record(a, "gk", "GK", "भूगोल", 8, 10);
        View weak = SuggestCard.build(a);
        assertTrue(Ui.text(weak).contains("इतिहास"));
        RevisionManager.recordTopicStudied(a, "संविधान", "राजव्यवस्था");
        // A topic studied just now is not yet due.
        assertTrue(RevisionManager.dueToday(a).isEmpty());
        // Studied two days ago: due again today.
        a.getSharedPreferences("psc_revision", 0).edit().putString("topics",
                "{\"संविधान\":{\"subject\":\"राजव्यवस्था\",\"stage\":0,\"due\":" + (System.currentTimeMillis() - 86400000L) + "}}").apply();
        // The revision store is overwritten so the topic's due time is one day before now. A due
        // topic takes priority over the weak one, and clicking it starts RevisionQuizActivity with
        // the topic in weak_topic.
        View due = SuggestCard.build(a);
        assertTrue(Ui.text(due).contains("संविधान"));
        due.performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(RevisionQuizActivity.class, shadowOf(i).getIntentClass());
        assertEquals("संविधान", i.getStringExtra("weak_topic"));
    }

    @Test
    public void sectionCardsAndCategoryGridOpenTabsAndScreens() {
        MainActivity m = open();
        Ui.tap(m, "Tests");
        assertEquals(MockTestActivity.class, started());
        Ui.tap(m, "Progress");
        assertEquals(ResultsActivity.class, started());
        Ui.tap(m, "Profile");
        assertEquals(ProfileFragment.class, shownTab());
        m.selectTab(0);
        Ui.idle();
        Ui.tap(m, "Study");
        assertEquals(PdfsFragment.class, shownTab());

        m.selectTab(0);
        Ui.idle();
        GridView cats = m.findViewById(R.id.home_cat_grid);
        // The first category's name is read before the click. The Study tab must open with
        // pdf_category set to that same name.
        String first = ((CatalogStore.ExamCategory) cats.getAdapter().getItem(0)).name;
        // performItemClick needs a row view, so one is built from the adapter for position 0.
        cats.performItemClick(cats.getAdapter().getView(0, null, cats), 0, 0);
        Ui.idle();
        assertEquals(PdfsFragment.class, shownTab());
        assertEquals(first, ((android.widget.Spinner) m.findViewById(R.id.pdf_category)).getSelectedItem());
    }

    @Test
    public void everyQuickLaunchTileOpensItsScreen() {
        MainActivity m = open();
        // tiles and screens are parallel arrays: the label at index i must open the class at index
        // i.
        String[] tiles = {"Search", "Mistake Book", "Smart Revision", "Smart Plan", "Exam", "CA Quiz", "Achievements",
                "Leaderboard", "Test History", "Video Library", "Courses", "सहायता", "Business Books", "Motivation"};
        Class<?>[] screens = {SearchActivity.class, MistakeBookActivity.class, SmartRevisionActivity.class,
                SmartStudyPlanActivity.class, ExamSelectActivity.class, CaQuizActivity.class, AchievementsActivity.class,
                LeaderboardActivity.class, MockTestHistoryActivity.class, VideoLibraryActivity.class, CoursesActivity.class,
                CustomerServiceActivity.class, EbookLibraryActivity.class, EbookLibraryActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            Ui.tap(m, "\n" + tiles[i]);
            Intent it = shadowOf(m).getNextStartedActivity();
            assertEquals(tiles[i], screens[i], opens(it));
            // Indexes 12 and 13 both open EbookLibraryActivity and differ only in the initial_tab
            // extra: business for 12, motivation for 13.
            if (i >= 12) assertEquals(i == 12 ? "business" : "motivation", it.getStringExtra("initial_tab"));
        }
    }

    @Test
    public void each25TileOpensItsScreenOrTab() {
        MainActivity m = open();
        GridView quick = m.findViewById(R.id.home_quick_grid);
        // An expected Class means that activity opens. An Integer is a tab index resolved through
        // MainActivity.fragmentFor, with no activity started. A String is a sector opened in
        // SectorListActivity, with asset "sector_<name>.json"; for example "ssc" gives
        // "sector_ssc.json".
        assertEquals(25, quick.getAdapter().getCount());
        Object[] expected = {SchoolActivity.class, CetActivity.class, QuizActivity.class, DownloadsActivity.class, 3, 4,
                CollegeListActivity.class, DoctorListActivity.class, CurrentAffairsActivity.class, MockTestActivity.class,
                DoubtSolverActivity.class, "teacher", "defence", "banking", "railway", "ssc", "police", "engineering",
                "upsc", "statepsc", "commerce", ResultsActivity.class, GKActivity.class, CareerActivity.class, "medical"};
        for (int pos = 0; pos < 25; pos++) {
            // Positions 4 and 5 switch to tabs 3 and 4, which replaces home. Before positions 5
            // and 6, tab 0 is selected again and the grid is looked up afresh.
            if (pos == 5 || pos == 6) {
                m.selectTab(0);
                Ui.idle();
                quick = m.findViewById(R.id.home_quick_grid);
            }
            quick.performItemClick(quick.getAdapter().getView(pos, null, quick), pos, pos);
            Ui.idle();
            Object want = expected[pos];
            if (want instanceof Integer) {
                assertEquals(MainActivity.fragmentFor((Integer) want).getClass(), shownTab());
                // A tab tile must not also start an activity.
                assertNull(shadowOf(m).getNextStartedActivity());
                continue;
            }
            Intent it = shadowOf(m).getNextStartedActivity();
            if (want instanceof String) {
                assertEquals(SectorListActivity.class, opens(it));
                assertEquals(want, it.getStringExtra("sector"));
                assertEquals("sector_" + want + ".json", it.getStringExtra("asset"));
            } else {
                assertEquals(want, opens(it));
            }
        }
    }
}
