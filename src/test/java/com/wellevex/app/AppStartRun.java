package com.wellevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.StubServer;

/**
 * The start run: `mvn -q -o test -Dtest=AppStartRun`. Starts the app from its launcher intent with
 * the stand-in server, goes through the screens a first-time user sees up to MainActivity, prints
 * each screen's visible text and writes its picture to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class AppStartRun {

    private static StubServer server;

    @BeforeClass public static void up() throws Exception {
        java.net.HttpURLConnection.getFollowRedirects(); // loads the class Stub patches
        server = Stub.start();
    }

    @AfterClass public static void down() { Stub.stop(server); }

    @Test
    public void startsFromLauncherToMain() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.wellevex.app");
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        screen("1-splash", splash);

        Activity subscribe = next(splash, 2200);
        screen("2-subscribe", subscribe);
        click(subscribe, "अभी नहीं");

        Activity onboarding = next(subscribe, 0);
        screen("3-onboarding-name-exam", onboarding);
        ((EditText) find(onboarding.getWindow().getDecorView(), EditText.class)).setText("राधा");
        click(onboarding, "\nSSC");
        click(onboarding, "आगे बढ़ें");
        screen("4-onboarding-language-hours", onboarding);
        click(onboarding, "आगे बढ़ें");
        screen("5-onboarding-summary", onboarding);
        click(onboarding, "शुरू करें");

        Activity main = next(onboarding, 0);
        Ui.await(() -> text(main.getWindow().getDecorView()).contains("सूचनाएं") && ShadowDialog.getLatestDialog() != null);
        screen("6-main-home", main);
        // The remote config's announcement, shown once over the home tab.
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("=== 7-main-announcement (dialog) ===\n" + text(d.getWindow().getDecorView()));
        picture("7-main-announcement", d.getWindow().getDecorView());
        assertEquals(MainActivity.class, main.getClass());
        assertTrue(text(main.getWindow().getDecorView()).contains("राधा"));
    }

    /** The screen the given one started, opened as Android would; waits for work it started. */
    private static Activity next(Activity from, long ms) throws Exception {
        Intent it = null;
        for (int i = 0; i < 100 && it == null; i++) {
            ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
            ms = 0;
            it = shadowOf(from).getNextStartedActivity();
            if (it == null) Thread.sleep(50);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(it.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(c, it).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static void screen(String name, Activity a) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View d = a.getWindow().getDecorView();
        System.out.println("=== " + name + " (" + a.getClass().getSimpleName() + ") ===\n" + text(d));
        picture(name, d);
    }

    private static void picture(String name, View d) throws Exception {
        Bitmap b = Bitmap.createBitmap(Math.max(1, d.getWidth()), Math.max(1, d.getHeight()), Bitmap.Config.ARGB_8888);
        d.draw(new Canvas(b));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void click(Activity a, String words) { Ui.tap(a, words); }

    private static String text(View v) { return Ui.text(v); }

    private static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), type);
            if (f != null) return f;
        }
        return null;
    }
}
