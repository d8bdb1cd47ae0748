/*
 * Robolectric tests of MainActivity as the hub. They cover the tab bar and which fragment sits in
 * main_content, what starting the activity records, whether the chosen tab survives recreate()
 * after language and theme changes, and the profile sheet opened from the header avatar. Each test
 * runs against a server that setUp starts with Stub.start and tearDown stops, so network work
 * begun by the activity has an endpoint. shownTab reads the class of the fragment in main_content.
 * openSheet clicks the avatar and returns the latest dialog shown.
 */
package com.wellevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;

/** The hub: six tabs, the header's profile sheet, the tab kept across recreate(). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before public void setUp() throws Exception { server = Stub.start(); }

    @After public void tearDown() { Stub.stop(server); }

    private static Class<?> shownTab(Activity a) {
        // With no fragment in main_content this throws NullPointerException, failing the test
        // instead of returning null.
        return a.getFragmentManager().findFragmentById(R.id.main_content).getClass();
    }

    @Test
    public void sixTabsEachShowTheirScreen() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout bar = m.findViewById(R.id.main_tabs);
        // The bar's text, with newlines turned into spaces, must list the six labels in order.
        assertEquals("होम PDF कमाओ वीडियो स्टोर प्रोफ़ाइल", Ui.text(bar).trim().replace('\n', ' '));
        assertEquals(HomeFragment.class, shownTab(m));
        Class<?>[] expected = {HomeFragment.class, PdfsFragment.class, EarningFragment.class,
                VideosFragment.class, StoreFragment.class, ProfileFragment.class};
        // Clicks run from the last tab back to the first, so every click changes the tab,
        // including the final return to Home, which is already shown at start.
        for (int i = expected.length - 1; i >= 0; i--) {
            bar.getChildAt(i).performClick();
            Ui.idle();
            assertEquals(expected[i], shownTab(m));
        }
    }

    @Test
    public void startRecordsStreakAndReadsRemoteConfig() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // A first start on a fresh test application gives a streak of exactly 1.
        assertEquals(1, StreakManager.getStreak(app));
        // The banner text arrives from the server asynchronously, so it is polled rather than read
        // once.
        Ui.await(() -> AppConfigCheck.getBannerText(app).contains("पटवारी"));
    }

    @Test
    public void tabIsKeptAcrossLanguageAndThemeSwitch() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Index 4 is StoreFragment in the order the first test checks.
        c.get().selectTab(4);
        Ui.idle();
        LanguageManager.setLang(app, "en");
        c.recreate();
        Ui.idle();
        assertEquals(StoreFragment.class, shownTab(c.get()));
        // After the language switch the bar is rebuilt, so the English label appears.
        assertTrue(Ui.text(c.get().findViewById(R.id.main_tabs)).contains("Store"));
        // Flips whatever the current mode is, so the test does not depend on the default.
        ThemeHelper.setDarkMode(app, !ThemeHelper.isDarkMode(app));
        c.recreate();
        Ui.idle();
        assertEquals(StoreFragment.class, shownTab(c.get()));
    }

    private Dialog openSheet(MainActivity m) {
        m.findViewById(R.id.main_avatar).performClick();
        Ui.idle();
        // Returns the most recent Dialog shown anywhere in the test; this is the sheet only if the
        // avatar click opened one.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void profileSheetOpensRemindersAndReport() {
        // Registering and then logging in makes the sheet show this user's name and phone number.
        new AuthManager(app).register("राधा", "9876543210", "pass123");
        new AuthManager(app).login("9876543210", "pass123");
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog d = openSheet(m);
        View sheet = d.getWindow().getDecorView();
        assertTrue(Ui.text(sheet).contains("राधा"));
        assertTrue(Ui.text(sheet).contains("9876543210"));
        Ui.tap(sheet, "पढ़ाई रिमाइंडर");
        assertEquals(ReminderSettingsActivity.class, shadowOf(shadowOf(m).getNextStartedActivity()).getIntentClass());
        // A new sheet is opened for the second entry instead of reusing the first dialog's views.
        Ui.tap(openSheet(m).getWindow().getDecorView(), "समस्या बताएं");
        assertEquals(ReportProblemActivity.class, shadowOf(shadowOf(m).getNextStartedActivity()).getIntentClass());
    }

    /**
     * Native graphics mode makes JPEG encoding and decoding produce real pixels that can be
     * checked.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    public void profileSheetPhotoIsTheOneFileBothPickersUse() throws Exception {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.tap(openSheet(m).getWindow().getDecorView(), "फोटो बदलें");
        Intent pick = shadowOf(m).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());

        // A solid-colour image, so its centre pixel later proves the avatar shows this photo.
        Bitmap b = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3366CC);
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, jpg);
        Uri uri = Uri.parse("content://media/photo/1");
        // The content resolver serves a fresh stream of the JPEG bytes on every open of this uri,
        // so both pickers can read it.
        shadowOf(m.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(jpg.toByteArray()));

        File photo = ProfileSheet.photoFile(m);
        shadowOf(m).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        Ui.idle();
        assertTrue(photo.length() > 0);
        // With the file deleted, the next non-empty check can only pass if the second picker
        // writes the file again.
        photo.delete();
        // The profile card's picker (ProfilePhotoHelper) writes the same file the avatar reads.
        m.onActivityResult(ProfilePhotoHelper.REQ_PICK_PHOTO, Activity.RESULT_OK, new Intent().setData(uri));
        assertTrue(photo.length() > 0);
        AvatarView av = m.findViewById(R.id.main_avatar);
        av.refresh("राधा");
        assertEquals(View.VISIBLE, av.getChildAt(0).getVisibility());
        Bitmap shown = ((BitmapDrawable) ((ImageView) av.getChildAt(0)).getDrawable()).getBitmap();
        int px = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);   // the picked photo's blue
        // A tolerance of 12 per channel allows for JPEG loss around red 0x33 and blue 0xCC; the
        // hex value is the failure message.
        assertTrue(Integer.toHexString(px), Math.abs(Color.red(px) - 0x33) < 12 && Math.abs(Color.blue(px) - 0xCC) < 12);
    }

    @Test
    public void profileSheetLogoutGoesToOnboarding() {
        AuthManager auth = new AuthManager(app);
        auth.register("राधा", "9876543210", "pass123");
        OnboardingManager.save(app, "राधा", "SSC", "हिंदी", "2 घंटे");
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.tap(openSheet(m).getWindow().getDecorView(), "लॉगआउट");
        // Logout must start onboarding, finish the hub, clear the signed-in user and reset the
        // onboarding flag saved above.
        Intent i = shadowOf(m).getNextStartedActivity();
        assertEquals(OnboardingActivity.class, shadowOf(i).getIntentClass());
        assertTrue(m.isFinishing());
        assertNull(new AuthManager(app).currentUser());
        assertEquals(false, OnboardingManager.isDone(app));
    }
}
