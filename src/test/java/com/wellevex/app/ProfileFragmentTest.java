/*
 * Robolectric tests for the profile tab of MainActivity, run against a StubServer that is started
 * before each test and stopped after it. setUp registers and logs in one user and saves onboarding
 * answers. Each test then calls open() to build MainActivity and select tab 5, and finds rows by
 * their visible text before reading or tapping them. Helpers turn the result of a tap into
 * something to assert: started() takes the next launched intent and builds its activity, dialog()
 * returns the latest dialog, and switchOf() finds the switch beside a label. started() consumes
 * one intent per call, so each tap that launches a screen is checked before the next tap.
 */
package com.wellevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** The profile tab inside MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    /**
     * Application context that the tests use to seed and read back persisted state, for example
     * checking a setting after a switch on the screen changes it.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private StubServer server;
    /**
     * Kept as a field so tests can recreate the activity, and so profile() and started() act on
     * the activity built by the last open().
     */
    private ActivityController<MainActivity> main;

    @Before public void setUp() throws Exception {
        // The number registered here is the one the header shows with a +91 prefix, and the
        // account that must be gone after deletion.
        server = Stub.start();
        AuthManager auth = new AuthManager(app);
        auth.register("राधा", "9876543210", "pass123");
        auth.login("9876543210", "pass123");
        OnboardingManager.save(app, "राधा", "SSC", "हिंदी", "2 घंटे");
    }

    @After public void tearDown() { Stub.stop(server); }

    private MainActivity open() {
        // Builds MainActivity through its full lifecycle and switches to tab index 5, which these
        // tests treat as the profile tab, then idles before any view lookup.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().selectTab(5);
        Ui.idle();
        return main.get();
    }

    /**
     * All visible text under the activity, used for substring checks; it is read again on each
     * call, so it reflects the views after a tap or recreate.
     */
    private String profile() { return Ui.text(main.get()); }

    private Class<?> started() {
        // Takes the next intent the activity started, or null if there was none; Robolectric
        // removes it from its queue, so a later call sees the following launch.
        Intent i = shadowOf(main.get()).getNextStartedActivity();
        if (i == null) return null;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> c = (Class<? extends Activity>) shadowOf(i).getIntentClass();
        // Builds and sets up the target activity so its own startup runs, then returns its class
        // for comparison.
        Robolectric.buildActivity(c, i).setup();
        return c;
    }

    private static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    private static <T extends View> T first(View v, Class<T> type) {
        // Depth-first, pre-order search that checks the view itself before its children; it
        // returns the first match in child order, or null if the subtree has none.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T f = first(((ViewGroup) v).getChildAt(i), type);
            if (f != null) return f;
        }
        return null;
    }

    /** The switch on the row that holds the label. */
    private Switch switchOf(String label) {
        // Relies on the label and its switch sharing a direct parent; if the label sat deeper, the
        // search would start in the wrong container and could return null.
        return first((View) Ui.find(main.get().getWindow().getDecorView(), label).getParent(), Switch.class);
    }

    @Test
    public void headerDownloadsUpdateCheckAndAbout() {
        MainActivity m = open();
        assertTrue(profile().contains("राधा"));
        assertTrue(profile().contains("+91 9876543210"));
        assertTrue(profile().contains("वर्शन 2.9.62 (110)"));
        Ui.tap(m, "मेरे डाउनलोड्स");
        assertEquals(DownloadsActivity.class, started());
        Ui.tap(m, "अपडेट जांचें");
        assertTrue(ShadowToast.showedToast("अपडेट जांचा जा रहा है…"));
        // The completion toast comes after the first one, so it is polled for instead of asserted
        // at once.
        Ui.await(() -> ShadowToast.showedToast("जांच पूरी ✓"));
        Ui.tap(m, "ऐप के बारे में");
        assertTrue(Ui.text(dialog().getWindow().getDecorView()).contains("डेली क्विज़ और मॉक टेस्ट"));
    }

    @Test
    public void languageDataSaverAndDarkModeKeepTheProfileTab() {
        open();
        // The data-saver setting must be stored as soon as the switch is clicked, without idling.
        switchOf("Low Data Mode").performClick();
        assertTrue(DataSaver.isEnabled(app));

        // Dark mode is compared against its starting value, so the test holds whichever theme the
        // environment starts with.
        boolean dark = ThemeHelper.isDarkMode(app);
        switchOf("डार्क मोड").performClick();
        Ui.idle();
        assertEquals(!dark, ThemeHelper.isDarkMode(app));
        // After recreation the profile fragment must still fill main_content rather than another
        // tab.
        main.recreate();
        Ui.idle();
        assertEquals(ProfileFragment.class, main.get().getFragmentManager().findFragmentById(R.id.main_content).getClass());

        Ui.tap(main.get(), "भाषा");
        AlertDialog d = dialog();
        ListView list = d.getListView();
        // Selects the second list item, with position and id 1, then confirms; the test expects
        // that choice to store "en".
        list.performItemClick(list.getChildAt(1), 1, 1);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertEquals("en", LanguageManager.getLang(app));
        // After another recreation the English labels and language name show that the stored
        // language is applied.
        main.recreate();
        Ui.idle();
        assertTrue(profile().contains("My downloads"));
        assertTrue(profile().contains("English"));
    }

    @Test
    public void photoLogoutAndAccountDelete() {
        MainActivity m = open();
        View hint = Ui.find(m.getWindow().getDecorView(), "फोटो बदलने के लिए टैप करो");
        ((ViewGroup) hint.getParent().getParent()).getChildAt(0).performClick();
        // The photo tap must start a pick intent for a result, not a plain start.
        assertEquals(Intent.ACTION_PICK, shadowOf(m).getNextStartedActivityForResult().intent.getAction());

        Ui.tap(m, "🗑️ अकाउंट डिलीट करो");
        // Confirming the dialog must clear both the session and the stored account.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertNull(new AuthManager(app).currentUser());
        assertFalse(new AuthManager(app).userExists("9876543210"));

        // The logout row still works after deletion; it must open onboarding, clear its done flag
        // and finish MainActivity.
        Ui.tap(m, "🚪 लॉगआउट");
        assertEquals(OnboardingActivity.class, started());
        assertFalse(OnboardingManager.isDone(app));
        assertTrue(m.isFinishing());
    }

    @Test
    public void cardsShowWhatTheUserDidAndOpenTheirScreens() {
        // Seeds one app open, results of 4/10 and 9/10 and one PDF bookmark before the tab is
        // built, so its cards show them on first render.
        StreakManager.recordOpen(app);
        QuizHistory.record(app, "gk", "इतिहास", "मुग़ल", 4, 10);
        QuizHistory.record(app, "gk", "गणित", "प्रतिशत", 9, 10);
        BookmarkManager.togglePdfBookmark(app, "ssc-cgl", "SSC CGL प्रश्न पत्र");
        MainActivity m = open();
        assertTrue(profile().contains("⚡ 0 XP   •   🪙 0 कॉइन्स"));
        assertTrue(profile().contains("🎯 परीक्षा: "));
        assertTrue(profile().contains("• SSC CGL प्रश्न पत्र"));
        assertTrue(profile().contains("🔥 1 दिन की स्ट्रीक!"));
        // 4 of 10 gives 40% and makes that subject weak, and 9 of 10 gives 90% and makes the other
        // strong; no XP was added, so XP and coins stay 0.
        assertTrue(profile().contains("🔴 कमजोर: इतिहास (40%)"));
        assertTrue(profile().contains("🟢 मज़बूत: गणित (90%)"));
        assertTrue(profile().contains("📄 PDFs (1)"));
        assertTrue(profile().contains("🧠 GK (0)"));
        assertTrue(profile().contains("Coin Balance: 0"));

        Ui.tap(m, "चैलेंज देखें");
        assertEquals(ChallengesActivity.class, started());
        Ui.tap(m, "लीडरबोर्ड खोलो");
        assertEquals(LeaderboardActivity.class, started());
        Ui.tap(m, "Parent Dashboard खोलें");
        assertEquals(ParentDashboardActivity.class, started());
        Ui.tap(m, "📄 प्राइवेसी पॉलिसी");
        // Policy and terms rows open a link intent rather than an app activity, so the data string
        // is read directly instead of through started().
        assertEquals("https://studyapp.example/privacy-policy.html", shadowOf(m).getNextStartedActivity().getDataString());
        Ui.tap(m, "उपयोग की शर्तें");
        assertEquals("https://studyapp.example/terms-of-use.html", shadowOf(m).getNextStartedActivity().getDataString());
        Ui.tap(m, "रेफर और कमाएं खोलो");
        // The referral row swaps EarningFragment into main_content instead of launching an
        // activity.
        assertEquals(EarningFragment.class, m.getFragmentManager().findFragmentById(R.id.main_content).getClass());
    }

    @Test
    public void targetCardRefusesBadDateAndCountsDays() {
        MainActivity m = open();
        assertTrue(profile().contains("कोई लक्ष्य सेट नहीं"));
        Ui.tap(m, "✏️ सेट करें");
        AlertDialog d = dialog();
        EditText exam = first(d.getWindow().getDecorView(), EditText.class);
        // The date field is taken as the second child of the exam field's parent.
        EditText date = (EditText) ((ViewGroup) exam.getParent()).getChildAt(1);
        exam.setText("REET");
        // An impossible calendar day must be refused with a toast, and the card keeps its
        // no-target text.
        date.setText("2027-02-30");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("तारीख़ गलत है"));
        assertTrue(profile().contains("कोई लक्ष्य सेट नहीं"));

        Ui.tap(m, "✏️ सेट करें");
        // The dialog is opened again and its fields looked up afresh, since the earlier references
        // belong to the first dialog.
        d = dialog();
        exam = first(d.getWindow().getDecorView(), EditText.class);
        date = (EditText) ((ViewGroup) exam.getParent()).getChildAt(1);
        exam.setText("REET");
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
        // Five days ahead is now plus 5 × 86,400,000 = 432,000,000 ms, formatted as the field
        // expects with a US locale so the digits stay ASCII; the card must then count 5 days left.
        date.setText(f.format(new java.util.Date(System.currentTimeMillis() + 5 * 86400000L)));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertTrue(profile().contains("📅 परीक्षा में 5 दिन बाकी"));
    }
}
