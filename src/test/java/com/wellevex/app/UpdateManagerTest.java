/*
 * Runs the sideload update check end to end under Robolectric. Each test writes app-version.json
 * and an APK into a temporary folder served by StubServer, and points the wellevex.server property
 * at it. It then registers what the package parser should report for the downloaded file, starts a
 * check, and steps the main looper until a dialog, a started intent, a toast or the finish counter
 * shows the outcome. The fields are shared by the helpers within one test: the activity whose
 * package manager and started intents are inspected, a server reused across serve calls, the
 * expected download path, and the count of finished checks.
 */
package com.wellevex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/**
 * The sideload update flow against the stand-in server. The host can't do two steps itself:
 * DownloadManager downloads nothing (the test marks its request failed, and the code falls back
 * to its own HTTP download), and no package parser reads an APK here (the test registers for the
 * downloaded file what Android's parser would read from it: package, versionCode, signer).
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

    /**
     * JUnit deletes this folder after each test, so every test begins with no version file and no
     * APK.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * setUp gives the installed app this signer; the foreign-signer case registers a different
     * Signature and expects the install to be refused.
     */
    private static final Signature OURS = new Signature(new byte[]{1, 2, 3});
    private StubServer server;
    private Activity act;
    private ShadowPackageManager pm;
    private File apk;
    /**
     * The done callback passed to checkForUpdate increments this. Tests wait on it to know a check
     * has ended, counting from its earlier value when one test runs several checks.
     */
    private int finished;

    @Before public void setUp() throws Exception {
        act = Robolectric.buildActivity(Activity.class).setup().get();
        pm = shadowOf(act.getPackageManager());
        // The archive info registered by archiveIs is compared against this installed signature,
        // so OURS here means the registered signer matches.
        pm.getInternalMutablePackageInfo(act.getPackageName()).signatures = new Signature[]{OURS};
        // This is the app's external Downloads folder with UpdateManager's file name. archiveIs
        // keys the parser result on this path, and the refusal test asserts the file is gone
        // afterwards.
        apk = new File(act.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), UpdateManager.UPDATE_APK_NAME);
    }

    /**
     * The null check covers a test that fails before any server has been started.
     */
    @After public void tearDown() { if (server != null) Stub.stop(server); }

    /** A server whose app-version.json offers versionCode 111, and the APK file it serves. */
    private byte[] serveNewVersion(byte[] apkBytes) throws Exception {
        // versionCode 111 is one above 110, the version the up-to-date test treats as installed.
        // The first test looks for these notes inside the what's-new dialog.
        return serve("{\"versionCode\": 111, \"apkUrl\": \"https://learning-hub.example/app-release.apk\", "
                + "\"notes\": \"नए मॉक टेस्ट\"}", apkBytes);
    }

    private byte[] serve(String versionJson, byte[] apkBytes) throws Exception {
        File host = new File(tmp.getRoot(), "learning-hub.example");
        host.mkdirs();
        Files.write(new File(host, "app-version.json").toPath(), versionJson.getBytes("UTF-8"));
        Files.write(new File(host, "app-release.apk").toPath(), apkBytes);
        // The server is started once per test and kept, so a later serve call in the same test
        // only rewrites the files. Port 0 lets the OS choose a free port.
        if (server == null) server = StubServer.start(0, tmp.getRoot());
        // System properties outlive a test, so the property is set again on every call, with this
        // server's port.
        System.setProperty("wellevex.server", "http://127.0.0.1:" + server.port());
        return apkBytes;
    }

    /** An APK-shaped file: a ZIP archive over 1 MiB. */
    private static byte[] zip() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bos)) {
            // Level 0 stores the entry uncompressed, so the archive always exceeds the 1,126,400
            // bytes of data, which is over 1 MiB.
            z.setLevel(0);
            z.putNextEntry(new ZipEntry("classes.dex"));
            byte[] b = new byte[1100 * 1024];
            // The fixed seed makes every call produce the same bytes.
            new Random(1).nextBytes(b);
            z.write(b);
        }
        return bos.toByteArray();
    }

    /** What the package parser would read from the downloaded file. */
    private void archiveIs(String pkg, int versionCode, Signature signer) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionCode = versionCode;
        // Both the int field and the long version code are set, so code reading either one sees
        // the same number.
        pi.setLongVersionCode(versionCode);
        pi.signatures = new Signature[]{signer};
        // The info is keyed on the absolute path, so only a file parsed from exactly that path
        // reports it.
        pm.setPackageArchiveInfo(apk.getAbsolutePath(), pi);
    }

    private void startCheck() {
        // Each finished check, whatever its outcome, adds one to finished.
        UpdateManager.checkForUpdate(act, () -> finished++);
    }

    /** Runs the main looper and marks each DownloadManager request failed until done holds. */
    private void await(BooleanSupplier done) throws Exception {
        ShadowDownloadManager dm = shadowOf((DownloadManager) act.getSystemService(Context.DOWNLOAD_SERVICE));
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            // Request ids are walked from 0 up to the count, and every request is marked failed on
            // every pass. The file is therefore fetched only by the code's own HTTP download.
            for (long id = 0; id < dm.getRequestCount(); id++) {
                if (dm.getRequest(id) != null) shadowOf(dm.getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
            }
            // Each pass advances the looper clock by 500 ms, so delayed posts such as the splash
            // screen's 2.1 s delay fire within a few passes. The 500 passes bound the wait to 250
            // s of looper time and about 10 s of real sleep.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
        // The failure message carries the latest toast and the request count, to show where the
        // flow stopped.
        assertTrue("timed out " + ShadowToast.getTextOfLatestToast() + " " + dm.getRequestCount(), done.getAsBoolean());
    }

    private AlertDialog awaitDialog(int titleRes) throws Exception {
        String title = act.getString(titleRes);
        // The wait requires the latest dialog to be showing and to carry this exact title, so an
        // earlier dialog that is still the latest does not end it.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Unlike Ui.text, this collects every TextView's text, one per line, including hidden and
     * empty ones. It does not descend into TextView subclasses.
     */
    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /**
     * Idling after the click lets whatever the button posted run before the next step.
     */
    private void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent awaitStarted(String action) throws Exception {
        // The one-element array lets the lambda keep the match between passes.
        Intent[] got = new Intent[1];
        await(() -> {
            // getNextStartedActivity removes the intent it returns, so intents with other actions
            // are dropped while the loop waits for one that matches.
            Intent i = shadowOf(act).getNextStartedActivity();
            if (i != null && action.equals(i.getAction())) got[0] = i;
            return got[0] != null;
        });
        return got[0];
    }

    /**
     * Covers the whole flow. It checks the what's-new dialog with the served notes, the
     * unknown-sources dialog and its settings intent, and a DownloadManager request for the
     * rewritten URL after returning. It then checks an ACTION_VIEW install intent whose content
     * URI serves the downloaded bytes, name, size and APK type.
     */
    @Test public void newerVersionShowsNotesGetsPermissionDownloadsAndOpensInstaller() throws Exception {
        byte[] served = serveNewVersion(zip());
        archiveIs(act.getPackageName(), 111, OURS);
        // Installs are not allowed yet, so the flow has to pass through the permission dialog.
        pm.setCanRequestPackageInstalls(false);
        // The app starts: the splash screen checks for an update 2.1 s later.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // From here on act is the splash activity, so started intents and the content resolver are
        // read from it.
        act = splash.get();

        AlertDialog news = awaitDialog(R.string.whatsnew_title);
        String shown = texts(shadowOf(news).getView());
        assertTrue(shown, shown.contains(act.getString(R.string.whatsnew_subtitle)) && shown.contains("नए मॉक टेस्ट"));
        click(news, AlertDialog.BUTTON_POSITIVE);

        AlertDialog perm = awaitDialog(R.string.perm_title);
        click(perm, AlertDialog.BUTTON_POSITIVE);
        Intent settings = awaitStarted(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        assertEquals("package:com.wellevex.app", settings.getDataString());

        // The user allows installs and comes back to the splash screen, which takes the pending URL.
        pm.setCanRequestPackageInstalls(true);
        // Pause then resume acts as the return from settings. Request 0 is read right after
        // without waiting, so resume is where the download is requested.
        splash.pause().resume();
        DownloadManager.Request req = shadowOf((DownloadManager) act.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
        assertEquals("http://127.0.0.1:" + server.port() + "/learning-hub.example/app-release.apk",
                shadowOf(req).getUri().toString());

        Intent install = awaitStarted(Intent.ACTION_VIEW);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = install.getData();
        assertEquals("content://com.wellevex.app.apkfiles/learning-hub-update.apk", uri.toString());
        // Launching the installer leaves the splash activity open.
        assertFalse(act.isFinishing());

        // What the installer reads through ApkFileProvider (left open: Robolectric's close needs
        // java.io opened to it on Java 17).
        assertArrayEquals(served, act.getContentResolver().openInputStream(uri).readAllBytes());
        try (Cursor c = act.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("learning-hub-update.apk", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(served.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("application/vnd.android.package-archive", act.getContentResolver().getType(uri));
    }

    @Test public void sameVersionAsInstalledIsUpToDate() throws Exception {
        server = Stub.start();   // stubs/data: app-version.json names versionCode 110, the manifest's
        startCheck();
        await(() -> finished == 1);
        // An up-to-date check ends silently: only the callback runs, with no dialog and no started
        // activity.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    /**
     * Registers a parsed package name that differs from the app's. The test expects an
     * install-failed toast, the file deleted, no installer intent, and three DownloadManager
     * requests in total.
     */
    @Test public void downloadedApkOfAnotherAppIsRefused() throws Exception {
        serveNewVersion(zip());
        archiveIs("com.example.other", 111, OURS);
        pm.setCanRequestPackageInstalls(true);
        startCheck();
        click(awaitDialog(R.string.whatsnew_title), AlertDialog.BUTTON_POSITIVE);

        await(() -> finished == 1);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(act.getString(R.string.update_install_failed)));
        assertFalse(apk.exists());
        // Drains every started intent and asserts that none is the installer's ACTION_VIEW.
        for (Intent i; (i = shadowOf(act).getNextStartedActivity()) != null; ) assertFalse(Intent.ACTION_VIEW.equals(i.getAction()));
        // First try plus two re-downloads.
        assertEquals(3, shadowOf((DownloadManager) act.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    /**
     * First a 16-byte HTML body fails with a download-failed toast that names the reason. Then
     * three cases each end with install-failed: 1,126,400 bytes of 'x' that form no ZIP, a ZIP
     * with a foreign signer, and a ZIP whose parsed versionCode 110 is not newer.
     */
    @Test public void apkChecksRefuseTinyFileNonZipForeignSignerAndNotNewerVersion() throws Exception {
        pm.setCanRequestPackageInstalls(true);
        serveNewVersion("<html>404</html>".getBytes("UTF-8"));
        startCheck();
        click(awaitDialog(R.string.whatsnew_title), AlertDialog.BUTTON_POSITIVE);
        await(() -> finished == 1);
        assertEquals(act.getString(R.string.update_download_failed) + " (file too small)", ShadowToast.getTextOfLatestToast());

        byte[] notZip = new byte[1100 * 1024];
        Arrays.fill(notZip, (byte) 'x');
        // Each row holds the served bytes, the versionCode the parser reports, and the signer.
        Object[][] cases = {{notZip, 111, OURS}, {zip(), 111, new Signature(new byte[]{9})}, {zip(), 110, OURS}};
        for (Object[] c : cases) {
            serveNewVersion((byte[]) c[0]);
            archiveIs(act.getPackageName(), (int) c[1], (Signature) c[2]);
            // finished keeps counting across cases, so each wait targets one more than its value
            // before this check.
            int before = finished;
            startCheck();
            click(awaitDialog(R.string.whatsnew_title), AlertDialog.BUTTON_POSITIVE);
            await(() -> finished == before + 1);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith(act.getString(R.string.update_install_failed)));
        }
        for (Intent i; (i = shadowOf(act).getNextStartedActivity()) != null; ) assertFalse(Intent.ACTION_VIEW.equals(i.getAction()));
    }

    /**
     * A served versionCode 109, below 110, and a version file with 111 but no apkUrl both finish
     * with no dialog. A stored update_fired_version of 111 while 110 is installed then makes the
     * next check show the unfinished-update title.
     */
    @Test public void versionFileRules() throws Exception {
        serve("{\"versionCode\": 109, \"apkUrl\": \"https://learning-hub.example/app-release.apk\"}", new byte[0]);
        startCheck();
        await(() -> finished == 1);
        // This file has a newer versionCode but no apkUrl; the check still completes and shows no
        // dialog, as asserted below.
        serve("{\"versionCode\": 111}", new byte[0]);
        startCheck();
        await(() -> finished == 2);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The installer was opened for 111 before, yet 110 is still installed.
        act.getSharedPreferences("psc_update_prefs", Context.MODE_PRIVATE).edit().putInt("update_fired_version", 111).apply();
        // An empty APK is enough, since this case ends at the dialog without downloading.
        serveNewVersion(new byte[0]);
        startCheck();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("⏳ अपडेट अधूरा रह गया", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
