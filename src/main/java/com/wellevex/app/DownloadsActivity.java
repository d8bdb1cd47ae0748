/*
 * Lists and manages the user's downloads in one screen. A pasted http(s) URL is queued with the
 * system DownloadManager and recorded through DownloadTracker. Each time the screen resumes,
 * refreshList rebuilds the rows on a worker thread. It keeps tracked entries whose file exists or
 * whose download is still known to DownloadManager, then appends untracked PDFs. The UI is updated
 * back on the main thread. Rows open files in the PDF viewer or an external app, and delete them
 * after confirmation, which triggers another refresh.
 */
package com.wellevex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads manager — user can paste an http(s) URL to download a file and open it later.
 * Files are stored in the public Download/WelleVex/ folder, and the tracked downloads
 * list is merged with untracked PDFs found in Download/ and Download/WelleVex/ so
 * they all show in one place.
 */
public class DownloadsActivity extends Activity {

    private LinearLayout listContainer;
    private TextView emptyView;
    private EditText inputUrl;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every resource and string lookup in this activity goes through the context returned by
        // LanguageManager.wrap.
        super.attachBaseContext(LanguageManager.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and before the layout is inflated by setContentView.
        ThemeHelper.apply(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloads);
        EdgeToEdgeFix.apply(this);
        AdManager.attachBanner(this);
        TapSparkle.install(this);

        ((ImageButton) findViewById(R.id.btn_back)).setOnClickListener(v -> finish());
        listContainer = findViewById(R.id.list_container);
        emptyView = findViewById(R.id.empty_view);
        inputUrl = findViewById(R.id.input_url);
        Button btnDownload = findViewById(R.id.btn_download_url);
        btnDownload.setOnClickListener(v -> downloadFromUrl());
        GlassAnim.pressScale(btnDownload);

        // Animated page entrance
        try {
            View root = findViewById(android.R.id.content);
            if (root != null) root.startAnimation(AnimationUtils.loadAnimation(this, R.anim.screen_in));
        } catch (Exception ignored) {}
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding on every resume means downloads that finished, or files removed while the
        // screen was hidden, are reflected when the user comes back.
        refreshList();
    }

    private void downloadFromUrl() {
        String url = inputUrl.getText().toString().trim();
        if (!(url.startsWith("http://") || url.startsWith("https://"))) {
            Toast.makeText(this, R.string.download_invalid_url, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // With no Content-Disposition or MIME type given, the file name is derived from the
            // URL alone.
            String name = URLUtil.guessFileName(url, null, null);
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(HttpUtil.url(url)));
            request.setTitle(name);
            request.setDescription(getString(R.string.app_name));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The same SUBDIR-relative path is handed to the tracker below, so a tracked name
            // resolves to this destination when joined with the Downloads directory.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                    DownloadTracker.SUBDIR + "/" + name);
            long id = dm.enqueue(request);
            DownloadTracker.track(this, id, DownloadTracker.SUBDIR + "/" + name, url);
            inputUrl.setText("");
            Toast.makeText(this, R.string.download_queued, Toast.LENGTH_SHORT).show();
            refreshList();
        } catch (Exception e) {
            Toast.makeText(this, R.string.download_invalid_url, Toast.LENGTH_SHORT).show();
        }
    }

