/*
 * Lets the user send a problem report made of a title and details, which is written as one
 * document to a crash_reports collection through the Firestore REST API. buildUi creates the form
 * and wires the send button to onSend. onSend checks that both fields are filled, disables the
 * button and calls postReport on a background thread. postReport builds the JSON document and
 * POSTs it, and it reports success for any 2xx response. The result is handed back to the UI
 * thread. On success a toast is shown and the screen closes; on failure the button is enabled
 * again so the user can retry with the text kept.
 */
package com.wellevex.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * "Problem बताएं" screen.
 *
 * यूज़र अपनी दिक्कत भेजता है — title + विस्तार से बताएं. यह
 * `crash_reports` collection में "user-report" type का एक document डाल देता है.
 * यूज़र को बस Toast दिखता है कि रिपोर्ट भेज दी गई.
 */
public class ReportProblemActivity extends Activity {

    /** App version. */
    private static final String APP_VERSION = "2.9.62";

    /** Firestore REST collection URL. */
    private static final String FS_POST_URL =
            "https://firestore.googleapis.com/v1/projects/your-project-id/databases/(default)/documents/crash_reports";

    /**
     * Applied separately to connect and to read, so a stalled request can take about twice this
     * before failing.
     */
    private static final int NET_TIMEOUT_MS = 12000;

