/*
 * Updates a sideloaded install of the app without the Play Store. A background thread reads a
 * version JSON, and if its versionCode is higher than the installed one, the UI thread shows a
 * release-notes dialog, asks for the install-unknown-apps permission, downloads the APK and opens
 * the system installer. The download uses DownloadManager with a 500 ms polling loop and falls
 * back to a plain HTTP stream on any failure. Both routes write the same file name in the app's
 * external Downloads directory, and the install step checks that file for size, ZIP header,
 * package name, signer and version. Static fields hold per-process state, while SharedPreferences
 * keep the pending URL, the version the installer was opened for, and an install-attempt counter
 * across restarts; beginUpdate and consumePending show dialogs and toasts, so they must run on the
 * UI thread.
 */
package com.wellevex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Play Store के बिना अपडेट:
 *  app-version.json → { versionCode, apkUrl, notes } पढ़कर नया version जाँचता है,
 *  "What's New" dialog दिखाता है, UNKNOWN_APP_SOURCES permission लेकर APK
 *  डाउनलोड करता है और installer खोलता है।
 */
public class UpdateManager {

    /**
     * Called when an update flow ends on any path except a successful launch of the system
     * installer, so the caller can continue its own startup.
     */
    public interface UpdateListener { void onUpdateFlowFinished(); }

    /**
     * Fetched once per checkForUpdate call, and the JSON body is read fully into memory before
     * parsing.
     */
    private static final String VERSION_URL =
        "https://learning-hub.example/app-version.json";

    /** डाउनलोड की गई APK का फ़ाइल नाम (ApkFileProvider भी इसी नाम से URI बनाता है) */
    static final String UPDATE_APK_NAME = "learning-hub-update.apk";

    /**
     * The preferences file holds three keys: the URL waiting on the permission screen, the
     * versionCode the installer was last opened for, and the count of install attempts for that
     * version.
     */
    private static final String PREFS = "psc_update_prefs";
    private static final String KEY_PENDING_URL = "pending_apk_url";
    private static final String KEY_FIRED_VERSION = "update_fired_version";
    private static final String KEY_INSTALL_ATTEMPTS = "update_install_attempts";

    /** कितनी बार install attempt के बाद हम browser वाला तरीका आज़माएँ */
    private static final int THIRD_PATH_AFTER_ATTEMPTS = 3;

    /**
     * Remote versionCode of the update in progress; -1 means unknown, and then verifyApk skips its
     * version comparison and markInstallerFired is not called.
     */
    private static int sTargetVersionCode = -1;
    /**
     * Static, so a "later" or cancel choice suppresses further checks until the process dies, not
     * just until the activity is recreated.
     */
    private static boolean dismissedThisSession = false;
    /**
     * In-memory copy of the pending URL, preferred over the stored copy while the process is still
     * alive.
     */
    private static String sPendingUrlMem = null;
    /**
     * Blocks a second beginUpdate or consumePending from starting a parallel download; every
     * terminal path of the flow sets it back to false.
     */
    private static boolean updateInProgress = false;
    /**
     * Counts verification-failed re-downloads in the current flow; beginUpdate resets it, and
     * installUpdateApk compares it with MAX_RETRIES.
     */
    private static int sRetries = 0;
    /**
     * Volatile because the progress dialog's cancel button writes it on the UI thread while the
     * directDownload worker thread reads it between chunks.
     */
    private static volatile boolean directCancelled = false;

    /**
     * Installer package name that, together with the feedback package, marks an install as coming
     * from the store.
     */
    private static final String PS_PKG = "com.android.vending";

    /**
     * With a limit of 2, a single flow can download at most three times: the first try plus two
     * re-downloads after failed verification.
     */
    private static final int MAX_RETRIES = 2;

    private UpdateManager() {
    }

    /**
     * getExternalFilesDir returns null when shared storage is unavailable, and callers treat a
     * null result as "no storage" and abort or skip the cached-file path.
     */
    private static File getDownloadDir(Context ctx) {
        try {
            File d = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (d != null) return d;
        } catch (Exception ignored) {}
        return null;
    }