    /** Rebuilds the list on a background thread: drops tracked entries whose file is gone and that
     *  DownloadManager no longer has, then adds untracked PDFs. */
    private void refreshList() {
        new Thread(() -> {
            File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File appRoot = new File(root, DownloadTracker.SUBDIR);

            final List<DownloadTracker.Entry> entries = new ArrayList<>();
            final List<File> files = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (DownloadTracker.Entry e : DownloadTracker.all(this)) {
                File f = new File(root, e.name);
                // An entry whose file does not exist yet survives while DownloadManager still
                // reports its id, so an in-progress download stays listed. Otherwise it is dropped
                // from the tracker here, on the worker thread.
                if (f.isFile() || isQueued(e.id)) {
                    entries.add(e);
                    // entries and files are parallel lists and must stay index-aligned; the UI
                    // loop below pairs them by position.
                    files.add(f);
                    // Keys are lowercased paths relative to Download/, such as
                    // "wellevex/notes.pdf", so a tracked file is not listed a second time when
                    // the scans find it.
                    seen.add(e.name.toLowerCase(Locale.US));
                } else DownloadTracker.remove(this, e.id);
            }

            // Tracked entries come first, then untracked PDFs from Download/, then from
            // Download/WelleVex/.
            scanUntracked(root, entries, files, seen);
            scanUntracked(appRoot, entries, files, seen);

            runOnUiThread(() -> {
                // The worker may finish after the user has left; skipping the update avoids
                // touching views of a finishing activity.
                if (isFinishing()) return;
                listContainer.removeAllViews();
                for (int i = 0; i < entries.size(); i++)
                    listContainer.addView(buildRow(entries.get(i), files.get(i)));
                // The empty view shows only when neither tracked entries nor scanned PDFs were
                // found.
                emptyView.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
                try { GlassAnim.staggerEntrance(listContainer); } catch (Exception ignored) {}
            });
        }).start();
    }

    /** True while DownloadManager still has this download (running, paused or done). */
    private boolean isQueued(long id) {
        try (android.database.Cursor c = ((DownloadManager) getSystemService(DOWNLOAD_SERVICE))
                .query(new DownloadManager.Query().setFilterById(id))) {
            // A missing cursor or an empty result means the id is unknown. The try-with-resources
            // closes the cursor either way.
            return c != null && c.moveToFirst();
        } catch (Exception e) {
            // Query errors count as not queued, so such an entry is removed when its file is also
            // missing.
            return false;
        }
    }

    private void scanUntracked(File folder, List<DownloadTracker.Entry> entries,
            List<File> files, Set<String> seen) {
        if (folder == null || !folder.isDirectory()) return;
        File[] arr = folder.listFiles();
        // listFiles returns null on an I/O or permission error, which is treated like an empty
        // folder.
        if (arr == null) return;
        // Newest modification time comes first within each scanned folder.
        Arrays.sort(arr, (first, second) -> Long.compare(second.lastModified(), first.lastModified()));
        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        for (File f : arr) {
            String lower = f.getName().toLowerCase(Locale.US);
            // Only regular files ending in .pdf (any case) are taken. Subdirectories are skipped,
            // so the Download/ scan does not descend into WelleVex/; that folder is covered by the
            // second call.
            if (!f.isFile() || !lower.endsWith(".pdf")) continue;
            String rel;
            try {
                // Produces a path relative to Download/, e.g. "WelleVex/notes.pdf" for a file
                // in the app folder, the same form the tracker stores, so the seen-set lookup
                // matches.
                rel = root.toURI().relativize(f.toURI()).getPath();
            } catch (Exception e) {
                // If relativizing fails, the bare file name is used as both the displayed path and
                // the dedupe key.
                rel = f.getName();
            }
            String key = rel.toLowerCase(Locale.US);
            if (!seen.contains(key)) {
                seen.add(key);
                // Untracked rows get id -1, an empty URL and the file's modification time as their
                // timestamp.
                entries.add(new DownloadTracker.Entry(-1L, rel, "", f.lastModified()));
                files.add(f);
            }
        }
    }

    private View buildRow(DownloadTracker.Entry entry, File file) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setBackgroundResource(R.drawable.glass_card_3d);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rp.setMargins(0, 0, 0, 16);
        row.setLayoutParams(rp);
        int p = dp(14);
        row.setPadding(p, p, p, p);

        TextView tvName = new TextView(this);
        // Only the last path segment is shown, not the WelleVex/ prefix.
        tvName.setText(new File(entry.name).getName());
        tvName.setTextColor(0xFFF5F7FF);
        tvName.setTextSize(15f);
        tvName.setTypeface(tvName.getTypeface(), android.graphics.Typeface.BOLD);
        row.addView(tvName);

