package com.wellevex.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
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
 * CustomerServiceActivity — in-app "Customer Service" / Feedback screen.
 *
 * Reads NO data from the cloud.  A tiny message (name, contact, message,
 * timestamp) is POSTed to the Firestore "support_messages" collection.
 *
 * The network call runs off the UI thread with short timeouts; on any
 * failure the user sees a Toast and stays on the screen.
 */
public class CustomerServiceActivity extends Activity {

    /**
     * A POST to the collection path lets Firestore assign the document ID.
     */
    private static final String FS_POST_URL =
            "https://firestore.googleapis.com/v1/projects/YOUR_PROJECT_ID"
          + "/databases/(default)/documents/support_messages";
    /**
     * The timeout applies to connect and to read separately, so a stalled send can take about 24 s
     * before it fails.
     */
    private static final int NET_TIMEOUT_MS = 12000;

    private EditText etName, etContact, etMessage;
    private Button   btnSend;
    private TextView tvStatus;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        try {
            setContentView(R.layout.activity_customer_service);
            // If the layout or the inset setup throws, the screen closes at once.
            EdgeToEdgeFix.apply(this);
        } catch (Exception e) { finish(); return; }

        ImageButton back = findViewById(R.id.btn_back);
        if (back != null) back.setOnClickListener(v -> finish());

        etName    = findViewById(R.id.cs_name);
        etContact = findViewById(R.id.cs_contact);
        etMessage = findViewById(R.id.cs_message);
        btnSend   = findViewById(R.id.cs_send);
        tvStatus  = findViewById(R.id.cs_status);