    /** सच में Store से आया है या sideload है */
    public static boolean isPlayStoreInstall(Context ctx) {
        // A null installer name, which is the usual case for a sideloaded APK or a failed lookup,
        // never equals either constant, so it counts as not from the store.
        try {
            String p = getInstallerPackage(ctx);
            return PS_PKG.equals(p) || "com.google.android.feedback".equals(p);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Groups the progress dialog with its bar and label so that both download routes update the
     * same widgets and dismiss the same dialog.
     */
    static class ProgressUi {
        AlertDialog dialog;
        ProgressBar bar;
        TextView text;

        private ProgressUi() {}
    }

    @SuppressWarnings("deprecation")
    private static String getInstallerPackage(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            String pkg = ctx.getPackageName();
            // API 30 added getInstallSourceInfo; older releases fall back to the deprecated
            // getInstallerPackageName, and any exception becomes null.
            if (Build.VERSION.SDK_INT >= 30) {
                return pm.getInstallSourceInfo(pkg).getInstallingPackageName();
            }
            return pm.getInstallerPackageName(pkg);
        } catch (Exception e) {
            return null;
        }
    }

    // ========================================================================
    // 1) Check — साफ़-साफ़ पता चलता है कि check हुआ या नहीं
    // ========================================================================
    public static void checkForUpdate(Activity activity, UpdateListener listener) {
        // Store installs are updated by the store, so the flow ends at once on the caller's thread
        // without any network request.
        if (isPlayStoreInstall(activity)) {
            listener.onUpdateFlowFinished();
            return;
        }
        if (dismissedThisSession) {
            listener.onUpdateFlowFinished();
            return;
        }
        // The network read runs off the UI thread, and every result goes back through
        // runOnUiThread, because dialogs can only be shown there.
        new Thread(() -> {
            // Stays true on every path that does not post a dialog, including a non-200 response,
            // an exception and "no newer version", so the finally block always reports the end of
            // the flow.
            boolean fail = true;
            try {
                URL url = new URL(HttpUtil.url(VERSION_URL));
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                // An 8 s connect timeout and an 8 s read timeout put a bound on how long app
                // startup waits on an unreachable server before the listener fires.
                c.setConnectTimeout(8000);
                c.setReadTimeout(8000);
                c.setRequestProperty("User-Agent", "PSC-App-Updater");
                if (c.getResponseCode() != 200) return;

                StringBuilder sb = new StringBuilder();
                BufferedReader br = new BufferedReader(
                    new InputStreamReader(c.getInputStream(), "UTF-8"));
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
                br.close();

                JSONObject json = new JSONObject(sb.toString());
                // A missing versionCode becomes -1 and a missing apkUrl becomes empty; the
                // condition below rejects both, so a malformed file behaves like "no update".
                int newCode = json.optInt("versionCode", -1);
                String apkUrl = json.optString("apkUrl", "");
                String notes = json.optString("notes", "");

                int installed = getInstalledVersionCode(activity);
                // getInstalledVersionCode returns Integer.MAX_VALUE when the package lookup fails,
                // so in that case no remote code counts as newer. For example, remote 42 against
                // installed 41 passes this check, while 41 against 41 takes the else branch.
                if (newCode > 0 && !apkUrl.isEmpty() && newCode > installed) {
                    // The installer was already opened for this exact version, yet the installed
                    // code is still lower, so the install was left unfinished; the user gets the
                    // incomplete-install dialog instead of the release notes.
                    if (wasInstallerFiredFor(activity, newCode)) {
                        fail = false;
                        activity.runOnUiThread(() -> {
                            if (activity.isFinishing()) {
                                listener.onUpdateFlowFinished();
                                return;
                            }
                            showInstallIncompleteDialog(activity, listener, apkUrl, newCode);
                        });
                        return;
                    }
                    // Set before the dialog so that verifyApk later rejects a downloaded APK whose
                    // versionCode is not above the installed one.
                    sTargetVersionCode = newCode;

                    activity.runOnUiThread(() -> {
                        // The activity may have begun finishing during the network call; showing a
                        // dialog on it then would fail, so the flow just ends.
                        if (activity.isFinishing()) {
                            listener.onUpdateFlowFinished();
                            return;
                        }
                        showWhatsNewDialog(activity, listener, apkUrl, notes);
                    });
                    fail = false;
                } else {
                    // No newer version is available, which includes the case where the pending
                    // update is now installed, so the stored fired-version and the attempt counter
                    // both reset for the next release.
                    clearFiredVersion(activity);
                }
            } catch (Exception ignored) {}
            finally {
                if (fail) {
                    finishOnUi(activity, listener);
                }
            }
        }).start();
    }

    /** फ़्लो पूरा — listener को UI thread पर खबर */
    private static void finishOnUi(Activity activity, UpdateListener listener) {
        // Clears the in-progress flag on the calling thread before posting the listener call, so a
        // new flow can start as soon as the listener runs.
        updateInProgress = false;
        activity.runOnUiThread(listener::onUpdateFlowFinished);
    }

    // ========================================================================
    // 2) "What's New" dialog
    // ========================================================================
    private static void showWhatsNewDialog(Activity activity, UpdateListener listener,
                                            String apkUrl, String notes) {
        try {
            // Blank or whitespace-only notes are replaced by the default string resource;
            // non-empty notes are trimmed.
            String body = (notes == null || notes.trim().isEmpty())
                ? activity.getString(R.string.whatsnew_default)
                : notes.trim();

            android.widget.LinearLayout wrap = new android.widget.LinearLayout(activity);
            wrap.setOrientation(android.widget.LinearLayout.VERTICAL);
            // Horizontal padding of 20 dp; at density 2.0 this is 40 px.
            int pad = dp(activity, 20);
            wrap.setPadding(pad, dp(activity, 4), pad, dp(activity, 4));

            TextView sub = new TextView(activity);
            sub.setText(activity.getString(R.string.whatsnew_subtitle));
            sub.setTextSize(14);
            sub.setTypeface(null, android.graphics.Typeface.BOLD);
            // The color lookup is wrapped so that a theme or resource failure falls back to a
            // fixed color instead of aborting the dialog.
            try {
                sub.setTextColor(ThemeHelper.isDarkMode(activity) ? 0xFF7BA2FF
                    : activity.getResources().getColor(R.color.psc_blue));
            } catch (Exception e) {
                sub.setTextColor(0xFF1A56DB);
            }
            sub.setPadding(0, 0, 0, dp(activity, 8));
            wrap.addView(sub);

            android.widget.ScrollView scroll = new android.widget.ScrollView(activity);
            TextView bodyView = new TextView(activity);
            bodyView.setText(body);
            bodyView.setTextSize(15);
            bodyView.setLineSpacing(dp(activity, 4), 1.0f);
            try {
                bodyView.setTextColor(ThemeHelper.isDarkMode(activity)
                    ? 0xFFE8E8EC : activity.getResources().getColor(R.color.psc_text));
            } catch (Exception e) {
                bodyView.setTextColor(0xFF14224A);
            }
            scroll.addView(bodyView);
            // The notes area is fixed at 40 % of the screen height and scrolls inside that space;
            // on a 2400 px tall display it is 960 px.
            int scrollH = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.40);
            scroll.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT, scrollH));
            wrap.addView(scroll);