        TextView tvMeta = new TextView(this);
        // For a download that has not produced its file yet, File.length() returns 0, so the row
        // reads "0 B". A timestamp of 0 or less leaves the date empty.
        tvMeta.setText(formatSize(file.length()) + "  •  " + formatDate(entry.ts));
        tvMeta.setTextColor(0xFFAAB3D6);
        tvMeta.setTextSize(12f);
        tvMeta.setPadding(0, dp(4), 0, dp(10));
        row.addView(tvMeta);

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.END);
        row.addView(actions);

        Button btnOpen = new Button(this);
        btnOpen.setText(R.string.download_open);
        btnOpen.setBackgroundResource(R.drawable.glow_button_selector);
        btnOpen.setTextColor(0xFFF5F7FF);
        btnOpen.setAllCaps(false);
        GlassAnim.pressScale(btnOpen);
        // The relative name, not the File, is passed on, so the viewer resolves it against the
        // Downloads directory itself.
        btnOpen.setOnClickListener(v -> openFile(entry.name));
        actions.addView(btnOpen);

        Button btnDel = new Button(this);
        btnDel.setText(R.string.download_delete);
        btnDel.setBackgroundResource(R.drawable.glass_pill_3d);
        btnDel.setTextColor(0xFFF5F7FF);
        btnDel.setAllCaps(false);
        GlassAnim.pressScale(btnDel);
        LinearLayout.LayoutParams deleteLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        deleteLp.setMarginStart(dp(8));
        btnDel.setLayoutParams(deleteLp);
        btnDel.setOnClickListener(v -> confirmDelete(entry));
        actions.addView(btnDel);
        return row;
    }

    /** Opens PDFs in the in-app viewer; any other file type is handed to an external viewer
     *  through DownloadFileProvider. */
    private void openFile(String relativeName) {
        String lower = relativeName.toLowerCase(Locale.US);
        // The type decision rests only on the extension, so "Report.PDF" also goes to the in-app
        // viewer.
        if (lower.endsWith(".pdf")) {
            Intent in = new Intent(this, PdfViewerActivity.class);
            in.putExtra("file_name", relativeName);
            startActivity(in);
            return;
        }
        try {
            Uri uri = DownloadFileProvider.uriForFileName(relativeName);
            Intent view = new Intent(Intent.ACTION_VIEW);
            view.setDataAndType(uri, DownloadFileProvider.mimeFor(relativeName));
            // The read grant lets the receiving app open the content URI without storage
            // permission of its own.
            view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(view);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.download_no_viewer, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // A ContentUri/permission hiccup must never crash Downloads.
            Toast.makeText(this, R.string.download_no_viewer, Toast.LENGTH_LONG).show();
        }
    }

    private void confirmDelete(DownloadTracker.Entry entry) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.download_delete)
                .setMessage(getString(R.string.download_confirm_del) + "\n" + new File(entry.name).getName())
                .setPositiveButton(R.string.download_delete, (d, w) -> {
                    File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    File f = new File(root, entry.name);
                    // The file is deleted only if it exists as a regular file, and the result of
                    // delete() is not checked. The tracker entry is removed regardless.
                    if (f.isFile()) f.delete();
                    DownloadTracker.remove(this, entry.id);
                    Toast.makeText(this, R.string.download_deleted, Toast.LENGTH_SHORT).show();
                    // Refreshing afterwards drops the row, because the file is gone and the
                    // tracker no longer lists the id.
                    refreshList();
                })
                .setNegativeButton(R.string.cancel, (d, w) -> d.dismiss())
                .show();
    }

    private String formatSize(long bytes) {
        // Binary units are used. For example, 1536 bytes becomes "1.5 KB" (1536 / 1024), and
        // 1048576 bytes becomes "1.0 MB".
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    private String formatDate(long ts) {
        if (ts <= 0) return "";
        // Month names follow the device locale, unlike the sizes, which are always formatted with
        // Locale.US.
        return new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(new Date(ts));
    }

    private int dp(int v) {
        // Converts density-independent pixels to pixels. At a density of 2.0, dp(14) returns 28
        // and dp(8) returns 16.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
