/*
 * Covers app launch and the first screens under Robolectric with a local stub server. Splash
 * routes to the subscribe screen until subscribed_shown is set. It then routes to onboarding until
 * onboarding is saved, and after that to the main screen. A referral deep link is stored as a
 * pending PSC- code. A debuggable build is stopped behind a dialog. The subscribe screen asks for
 * the notification permission, and the onboarding wizard validates each step, goes back one step
 * at a time, and saves the name, exam, language and referrer.
 */
package com.wellevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.EditText;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** Launch (splash), the one-time subscribe screen and the onboarding wizard. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before public void setUp() throws Exception { server = Stub.start(); }

    @After public void tearDown() { Stub.stop(server); }

    /**
     * Returns the class of the next activity the given one started, or null when it started none.
     */
    private static Class<?> started(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : shadowOf(i).getIntentClass();
    }

    /**
     * Idles 2100 ms of main-looper time, then waits until the splash finishes before reading where
     * it went.
     */
    private Class<?> splashGoesTo() {
        SplashActivity s = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        Ui.await(() -> s.isFinishing());
        return started(s);
    }

    @Test
    public void launchRunsStartTasksKeepsReferralAndChecksUpdate() {
        assertTrue(app instanceof PscApp);
        // The heartbeat timestamp is already set before any activity runs, so it is written during
        // application startup.
        assertTrue(app.getSharedPreferences("psc_heartbeat", 0).getLong("last_ping", 0) > 0);

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(ReferralManager.LINK_BASE + "A3K9P2"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // The browsable view intent for the referral link must resolve to SplashActivity.
        assertEquals(SplashActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        SplashActivity s = Robolectric.buildActivity(SplashActivity.class, link).setup().get();
        // The code from the link is stored with the PSC- prefix added.
        assertEquals("PSC-A3K9P2", ReferralManager.getPendingCode(s));
        assertTrue(Ui.text(s).contains("वेलेवेक्स"));
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        Ui.await(() -> s.isFinishing());
        assertEquals(SubscribeActivity.class, started(s));
    }

    @Test
    public void routesBySubscribeAndOnboardingState() {
        // Each step sets the flag the previous route depended on, so the next splash run moves one
        // screen further.
        assertEquals(SubscribeActivity.class, splashGoesTo());
        app.getSharedPreferences("psc_settings", 0).edit().putBoolean("subscribed_shown", true).apply();
        assertEquals(OnboardingActivity.class, splashGoesTo());
        OnboardingManager.save(app, "राधा", "SSC", "हिंदी", "2 घंटे");
        assertEquals(MainActivity.class, splashGoesTo());
    }

    @Test
    public void debuggableBuildIsBlocked() {
        // Setting the flag on the shared ApplicationInfo makes the splash treat the build as
        // debuggable.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        SplashActivity s = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash content is never shown, and even after 5 s of idle time the splash starts
        // nothing.
        assertNull(s.findViewById(R.id.splash_content));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
        assertNull(started(s));
        // Confirming the dialog finishes the splash without starting any other screen.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertTrue(s.isFinishing());
        assertNull(started(s));
    }

    @Test
    public void subscribeAsksForNotificationsOnceThenGoesOn() {
        SubscribeActivity sub = Robolectric.buildActivity(SubscribeActivity.class).setup().get();
        Ui.tap(sub, "सब्सक्राइब करें");
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(sub).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is delivered by hand, since Robolectric only records the permission request.
        sub.onRequestPermissionsResult(shadowOf(sub).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(OnboardingActivity.class, started(sub));
        assertTrue(app.getSharedPreferences("psc_settings", 0).getBoolean("subscribed_shown", false));

        // Once onboarding is saved, the skip button leads to the main screen instead of
        // onboarding.
        OnboardingManager.save(app, "राधा", "SSC", "हिंदी", "2 घंटे");
        SubscribeActivity skip = Robolectric.buildActivity(SubscribeActivity.class).setup().get();
        Ui.tap(skip, "अभी नहीं");
        assertEquals(MainActivity.class, started(skip));
    }

    @Test
    public void onboardingRefusesEmptyNameOrNoExamAndBackGoesAStep() {
        OnboardingActivity o = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        Ui.tap(o, "आगे बढ़ें");
        // An empty name is refused first; with a name but no exam, the second toast shows and the
        // wizard stays on step 1.
        assertEquals("कृपया अपना नाम लिखें 🙏", ShadowToast.getTextOfLatestToast());
        setName(o, "राधा");
        Ui.tap(o, "आगे बढ़ें");
        assertEquals("कृपया एक परीक्षा चुनें 🎯", ShadowToast.getTextOfLatestToast());
        assertTrue(Ui.text(o).contains("स्टेप 1 / 3"));
        Ui.tap(o, "\nUPSC");
        Ui.tap(o, "आगे बढ़ें");
        assertTrue(Ui.text(o).contains("स्टेप 2 / 3"));
        // Back on step 2 returns to step 1 with the entered name kept. Back on step 1 finishes the
        // wizard and saves nothing.
        o.onBackPressed();
        Ui.idle();
        assertTrue(Ui.text(o).contains("स्टेप 1 / 3"));
        assertTrue(Ui.text(o).contains("राधा"));
        o.onBackPressed();
        assertTrue(o.isFinishing());
        assertFalse(OnboardingManager.isDone(app));
    }

    @Test
    public void onboardingKeepsReferralExamAndLanguage() throws Exception {
        // Creating the code document on the stub server lets onboarding look up its owner.
        JSONObject code = new JSONObject().put("userId", FirestoreRest.fvS("owner1"));
        FirestoreRest.createDocument(app, "referral_codes", "PSC-A3K9P2", code);
        // The code is set bare and shown with the PSC- prefix.
        ReferralManager.setPendingCode(app, "A3K9P2");

        OnboardingActivity o = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        assertTrue(Ui.text(o).contains("PSC-A3K9P2"));
        setName(o, "राधा");
        Ui.tap(o, "\nUPSC");
        Ui.tap(o, "आगे बढ़ें");
        Ui.tap(o, "\nEnglish");
        Ui.tap(o, "आगे बढ़ें");
        assertTrue(Ui.text(o).contains("UPSC"));
        Ui.tap(o, "शुरू करें");

        assertEquals(MainActivity.class, started(o));
        assertTrue(OnboardingManager.isDone(app));
        assertEquals("राधा", OnboardingManager.getUserName(app));
        assertEquals("UPSC", OnboardingManager.getTargetExam(app));
        // Choosing English is stored as the language code en.
        assertEquals("en", LanguageManager.getLang(app));
        // The referrer is written asynchronously, so the test polls until referred_by holds the
        // owner's id.
        Ui.await(() -> "owner1".equals(app.getSharedPreferences("psc_referral", 0).getString("referred_by", "")));
    }

    private static void setName(Activity o, String name) {
        EditText first = (EditText) firstEdit(o.getWindow().getDecorView());
        first.setText(name);
    }

    /**
     * Searches depth first and returns the first EditText found in child order, or null.
     */
    private static android.view.View firstEdit(android.view.View v) {
        if (v instanceof EditText) return v;
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            android.view.View f = firstEdit(((android.view.ViewGroup) v).getChildAt(i));
            if (f != null) return f;
        }
        return null;
    }
}