            AlertDialog dlg = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.whatsnew_title))
                .setView(wrap)
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.whatsnew_update_btn), (d, w) -> {
                    d.dismiss();
                    beginUpdate(activity, listener, apkUrl);
                })
                .setNegativeButton(activity.getString(R.string.whatsnew_later_btn), (d, w) -> {
                    d.dismiss();
                    // Sets the session flag before notifying, so a checkForUpdate triggered from
                    // the listener returns at once.
                    dismissedThisSession = true;
                    listener.onUpdateFlowFinished();
                })
                .create();
            dlg.show();
            safeSparkle(dlg);
        } catch (Exception e) {
            // If building the dialog throws, the update still proceeds straight to the permission
            // and download steps, without the notes.
            beginUpdate(activity, listener, apkUrl);
        }
    }

    // ========================================================================
    // 3) Permission mandatory है — दबाते ही permission, फिर download
    // ========================================================================
    public static void beginUpdate(Activity activity, UpdateListener listener, String apkUrl) {
        // A flow that is already downloading or installing wins, and this call is dropped without
        // notifying the listener.
        if (updateInProgress) return;
        sRetries = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O, installing APKs needs the per-app "install unknown apps" grant,
            // which can only be given on a settings screen, so the URL is saved for consumePending
            // to pick up when the user returns.
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                savePendingUrl(activity, apkUrl);
                showPermissionDialog(activity, listener);
                return;
            }
        }
        downloadUpdate(activity, listener, apkUrl);
    }

    // ---- Pending URL (process मर जाए तब भी बचाओ) ----
    private static void savePendingUrl(Context ctx, String url) {
        // Kept both in memory and in preferences, so the URL is available even if the system kills
        // the process while the user is on the settings screen.
        sPendingUrlMem = url;
        try {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
               .edit().putString(KEY_PENDING_URL, url).apply();
        } catch (Exception ignored) {}
    }

    private static String takePendingUrl(Context ctx) {
        // Reads and clears in one step, so a given pending URL starts at most one download; the
        // memory copy wins, the stored copy is the fallback, and the stored key is always removed.
        String url = sPendingUrlMem;
        sPendingUrlMem = null;
        try {
            SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (url == null) url = p.getString(KEY_PENDING_URL, null);
            p.edit().remove(KEY_PENDING_URL).apply();
        } catch (Exception ignored) {}
        return url;
    }

    // ---- Installer इस version के लिए खुल चुका था या नहीं ----
    private static boolean wasInstallerFiredFor(Context ctx, int newCode) {
        try {
            // The default of -1 never matches a valid versionCode, since checkForUpdate only
            // reaches here with a positive code.
            return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                      .getInt(KEY_FIRED_VERSION, -1) == newCode;
        } catch (Exception e) {
            return false;
        }
    }

    private static void markInstallerFired(Context ctx, int newCode) {
        try {
            // Written just before the installer is launched, so the next check can tell "installer
            // opened but update not applied" from a fresh update.
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
               .edit().putInt(KEY_FIRED_VERSION, newCode).apply();
        } catch (Exception ignored) {}
    }

    private static void clearFiredVersion(Context ctx) {
        try {
            // Clears the attempt counter together with the fired version, so the browser fallback
            // countdown starts again for each new release.
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
               .edit().remove(KEY_FIRED_VERSION)
               .remove(KEY_INSTALL_ATTEMPTS).apply();
        } catch (Exception ignored) {}
    }

    /** एक और install attempt हो चुका है — यही third path की उलटी गिनती है */
    private static int bumpInstallAttempts(Context ctx) {
        try {
            SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Read, increment and store: the first call returns 1, the second 2 and the third 3,
            // which reaches THIRD_PATH_AFTER_ATTEMPTS. If preferences fail, it returns 1 and never
            // triggers the fallback.
            int n = p.getInt(KEY_INSTALL_ATTEMPTS, 0) + 1;
            p.edit().putInt(KEY_INSTALL_ATTEMPTS, n).apply();
            return n;
        } catch (Exception e) {
            return 1;
        }
    }

    /** बार-बार install पूरा नहीं हुआ — अब दूसरा तरीका: बाहरी browser से डाउनलोड */
    private static void showBrowserFallbackDialog(Activity activity, UpdateListener listener,
                                                   String apkUrl) {
        // Posted to the UI thread so that it can be called from any thread; a finishing activity
        // just ends the flow.
        activity.runOnUiThread(() -> {
            if (activity.isFinishing()) { finishOnUi(activity, listener); return; }
            new AlertDialog.Builder(activity)
                .setTitle("🌐 दूसरा तरीका आज़माएँ")
                .setMessage(
                    "App के अंदर अपडेट 3 बार कोशिश के बाद भी पूरा नहीं हो पाया।" +
                    "\n\nनीचे बटन दबाकर browser से डाउनलोड करके install करें — ये तरीका हमेशा काम करता है।")
                .setPositiveButton("⬇ Browser से डाउनलोड करें", (d, w) -> {
                    try {
                        // Hands the raw APK URL to whatever app handles ACTION_VIEW for it, and
                        // both buttons end the in-app flow. The attempt counter is not reset here,
                        // so later installs of the same version keep landing on this dialog.
                        android.content.Intent i = new android.content.Intent(
                            android.content.Intent.ACTION_VIEW, android.net.Uri.parse(apkUrl));
                        i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(i);
                    } catch (Exception e) {
                        Toast.makeText(activity, "Browser nahi khul paya", Toast.LENGTH_LONG).show();
                    }
                    finishOnUi(activity, listener);
                })
                .setNegativeButton("बाद में", (d, w) -> finishOnUi(activity, listener))
                .setCancelable(false)
                .show();
        });
    }

    // ========================================================================
    // 4) "अधूरा अपडेट" dialog — installer खुला था पर version नहीं बदला
    // ========================================================================
    private static void showInstallIncompleteDialog(Activity activity, UpdateListener listener,
                                                     String apkUrl, int newCode) {
        // Checks whether a usable APK from an earlier download is still on disk, so that the user
        // can install it without downloading again.
        File dir = getDownloadDir(activity);
        File apk = dir == null ? null : new File(dir, UPDATE_APK_NAME);
        // In a fresh process sTargetVersionCode is still -1 at this point, so verifyApk checks
        // size, header, package and signer but skips the version comparison.
        boolean apkReady = apk != null && apk.isFile() && verifyApk(activity, apk);

        String msg =
            "अपडेट डाउनलोड हो गया था, लेकिन इंस्टॉल पूरा नहीं हुआ — isliye ye sandesh dobara aaya।\n\n"
            + (apkReady
                ? "अच्छी खबर: file pehle se download hai, dobara download nahi hoga। Neeche dabakar seedha install karein।"
                : "Neeche dabakar dobara download karein।")
            + "\n\nAgar system 'App not installed' bataye to purana app hatakar naya install karein — data surakshit rahega।";

        AlertDialog.Builder b = new AlertDialog.Builder(activity)
            .setTitle("⏳ अपडेट अधूरा रह गया")
            .setMessage(msg)
            .setCancelable(false);

        // safeSparkle receives the dialog returned by show(), so the dialog is already visible
        // when it runs.
        safeSparkle(b.setPositiveButton(apkReady
            ? "📲 अभी इंस्टॉल करें" : "⬇ दोबारा डाउनलोड करें", (d, w) -> {
            d.dismiss();
            // Restores the target version before either path, so that verification and
            // markInstallerFired see the code from the version file.
            sTargetVersionCode = newCode;
            if (apkReady) {
                installUpdateApk(activity, listener, apkUrl);
            } else {
                // Cleared before downloadUpdate, which sets the flag again, so a value left over
                // from an earlier flow in this process cannot mislead other callers.
                updateInProgress = false;
                downloadUpdate(activity, listener, apkUrl);
            }
        })
            .setNegativeButton("बाद में", (d, w) -> {
                d.dismiss();
                dismissedThisSession = true;
                listener.onUpdateFlowFinished();
            }).show());
    }

    // ========================================================================
    // 5) Permission dialog — "अनजान स्रोत" की settings खोलता है
    // ========================================================================
    private static void showPermissionDialog(Activity activity, UpdateListener listener) {
        AlertDialog dlg = new AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.perm_title))
            .setMessage(activity.getString(R.string.perm_msg))
            .setCancelable(false)
            .setPositiveButton(activity.getString(R.string.perm_open_settings), (d, w) -> {
                d.dismiss();
                // Opens the unknown-sources screen for this package only; the pending URL stays
                // saved, and consumePending resumes from it when the user comes back.
                try {
                    Intent it = new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(it);
                } catch (Exception e) {
                    // The settings screen could not open, so the pending URL is dropped; otherwise
                    // a later consumePending would restart a flow the user already saw fail.
                    takePendingUrl(activity);
                    updateInProgress = false;
                    Toast.makeText(activity,
                        "सेटिंग नहीं खुल पाई: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    listener.onUpdateFlowFinished();
                }
            })
            .setNegativeButton(activity.getString(R.string.cancel), (d, w) -> {
                d.dismiss();
                // Cancel also drops the pending URL and suppresses checks for the rest of the
                // session.
                takePendingUrl(activity);
                dismissedThisSession = true;
                listener.onUpdateFlowFinished();
            }).show();
        safeSparkle(dlg);
    }

    // ========================================================================
    // 6) Permission मिलने के बाद वापस लौटे तो — jab user permission देकर वापस आए
    // ========================================================================
    public static boolean consumePending(Activity activity, UpdateListener listener) {
        // Returns false only when no URL was pending, meaning no update flow was waiting on the
        // permission screen. Because the URL is taken here, a second call returns false.
        String url = takePendingUrl(activity);
        if (url == null) return false;
        // A download is already running, so the taken URL is discarded and the call still reports
        // that it handled the pending state.
        if (updateInProgress) return true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user came back without granting the permission, so the flow ends for this
            // session rather than opening settings again.
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                dismissedThisSession = true;
                Toast.makeText(activity,
                    "अनुमति नहीं मिली — अपडेट बाद में होगा", Toast.LENGTH_SHORT).show();
                listener.onUpdateFlowFinished();
                return true;
            }
        }
        downloadUpdate(activity, listener, url);
        return true;
    }

    // ---- एक जैसी progress bar dialog ----
    private static ProgressUi showProgressDialog(Activity activity, UpdateListener listener, CancelHandler cancelH) {
        android.widget.LinearLayout layout = new android.widget.LinearLayout(activity);
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        int pad = dp(activity, 24);
        layout.setPadding(pad, dp(activity, 8), pad, dp(activity, 8));

        ProgressBar bar = new ProgressBar(activity, null,
            android.R.attr.progressBarStyleHorizontal);
        // Progress is shown as a whole-number percentage from 0 to 100; when the total size is
        // unknown the bar stays at 0 and only the label changes.
        bar.setMax(100);
        TextView text = new TextView(activity);
        text.setPadding(0, dp(activity, 12), 0, 0);
        layout.addView(bar,
            new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(text);

        ProgressUi ui = new ProgressUi();
        ui.bar = bar;
        ui.text = text;
        ui.dialog = new AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.update_downloading))
            .setView(layout)
            .setCancelable(false)
            .setNegativeButton(activity.getString(R.string.cancel), (d, w) -> {
                // The route-specific cancel runs first; the shared state and the listener are then
                // handled the same way for both download routes.
                cancelH.onCancel();
                dismissedThisSession = true;
                updateInProgress = false;
                listener.onUpdateFlowFinished();
            })
            .create();
        ui.dialog.show();
        safeSparkle(ui.dialog);
        return ui;
    }

    /**
     * Lets each download route plug its own cancel action into the shared progress dialog:
     * removing the DownloadManager entry, or raising directCancelled.
     */
    private interface CancelHandler { void onCancel(); }

    private static void dismissQuietly(AlertDialog d) {
        // Dismissing can throw if the window is already gone, for example after the activity was
        // destroyed; that case is ignored.
        try { if (d != null) d.dismiss(); } catch (Exception ignored) {}
    }

    // ========================================================================
    // 7) DownloadManager से assured download (फिर view से install)
    // ========================================================================
    private static void downloadUpdate(Activity activity, UpdateListener listener, String apkUrl) {
        // Set on entry, because this method is also reached from showInstallIncompleteDialog and
        // from the verify-retry path, not only from beginUpdate.
        updateInProgress = true;
        DownloadManager dm = (DownloadManager)
            activity.getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) {
            Toast.makeText(activity, "तेज़ डाउनलोड शुरू हो रहा है…",
                Toast.LENGTH_SHORT).show();
            directDownload(activity, listener, apkUrl);
            return;
        }
        long downloadId;
        try {
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(HttpUtil.url(apkUrl)));
            req.setTitle("LEARNING HUB Update");
            req.setDescription(activity.getString(R.string.update_downloading));
            req.setMimeType("application/vnd.android.package-archive");
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            // The app-specific Downloads directory, the same one getDownloadDir returns, so
            // installUpdateApk finds the file under UPDATE_APK_NAME.
            req.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS,
                UPDATE_APK_NAME);
            // enqueue throws for URLs DownloadManager cannot handle, for example a non-HTTP
            // scheme; the catch then switches to the direct HTTP route.
            downloadId = dm.enqueue(req);
        } catch (Exception e) {
            Toast.makeText(activity,
                "दूसरे तरीके से डाउनलोड हो रहा है…",
                Toast.LENGTH_SHORT).show();
            directDownload(activity, listener, apkUrl);
            return;
        }

        final long id = downloadId;
        final Handler h = new Handler(Looper.getMainLooper());
        ProgressUi ui = showProgressDialog(activity, listener,
            () -> { h.removeCallbacksAndMessages(null); try { dm.remove(id); } catch (Exception ignored) {} });

        // Polling runs on the main looper, so the progress widgets and dialogs can be touched
        // directly. The first post runs right away, then each round reschedules itself every 500
        // ms until a terminal state is reached.
        h.post(new Runnable() {
            @Override public void run() {
                // When the activity finishes, only the polling stops; the enqueued request itself
                // is not removed here.
                if (activity.isFinishing()) {
                    dismissQuietly(ui.dialog);
                    updateInProgress = false;
                    listener.onUpdateFlowFinished();
                    return;
                }
                Cursor cur = null;
                try {
                    cur = dm.query(new DownloadManager.Query().setFilterById(id));
                    if (cur != null && cur.moveToFirst()) {
                        int status = cur.getInt(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                        long soFar = cur.getLong(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        long total = cur.getLong(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                        // Only the successful and failed states end the loop; pending, running and
                        // paused states fall through to the progress update.
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            dismissQuietly(ui.dialog);
                            installUpdateApk(activity, listener, apkUrl);
                            return;
                        }
                        if (status == DownloadManager.STATUS_FAILED) {
                            dismissQuietly(ui.dialog);
                            Toast.makeText(activity,
                                "दूसरे तरीके से डाउनलोड हो रहा है…", Toast.LENGTH_SHORT).show();
                            directDownload(activity, listener, apkUrl);
                            return;
                        }
                        if (total > 0) {
                            // The multiplication is done in long before dividing; for example
                            // 5,242,880 of 20,971,520 bytes gives 25.
                            int pct = (int) (soFar * 100 / total);
                            ui.bar.setProgress(pct);
                            ui.text.setText(pct + "% • " + fmtSize(soFar) + " / " + fmtSize(total));
                        } else {
                            ui.text.setText(fmtSize(soFar) + " " + activity.getString(R.string.update_downloaded));
                        }
                        h.postDelayed(this, 500);
                    } else {
                        dismissQuietly(ui.dialog);
                        Toast.makeText(activity,
                            "दूसरे तरीके से डाउनलोड हो रहा है…", Toast.LENGTH_SHORT).show();
                        directDownload(activity, listener, apkUrl);
                    }
                } catch (Exception e) {
                    dismissQuietly(ui.dialog);
                    Toast.makeText(activity,
                        "दूसरे तरीके से डाउनलोड हो रहा है…", Toast.LENGTH_SHORT).show();
                    directDownload(activity, listener, apkUrl);
                } finally {
                    // The cursor is closed on every round, including the rounds that reschedule,
                    // so polling does not leak cursors.
                    if (cur != null) cur.close();
                }
            }
        });
    }

    // ========================================================================
    // 8) Direct File Download — DownloadManager न चले तो सीधे HTTP से
    // ========================================================================
    private static void directDownload(Activity activity, UpdateListener listener, String apkUrl) {
        updateInProgress = true;
        ProgressUi ui = showProgressDialog(activity, listener,
            () -> directCancelled = true);
        // Reset after the dialog is shown on the UI thread, which is before any cancel tap can be
        // handled; this clears a cancel left in the static flag by an earlier run.
        directCancelled = false;

        new Thread(() -> {
            File out = null;
            HttpURLConnection c = null;
            FileOutputStream fos = null;
            try {
                File dir = getDownloadDir(activity);
                // With no storage directory there is nowhere to write the file, so the flow ends
                // with a toast and no connection is opened.
                if (dir == null) {
                    activity.runOnUiThread(() -> {
                        Toast.makeText(activity,
                            "Storage uplabdh nahi hai", Toast.LENGTH_LONG).show();
                        finishOnUi(activity, listener);
                    });
                    return;
                }
                out = new File(dir, UPDATE_APK_NAME);

                URL url = new URL(HttpUtil.url(apkUrl));
                c = (HttpURLConnection) url.openConnection();
                // Longer timeouts than the version check, since an APK body can take much longer
                // than a small JSON file.
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                c.setRequestProperty("User-Agent", "PSC-App-Updater");
                c.connect();
                if (c.getResponseCode() != 200)
                    throw new Exception("HTTP " + c.getResponseCode());
                // Returns -1 when the server sends no Content-Length; the code then shows only a
                // byte count, and the completeness check below is skipped.
                long total = c.getContentLengthLong();

                InputStream in = c.getInputStream();
                fos = new FileOutputStream(out);
                // Reads in 32 KB chunks, and each chunk posts a progress update to the UI thread.
                byte[] buf = new byte[32768];
                long done = 0;
                int n;
                while ((n = in.read(buf)) != -1) {
                    // Checked before each write, so after a cancel tap at most one more read
                    // finishes before the partial file is deleted; the cancel button has already
                    // told the listener.
                    if (directCancelled) {
                        // user ने cancel किया — अधूरी फ़ाइल हटाकर चुपचाप ख़त्म
                        try { fos.close(); } catch (Exception ignored) {}
                        try { in.close(); } catch (Exception ignored) {}
                        try { if (out.exists()) out.delete(); } catch (Exception ignored) {}
                        updateInProgress = false;
                        activity.runOnUiThread(() -> {
                            dismissQuietly(ui.dialog);
                        });
                        return;
                    }
                    fos.write(buf, 0, n);
                    done += n;
                    // Captured as a final copy because the lambda runs later on the UI thread,
                    // while done keeps changing on the worker thread.
                    final long prog = done;
                    activity.runOnUiThread(() -> {
                        if (total > 0) {
                            int pct = (int) (prog * 100 / total);
                            ui.bar.setProgress(pct);
                            ui.text.setText(pct + "% • " + fmtSize(prog) + " / " + fmtSize(total));
                        } else {
                            ui.text.setText(fmtSize(prog) +
                                " " + activity.getString(R.string.update_downloaded));
                        }
                    });
                }
                fos.flush();
                fos.close();
                in.close();

                // ====== Post-download integrity validation ======
                if (out.length() < 1024) {
                    // Rejects tiny bodies, which are less than 1024 bytes. verifyApk later
                    // requires at least 1 MiB, so this step only rejects files too small to be a
                    // package at all.
                    throw new Exception("file too small");
                }
                // A connection that closed early still ends the read loop normally; for example,
                // 19,500,000 bytes read against a total of 20,000,000 throws here and deletes the
                // file.
                if (total > 0 && done != total) {
                    throw new Exception("adhura download ("
                        + done + "/" + total + ")");
                }

                // Installing starts intents and toasts, so it runs on the UI thread once the file
                // is complete.
                activity.runOnUiThread(() -> {
                    dismissQuietly(ui.dialog);
                    installUpdateApk(activity, listener, apkUrl);
                });
            } catch (Exception e) {
                // Any failure deletes what was written, so a later cached-file check never picks
                // up a partial APK.
                try { if (out != null && out.exists()) out.delete(); } catch (Exception ignored) {}
                activity.runOnUiThread(() -> {
                    dismissQuietly(ui.dialog);
                    updateInProgress = false;
                    Toast.makeText(activity,
                        activity.getString(R.string.update_download_failed) + " (" + e.getMessage() + ")",
                        Toast.LENGTH_LONG).show();
                    listener.onUpdateFlowFinished();
                });
            } finally {
                if (fos != null) {
                    try { fos.close(); } catch (Exception ignored) {}
                }
                if (c != null) {
                    try { c.disconnect(); } catch (Exception ignored) {}
                }
            }
        }).start();
    }

    // ========================================================================
    // 9) APK फ़ाइल की जाँच — आकार, ZIP header, package info, signing certificate और version
    // ========================================================================
    private static boolean verifyApk(Context ctx, File apk) {
        try {
            // Rejects anything under 1 MiB (1,048,576 bytes), which is stricter than the 1024-byte
            // checks done after downloading.
            if (apk.length() < 1024 * 1024) return false;

            java.io.FileInputStream fis = new java.io.FileInputStream(apk);
            byte[] head = new byte[4];
            int read = fis.read(head);
            fis.close();
            // The first four bytes must be the ZIP local-file header signature, since an APK is a
            // ZIP archive; an HTML error page saved under the APK name fails here.
            if (read < 4 || head[0] != 0x50 || head[1] != 0x4B
                || head[2] != 0x03 || head[3] != 0x04) return false;

            PackageInfo apkInfo = ctx.getPackageManager().getPackageArchiveInfo(
                apk.getAbsolutePath(), 0);
            if (apkInfo == null) return false;
            // The archive must declare this app's own package name, so a valid APK of some other
            // app is never handed to the installer.
            if (!ctx.getPackageName().equals(apkInfo.packageName)) return false;
            if (!hasSameSigner(ctx, apk)) return false;

            // The version must be strictly above the installed one, but only when a target is
            // known; when sTargetVersionCode is -1 this check is skipped.
            if (sTargetVersionCode > 0) {
                int code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? (int) apkInfo.getLongVersionCode() : apkInfo.versionCode;
                if (code <= getInstalledVersionCode(ctx)) return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** APK उसी certificate से signed है जिससे installed app */
    @SuppressWarnings("deprecation")
    private static boolean hasSameSigner(Context ctx, File apk) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(
                apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(
                ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            // A missing or empty signature list on either side counts as a mismatch rather than a
            // match.
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || installed == null || installed.signatures == null
                || installed.signatures.length == 0) return false;
            // Compared as sets, so the order of certificates does not matter; both sides must hold
            // exactly the same certificates, with none extra.
            java.util.Set<android.content.pm.Signature> a =
                new java.util.HashSet<>(java.util.Arrays.asList(archive.signatures));
            java.util.Set<android.content.pm.Signature> b =
                new java.util.HashSet<>(java.util.Arrays.asList(installed.signatures));
            return a.equals(b);
        } catch (Exception e) {
            return false;
        }
    }

    // ========================================================================
    // 10) Installer में खोलो — या खराब APK हो तो दोबारा download
    // ========================================================================
    private static void installUpdateApk(Activity activity, UpdateListener listener, String apkUrl) {
        try {
            File dir = getDownloadDir(activity);
            if (dir == null) throw new Exception("storage uplabdh nahi");
            File f = new File(dir, UPDATE_APK_NAME);
            // A quick existence and size check first, so a missing file gets a clear message
            // before the more costly archive parsing.
            if (!f.isFile() || f.length() < 1024)
                throw new Exception("APK file missing");

            if (!verifyApk(activity, f)) {
                // ====== पक्का सच नहीं — दोबारा download कर लो ======
                try { f.delete(); } catch (Exception ignored) {}
                // sRetries goes 0, 1, 2 across failed verifications; the third failure throws and
                // ends the flow with the install-failed toast.
                if (sRetries >= MAX_RETRIES) {
                    throw new Exception("APK verify nahi ho paya");
                }
                sRetries++;
                Toast.makeText(activity,
                    "डाउनलोड में गड़बड़ हुई — दोबारा कोशिश हो रही है…", Toast.LENGTH_LONG).show();
                downloadUpdate(activity, listener, apkUrl);
                return;
            }
            sRetries = 0;

            // ====== तीसरी कोशिश के बाद — अब दूसरा तरीका ======
            if (bumpInstallAttempts(activity) >= THIRD_PATH_AFTER_ATTEMPTS) {
                showBrowserFallbackDialog(activity, listener, apkUrl);
                return;
            }

            // Stored only with a known target, so that checkForUpdate can match it against the
            // versionCode from the next version file.
            if (sTargetVersionCode > 0) markInstallerFired(activity, sTargetVersionCode);

            // The installer gets a content URI with a temporary read grant, because it cannot read
            // the app's own external-files path directly.
            Uri uri = ApkFileProvider.uriForFileName(UPDATE_APK_NAME);
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(install);
            // The listener is not called on this path. If the user leaves the installer without
            // updating, the next checkForUpdate finds the fired version and shows the
            // incomplete-install dialog.
            updateInProgress = false;
        } catch (Exception e) {
            updateInProgress = false;
            Toast.makeText(activity,
                activity.getString(R.string.update_install_failed) + " (" + e.getMessage() + ")",
                Toast.LENGTH_LONG).show();
            listener.onUpdateFlowFinished();
        }
    }

    // ========================================================================
    // Helpers
    // ========================================================================
    private static int getInstalledVersionCode(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager()
                .getPackageInfo(ctx.getPackageName(), 0);
            // From API 28 the long version code is read and cast to int, which matches versionCode
            // for values that fit in an int.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? (int) pi.getLongVersionCode() : pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // MAX_VALUE makes every remote versionCode look not newer, so a failed lookup never
            // offers an update.
            return Integer.MAX_VALUE;
        }
    }

    private static String fmtSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        double kb = bytes / 1024.0;
        // Uses 1024-based units with one decimal and Locale.US, so the decimal mark is always a
        // dot; for example 1536 bytes gives "1.5 KB" and 5,242,880 bytes gives "5.0 MB".
        if (kb < 1024) return String.format(Locale.US, "%.1f KB", kb);
        return String.format(Locale.US, "%.1f MB", kb / 1024.0);
    }

    private static int dp(Context ctx, int d) {
        float density = ctx.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel; for example 4 dp at density
        // 2.625 is 10.5, plus 0.5 is 11.0, which gives 11 px.
        return (int) (d * density + 0.5f);
    }

    private static void safeSparkle(AlertDialog d) {
        // Any exception from TapSparkle.install is swallowed, so it can never stop a dialog from
        // working or break the update flow.
        try { TapSparkle.install(d); } catch (Exception ignored) {}
    }
}