        if (btnSend != null) {
            btnSend.setOnClickListener(v -> onSend());
            GlassAnim.pressScale(btnSend);
        }
        try {
            View root = findViewById(android.R.id.content);
            if (root != null) root.startAnimation(
                    AnimationUtils.loadAnimation(this, R.anim.screen_in));
        } catch (Exception ignored) {}
    }

    /**
     * The rate limit is checked after the fields are validated, so a refused form uses no quota.
     */
    private void onSend() {
        // The trim makes whitespace-only input count as empty.
        final String name    = textOf(etName).trim();
        final String contact = textOf(etContact).trim();
        final String msg     = textOf(etMessage).trim();

        if (name.isEmpty()) {
            hint("\u26A0\uFE0F \u0915\u0943\u092A\u092F\u093E \u0905\u092A\u0928\u093E \u0928\u093E\u092E \u0932\u093F\u0916\u0947\u0902");
            if (etName != null) etName.requestFocus();
            return;
        }
        if (contact.isEmpty()) {
            hint("\u26A0\uFE0F \u0915\u0943\u092A\u092F\u093E \u092B\u094B\u0928 \u0928\u0902\u092C\u0930 \u092F\u093E \u0908\u092E\u0947\u0932 \u0932\u093F\u0916\u0947\u0902");
            if (etContact != null) etContact.requestFocus();
            return;
        }
        if (msg.isEmpty()) {
            hint("\u26A0\uFE0F \u0915\u0943\u092A\u092F\u093E \u0905\u092A\u0928\u0940 \u0938\u092E\u0938\u094D\u092F\u093E \u0932\u093F\u0916\u0947\u0902");
            if (etMessage != null) etMessage.requestFocus();
            return;
        }
        // This counts UTF-16 chars after trimming: 1999 passes, 2000 is rejected.
        if (msg.length() > 1999) {
            hint("\u26A0\uFE0F \u0938\u0902\u0926\u0947\u0936 \u092C\u0939\u0941\u0924 \u0932\u0902\u092C\u093E \u0939\u0948 (\u0905\u0927\u093F\u0915\u0924\u092E 1999 \u0905\u0915\u094D\u0937\u0930)");
            return;
        }

        // Per-device rate-limit: max 3 messages per hour to prevent spam.
        if (!RateLimiter.tryAcquire(this, "support_send", 3, 60 * 60 * 1000L)) {
            // The key and window must match the tryAcquire call above so the wait shown refers to
            // the same limit.
            hint("\u26A0\uFE0F \u092C\u0939\u0941\u0924 \u091C\u0932\u094D\u0926\u0940-\u091C\u0932\u094D\u0926\u0940 \u092D\u0947\u091C \u0930\u0939\u0947 \u0939\u094B! "
                 + RateLimiter.minutesUntilReset(this, "support_send", 60 * 60 * 1000L)
                 + " \u092E\u093F\u0928\u091F \u092C\u093E\u0926 \u092B\u093F\u0930 \u0915\u094B\u0936\u093F\u0936 \u0915\u0930\u0947\u0902 \uD83D\uDE42");
            return;
        }

        // The button is disabled before the thread starts, so repeated taps cannot send twice.
        setSending(true);
        hint("\u092D\u0947\u091C\u093E \u091C\u093E \u0930\u0939\u093E \u0939\u0948\u2026");

        new Thread(() -> {
            boolean ok = postMessage(name, contact, msg);
            runOnUiThread(() -> {
                setSending(false);
                if (ok) {
                    Toast.makeText(this,
                            "\u2705 \u0938\u0902\u0926\u0947\u0936 \u092D\u0947\u091C \u0926\u093F\u092F\u093E \u0917\u092F\u093E! \u0939\u092E \u091C\u0932\u094D\u0926 \u0938\u0902\u092A\u0930\u094D\u0915 \u0915\u0930\u0947\u0902\u0917\u0947 \uD83D\uDE4F",
                            Toast.LENGTH_LONG).show();
                    clearForm();
                    hint("");
                } else {
                    hint("");
                    Toast.makeText(this,
                            "\u274C \u092D\u0947\u091C\u0928\u0947 \u092E\u0947\u0902 \u0926\u093F\u0915\u094D\u0915\u0924 \u0939\u0941\u0908, \u092B\u093F\u0930 \u0915\u094B\u0936\u093F\u0936 \u0915\u0930\u0947\u0902",
                            Toast.LENGTH_LONG).show();
                }
            });
        }).start();
    }

    /** POST one document to Firestore. Returns true on HTTP 2xx. */
    private boolean postMessage(String name, String contact, String msg) {
        HttpURLConnection con = null;
        try {
            // Firestore REST "fields" format. ALL values stored as stringValue.
            // timestamp is ISO-8601 text in local system time, offset included.
            JSONObject body = new JSONObject();
            JSONObject fields = new JSONObject();
            fields.put("name",      new JSONObject().put("stringValue", name));
            fields.put("contact",   new JSONObject().put("stringValue", contact));
            fields.put("message",   new JSONObject().put("stringValue", msg));
            fields.put("timestamp", new JSONObject().put("stringValue", isoNow()));
            fields.put("status",    new JSONObject().put("stringValue", "new"));
            body.put("fields", fields);

            // Explicit UTF-8 keeps non-ASCII text intact; the same charset is declared in the
            // header.
            byte[] data = body.toString().getBytes("UTF-8");

            URL url = new URL(HttpUtil.url(FS_POST_URL));
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setConnectTimeout(NET_TIMEOUT_MS);
            con.setReadTimeout(NET_TIMEOUT_MS);
            con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            con.setRequestProperty("Accept", "application/json");
            con.setDoOutput(true);
            OutputStream os = con.getOutputStream();
            os.write(data);
            os.close();

            // Any non-2xx code returns false, as do timeouts and I/O errors through the catch
            // below.
            int code = con.getResponseCode();
            // Drain response to allow keep-alive reuse (not required for success).
            try {
                // A non-2xx reply is read from the error stream, which may be null.
                InputStream is = (code >= 200 && code < 300)
                        ? con.getInputStream() : con.getErrorStream();
                if (is != null) {
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096]; int n;
                    while ((n = is.read(buf)) >= 0) bo.write(buf, 0, n);
                    is.close();
                }
            } catch (Exception ignored) {}

            return code >= 200 && code < 300;
        } catch (Exception e) {
            return false;
        } finally {
            if (con != null) con.disconnect();
        }
    }

    /** Current system time as ISO-8601 with local offset (no "Z"). */
    private static String isoNow() {
        try {
            SimpleDateFormat f =
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
            f.setTimeZone(TimeZone.getDefault());
            return f.format(new Date());
        } catch (Exception e) {
            // The fallback text is not ISO-8601, so readers of the field must accept both forms.
            return new Date().toString();
        }
    }

    private String textOf(EditText et) {
        // Missing views or errors yield "", which the callers treat as an empty field.
        try { return et == null || et.getText() == null ? "" : et.getText().toString(); }
        catch (Exception e) { return ""; }
    }

    private void hint(String s) {
        try { if (tvStatus != null) tvStatus.setText(s); } catch (Exception ignored) {}
    }

    private void setSending(boolean sending) {
        try {
            if (btnSend != null) {
                btnSend.setEnabled(!sending);
                btnSend.setText(sending ? "\u092D\u0947\u091C\u093E \u091C\u093E \u0930\u0939\u093E \u0939\u0948\u2026" : "\uD83D\uDCE9 \u092D\u0947\u091C\u0947\u0902");
            }
        } catch (Exception ignored) {}
    }

    private void clearForm() {
        try {
            if (etName != null)    etName.setText("");
            if (etContact != null) etContact.setText("");
            if (etMessage != null) etMessage.setText("");
        } catch (Exception ignored) {}
    }
}