    private EditText etTitle;
    private EditText etDetail;
    private Button   btnSend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root;
        try {
            root = buildUi(this);
            setContentView(root);
            EdgeToEdgeFix.apply(this);
        } catch (Exception e) {
            finish();
            return;
        }
        try { View c = findViewById(android.R.id.content); if (c != null) c.startAnimation(AnimationUtils.loadAnimation(this, R.anim.screen_in)); } catch (Exception ignored) {}
        // buildUi returns a ScrollView whose only child is the form LinearLayout, so child 0 is
        // the container whose rows are animated in.
        try { View form = ((ScrollView) root).getChildAt(0); if (form instanceof ViewGroup) { GlassAnim.staggerEntrance((ViewGroup) form); } } catch (Exception ignored) {}
    }

    /** Programmatic UI. */
    private View buildUi(Context ctx) {
        ScrollView scroll = new ScrollView(ctx);
        // Fill-viewport stretches the form to the screen height even when its content is shorter.
        scroll.setFillViewport(true);
        scroll.setBackgroundResource(R.drawable.glass_bg_navy);

        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(20);
        root.setPadding(pad, pad, pad, pad);
        // FrameLayout params are used because ScrollView is a FrameLayout subclass and lays out
        // its child with them.
        FrameLayout.LayoutParams rootLp =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
        root.setLayoutParams(rootLp);
        scroll.addView(root);

        // Headline
        TextView h = new TextView(ctx);
        h.setText("🐛 Problem bhejo");
        h.setTextSize(22f);
        h.setTypeface(Typeface.DEFAULT_BOLD);
        h.setTextColor(0xFFF5F7FF);
        h.setGravity(Gravity.CENTER);
        root.addView(h, lpFull());

        TextView sub = new TextView(ctx);
        sub.setText("App me jo dikkat aa rahi hai, humein batao — hum ise theek karenge.");
        sub.setTextSize(14f);
        sub.setTextColor(0xFFAAB3D6);
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, dp(8), 0, dp(16));
        root.addView(sub, lpFull());

        // Title
        root.addView(label(ctx, "समस्या का शीर्षक *"), lpFull());
        etTitle = new EditText(ctx);
        etTitle.setHint("jaise: टेस्ट खोलते ही app बंद हो जाता है");
        etTitle.setHintTextColor(0xFFAAB3D6);
        etTitle.setTextColor(0xFFF5F7FF);
        // Single-line plain text keeps the title on one line; Enter does not add a newline.
        etTitle.setInputType(InputType.TYPE_CLASS_TEXT);
        etTitle.setSingleLine(true);
        etTitle.setBackgroundResource(R.drawable.glass_pill_3d);
        etTitle.setPadding(dp(16), dp(14), dp(16), dp(14));
        root.addView(etTitle, lpFull());

        // Spacer
        root.addView(spacer(ctx));

        // Detail
        root.addView(label(ctx, "विस्तार से बताएँ *"), lpFull());
        etDetail = new EditText(ctx);
        etDetail.setHint("kab hua, kaunsi screen par, kya message dikha…");
        etDetail.setHintTextColor(0xFFAAB3D6);
        etDetail.setTextColor(0xFFF5F7FF);
        // The multi-line flag lets Enter insert newlines, and the text is top-aligned in a box at
        // least six lines tall.
        etDetail.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        etDetail.setMinLines(6);
        etDetail.setGravity(Gravity.TOP);
        etDetail.setBackgroundResource(R.drawable.glass_pill_3d);
        etDetail.setPadding(dp(16), dp(14), dp(16), dp(14));
        root.addView(etDetail, lpFull());

        // Send button
        btnSend = new Button(ctx);
        btnSend.setText("📤 भेजें");
        btnSend.setTextSize(16f);
        btnSend.setAllCaps(false);
        try { btnSend.setBackgroundResource(R.drawable.glow_button_selector); } catch (Exception ignored) {}
        try { btnSend.setTextColor(0xFFF5F7FF); } catch (Exception ignored) {}
        GlassAnim.pressScale(btnSend);
        LinearLayout.LayoutParams blp = lpFull();
        blp.topMargin = dp(20);
        root.addView(btnSend, blp);

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSend();
            }
        });

        return scroll;
    }

    /**
     * Both values are trimmed, so whitespace-only input counts as empty. If the title is empty, it
     * gets focus; otherwise the detail field does. For example, title "abc" with detail "  " shows
     * the toast and focuses the detail.
     */
    private void onSend() {
        final String title = textOf(etTitle).trim();
        final String detail = textOf(etDetail).trim();
        if (title.isEmpty() || detail.isEmpty()) {
            Toast.makeText(this,
                    "⚠️ कृपया शीर्षक और विवरण दोनों लिखें",
                    Toast.LENGTH_SHORT).show();
            if (title.isEmpty() && etTitle != null) { etTitle.requestFocus(); return; }
            if (etDetail != null) { etDetail.requestFocus(); }
            return;
        }
        // Disabling the button before the thread starts keeps repeated taps from posting duplicate
        // reports while one request is in flight.
        if (btnSend != null) btnSend.setEnabled(false);
        Thread bg = new Thread(new Runnable() {
            public void run() {
                boolean ok;
                try { ok = postReport(title, detail); } catch (Exception ignored) { return; }
                final boolean finalOk = ok;
                // Views may only be touched on the UI thread, so the button and the toasts are
                // handled in a posted Runnable.
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            if (btnSend != null) btnSend.setEnabled(true);
                            if (finalOk) {
                                Toast.makeText(ReportProblemActivity.this,
                                        "✅ Report bhej di gayi, dhanyavaad 🙏",
                                        Toast.LENGTH_LONG).show();
                                // Only success closes the screen; on failure the typed text stays
                                // for another attempt.
                                finish();
                            } else {
                                Toast.makeText(ReportProblemActivity.this,
                                        "❌ bhejne me dikkat, phir try karein",
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception ignored) {}
                    }
                });
            }
        }, "psc-user-report");
        bg.start();
    }

    /** Firestore REST API के माध्यम से POST. */
    private boolean postReport(String title, String detail) {
        // Returns true only for an HTTP status from 200 to 299; any exception while building,
        // sending or reading the status yields false.
        HttpURLConnection conn = null;
        try {
            // The Firestore REST format wraps each field value in a typed object, so every entry
            // here becomes {"stringValue": ...}.
            JSONObject fields = new JSONObject();
            fields.put("type",       new JSONObject().put("stringValue", "user-report"));
            // Title and detail are stored as one message, separated by a newline.
            fields.put("message",    new JSONObject().put("stringValue", title + "\n" + detail));
            fields.put("timestamp",  new JSONObject().put("stringValue", isoUtcNow()));
            fields.put("appVersion", new JSONObject().put("stringValue", APP_VERSION));
            String device = Build.MODEL == null ? "" : Build.MODEL;
            fields.put("deviceModel", new JSONObject().put("stringValue", device));

            JSONObject doc = new JSONObject();
            doc.put("fields", fields);

            // The body is encoded as UTF-8 to match the charset declared in the Content-Type
            // header, so Hindi text is sent intact.
            byte[] body = doc.toString().getBytes("UTF-8");
            URL url = new URL(HttpUtil.url(FS_POST_URL));
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(NET_TIMEOUT_MS);
            conn.setReadTimeout(NET_TIMEOUT_MS);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            os.write(body);
            os.flush();
            os.close();

            // getResponseCode sends the request if needed and blocks until the status line arrives
            // or the read timeout expires.
            int code = conn.getResponseCode();
            // The error stream is non-null only when the server answered with an error body; it is
            // read to the end and closed before disconnecting.
            if (conn.getErrorStream() != null) drain(conn.getErrorStream());
            return code >= 200 && code < 300;
        } catch (Exception e) {
            return false;
        } finally {
            // disconnect runs on every path, including failures after the connection was opened.
            if (conn != null) try { conn.disconnect(); } catch (Exception ignored) {}
        }
    }

    /**
     * Reads the stream in 1 KB chunks until read returns -1, then closes it; read errors are
     * ignored.
     */
    private void drain(InputStream is) {
        try {
            byte[] buf = new byte[1024];
            while (is.read(buf) >= 0) { /* drain */ }
            is.close();
        } catch (Exception ignored) {}
    }

    /**
     * Gives the current time as UTC in the form yyyy-MM-ddTHH:mm:ss with a literal Z. Locale.US
     * keeps the digits ASCII; on failure it returns an empty string.
     */
    private String isoUtcNow() {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.format(new Date());
        } catch (Exception e) { return ""; }
    }

    /**
     * A null field or null text gives an empty string, which onSend then treats as missing input.
     */
    private String textOf(EditText e) {
        try {
            if (e == null || e.getText() == null) return "";
            return e.getText().toString();
        } catch (Exception ex) { return ""; }
    }

    /**
     * Rounds to the nearest pixel, e.g. 14 at density 2.75 gives 38.5 + 0.5 = 39. If resources are
     * unavailable, it returns the raw value.
     */
    private int dp(int v) {
        try {
            return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
        } catch (Exception e) { return v; }
    }

    private TextView label(Context ctx, String text) {
        TextView l = new TextView(ctx);
        l.setText(text);
        l.setTypeface(Typeface.DEFAULT_BOLD);
        l.setTextColor(0xFFF5B83D);
        l.setPadding(0, 0, 0, dp(4));
        return l;
    }

    private View spacer(Context ctx) {
        View v = new View(ctx);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(12));
        v.setLayoutParams(lp);
        return v;
    }

    /**
     * Full width and content height, used for every form row.
     */
    private LinearLayout.LayoutParams lpFull() {
        return new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }
}
