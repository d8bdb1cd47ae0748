/*
 * Gates a parent report behind a 4-digit PIN and builds the whole screen in code. onCreate opens
 * the setup dialog when no PIN hash is stored and the entry dialog otherwise. Only a successful
 * set or verify calls buildDashboard, which installs a ScrollView and stores its inner
 * LinearLayout in the shared root field. It then appends the weekly report, the streak/XP card and
 * the PIN-change button, in that order. Daily figures come from QuizHistory entries whose date
 * string matches one of the last seven calendar days. A failure in the gate or the dashboard frame
 * closes the activity, while a failure inside one section only leaves that section out.
 */
package com.wellevex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Parent Dashboard (PIN-locked weekly report).
 * A soft-barrier: parent sets/enters a 4-digit PIN to view the child's
 * academic summary (last 7 days accuracy, quizzes done, current streak,
 * XP). Everything is wrapped defensively so a storage/PIN/read failure
 * closes the screen or skips a section instead of crashing.
 */
public class ParentDashboardActivity extends Activity {

    /**
     * Assigned only in buildDashboard; every section builder appends to it. Called before that,
     * root is null, and the builder's own catch swallows the exception, so the section silently
     * disappears.
     */
    private LinearLayout root;

    @Override
    protected void attachBaseContext(Context base) {
        // The base context goes through LanguageManager.wrap before attachment, so resources this
        // activity loads come from the wrapped context.
        super.attachBaseContext(LanguageManager.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // No content view is set here, so the screen stays empty behind the dialog until
            // buildDashboard runs. isPinSet also returns false on a storage error, which sends an
            // unreadable store to the setup dialog.
            if (!ParentPinManager.isPinSet(this)) {
                showSetupPinDialog();
            } else {
                showPinDialog();
            }
        } catch (Exception e) {
            // The nested try keeps a failing finish() from escaping onCreate.
            try { finish(); } catch (Exception ignored) {}
        }
    }

    // ------------------------------------------------------------------
    // PIN dialogs.
    // ------------------------------------------------------------------

    private void showSetupPinDialog() {
        try {
            // Asks for the PIN twice; both entries must match before anything is stored.
            LinearLayout box = new LinearLayout(this);
            box.setOrientation(LinearLayout.VERTICAL);
            int pad = dp(16);
            box.setPadding(pad, pad / 2, pad, pad / 2);

            final EditText pinInput = pinInput();
            final EditText confirmInput = pinInput();
            TextView l1 = new TextView(this);
            l1.setText("4 अंकों का PIN डालें (दोनों जगह same)");
            l1.setTextColor(0xFFAAB3D6);
            l1.setTextSize(13);
            l1.setPadding(0, 0, 0, dp(8));
            box.addView(l1);
            box.addView(pinInput);

            TextView l2 = new TextView(this);
            l2.setText("दोबारा PIN (confirm)");
            l2.setTextColor(0xFFAAB3D6);
            l2.setTextSize(13);
            l2.setPadding(0, dp(8), 0, dp(4));
            box.addView(l2);
            box.addView(confirmInput);

            // Not cancelable, so back or an outside tap cannot dismiss it; the user must pick set
            // or cancel, and cancel closes the screen.
            new AlertDialog.Builder(this)
                    .setTitle("🔒 Parent PIN सेट करें")
                    .setView(box)
                    .setCancelable(false)
                    .setPositiveButton("सेट करें", (d, w) -> {
                        try {
                            // LengthFilter already caps input at four characters; trim only
                            // removes surrounding spaces.
                            String pin = pinInput.getText().toString().trim();
                            String confirmPin = confirmInput.getText().toString().trim();
                            // The format requires exactly four characters, each Character.isDigit.
                            // For example "12" fails. A brand-new dialog is built each time, so
                            // both fields come back empty.
                            if (!ParentPinManager.isValidPinFormat(pin)) {
                                Toast.makeText(this, "PIN 4 अंकों का होना चाहिए", Toast.LENGTH_SHORT).show();
                                showSetupPinDialog();
                                return;
                            }
                            // A format-valid mismatch such as "1234" vs "1243" also reopens a
                            // fresh setup dialog.
                            if (!pin.equals(confirmPin)) {
                                Toast.makeText(this, "दोनों PIN एक जैसे नहीं — फिर से डालें", Toast.LENGTH_SHORT).show();
                                showSetupPinDialog();
                                return;
                            }
                            // setPin returns false only if the format check fails or the write
                            // throws. In that case the screen closes instead of looping. Because
                            // setPin uses apply(), true means the edit was queued, not that it was
                            // already written to disk.
                            if (ParentPinManager.setPin(this, pin)) {
                                Toast.makeText(this, "PIN सेट हो गया ✓", Toast.LENGTH_SHORT).show();
                                buildDashboard();
                            } else {
                                Toast.makeText(this, "PIN सेट नहीं हुआ — फिर से कोशिश करें", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        } catch (Exception ex) {
                            try { finish(); } catch (Exception ignored) {}
                        }
                    })
                    .setNegativeButton("रद्द", (d, w) -> finish())
                    .show();
        } catch (Exception e) {
            try { finish(); } catch (Exception ignored) {}
        }
    }

    private void showPinDialog() {
        // One wrong entry closes the activity, so a retry means reopening the screen. verifyPin is
        // false for a bad format, for no stored hash, or for a mismatch.
        try {
            final EditText pinInput = pinInput();
            LinearLayout box = new LinearLayout(this);
            box.setOrientation(LinearLayout.VERTICAL);
            int pad = dp(16);
            box.setPadding(pad, pad / 2, pad, pad / 2);
            box.addView(pinInput);

            new AlertDialog.Builder(this)
                    .setTitle("🔒 Parent Dashboard")
                    .setMessage("अपना 4-अंकों का PIN डालें")
                    .setView(box)
                    .setCancelable(false)
                    .setPositiveButton("खोलें", (d, w) -> {
                        try {
                            String pin = pinInput.getText().toString().trim();
                            if (ParentPinManager.verifyPin(this, pin)) {
                                buildDashboard();
                            } else {
                                Toast.makeText(this, "❌ गलत PIN", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        } catch (Exception ex) {
                            try { finish(); } catch (Exception ignored) {}
                        }
                    })
                    .setNegativeButton("रद्द", (d, w) -> finish())
                    .show();
        } catch (Exception e) {
            try { finish(); } catch (Exception ignored) {}
        }
    }

    private EditText pinInput() {
        // A numeric password input type masks the digits, and LengthFilter(4) blocks a fifth
        // character. If the background drawable fails to load, the field keeps its default
        // background.
        EditText e = new EditText(this);
        e.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        e.setHint("••••");
        e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        e.setTextColor(0xFFF5F7FF);
        e.setHintTextColor(0xFFAAB3D6);
        try { e.setBackgroundResource(R.drawable.glass_pill_3d); } catch (Exception ig) {}
        e.setPadding(dp(16), dp(14), dp(16), dp(14));
        return e;
    }

    // ------------------------------------------------------------------
    // Dashboard build (PIN verified).
    // ------------------------------------------------------------------

    private void buildDashboard() {
        try {
            // Each call builds a fresh view tree and reassigns root, replacing whatever content
            // view was there before.
            ScrollView scroll = new ScrollView(this);
            scroll.setBackgroundResource(R.drawable.glass_bg_navy);
            root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            int pad = dp(16);
            root.setPadding(pad, pad, pad, pad);
            scroll.addView(root);
            setContentView(scroll);
            EdgeToEdgeFix.apply(this);
            try {
                // The entrance animation is cosmetic; any failure loading or starting it is
                // ignored.
                View content = findViewById(android.R.id.content);
                if (content != null) {
                    content.startAnimation(AnimationUtils.loadAnimation(this, R.anim.screen_in));
                }
            } catch (Exception ignored) {}

            // Header row: back arrow + title.
            LinearLayout header = new LinearLayout(this);
            header.setOrientation(LinearLayout.HORIZONTAL);
            header.setGravity(Gravity.CENTER_VERTICAL);
            ImageButton back = new ImageButton(this);
            back.setImageResource(android.R.drawable.ic_media_previous);
            back.setBackgroundColor(0x00000000);
            // The back arrow just finishes the activity.
            back.setOnClickListener(v -> finish());
            header.addView(back);
            TextView t = new TextView(this);
            t.setText("👨‍👩‍👦 Parent Dashboard");
            t.setTextColor(0xFFF5F7FF);
            t.setTextSize(20);
            t.setTypeface(t.getTypeface(), android.graphics.Typeface.BOLD);
            t.setPadding(dp(8), 0, 0, 0);
            header.addView(t);
            root.addView(header);
            root.addView(spacer(dp(12)));

            // Call order fixes the vertical order of the cards. Each builder catches its own
            // errors, so one failing section does not stop the rest.
            buildWeeklyReport();
            buildStreakXpCard();
            buildPinChangeButton();
        } catch (Exception e) {
            // Reached only if the frame or header throws; the return skips the stagger animation
            // on a half-built root.
            try { finish(); } catch (Exception ignored) {}
            return;
        }
        // Runs only after every section has been added to root.
        try { GlassAnim.staggerEntrance(root); } catch (Exception ig) {}
    }

    // ------------------------------------------------------------------
    // Last 7 days — accuracy / quizzes from QuizHistory grouped by date.
    // ------------------------------------------------------------------

    private static final class DayStat {
        /**
         * Must equal QuizHistory.Entry.date exactly, because matching is plain string equality.
         */
        String key;          // yyyy-MM-dd
        String dayLabel;     // Hindi weekday, e.g. "सोम"
        int quizzes;
        int score;
        int total;
        /**
         * For example score 7, total 10 gives 70.0. A total of 0 yields 0.0 instead of dividing by
         * zero.
         */
        double accuracy() { return total > 0 ? (score * 100.0) / total : 0.0; }
    }

    private void buildWeeklyReport() {
        try {
            // Ordered oldest first, ending with today.
            List<DayStat> days = last7Days();
            // Aggregate quiz history by date.
            try {
                // Every entry is compared against every day. Entries dated outside the window
                // match nothing and are ignored. If getAll throws, all days stay at zero; if
                // something throws mid-loop, counts gathered so far are kept.
                List<QuizHistory.Entry> all = QuizHistory.getAll(this);
                for (DayStat d : days) {
                    for (QuizHistory.Entry e : all) {
                        if (d.key.equals(e.date)) {
                            d.quizzes++;
                            d.score += e.score;
                            d.total += e.total;
                        }
                    }
                }
            } catch (Exception ignore) { /* show zeros */ }

            // studied counts days with at least one quiz.
            int studied = 0, testsTaken = 0, sumScore = 0, sumTotal = 0;
            for (DayStat d : days) {
                if (d.quizzes > 0) studied++;
                testsTaken += d.quizzes;
                sumScore += d.score;
                sumTotal += d.total;
            }
            // Pooled over all questions rather than averaging daily percentages. Day A 9/10 and
            // day B 1/2 give 10/12 = 83.3%, not 70%.
            double avg = sumTotal > 0 ? (sumScore * 100.0) / sumTotal : 0.0;

            LinearLayout card = card();
            card.addView(heading("📊 पिछले 7 दिन की रिपोर्ट"));
            card.addView(row("📅 पढ़े हुए दिन", studied + " / 7"));
            card.addView(row("📝 कुल क्विज़", String.valueOf(testsTaken)));
            // Math.round turns 83.3 into 83.
            card.addView(row("🎯 औसत सटीकता", Math.round(avg) + "%"));
            root.addView(card);
            root.addView(spacer(dp(12)));

            // ASCII-style bars per day.
            LinearLayout card2 = card();
            card2.addView(heading("📈 दिन-वार पढ़ाई"));
            for (DayStat d : days) {
                card2.addView(barRow(d));
            }
            root.addView(card2);
            root.addView(spacer(dp(12)));
        } catch (Exception e) {
            // section silently skipped
        }
    }

    private List<DayStat> last7Days() {
        List<DayStat> out = new ArrayList<>();
        try {
            // Locale.US keeps the key's digits ASCII whatever the device language, so it can match
            // stored dates.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Calendar cal = Calendar.getInstance();
            // Starting six days back and stepping forward seven times covers six days ago through
            // today. DAY_OF_YEAR arithmetic rolls across month and year boundaries.
            cal.add(Calendar.DAY_OF_YEAR, -6);
            for (int i = 0; i < 7; i++) {
                DayStat d = new DayStat();
                d.key = fmt.format(cal.getTime());
                d.dayLabel = hindiDay(cal.get(Calendar.DAY_OF_WEEK));
                out.add(d);
                cal.add(Calendar.DAY_OF_YEAR, 1);
            }
        } catch (Exception ignore) {}
        return out;
    }

    /**
     * Maps Calendar weekday constants to short Hindi labels; any other value gives an empty label.
     */
    private String hindiDay(int dow) {
        try {
            switch (dow) {
                case Calendar.MONDAY: return "सोम";
                case Calendar.TUESDAY: return "मंगल";
                case Calendar.WEDNESDAY: return "बुध";
                case Calendar.THURSDAY: return "गुरु";
                case Calendar.FRIDAY: return "शुक्र";
                case Calendar.SATURDAY: return "शनि";
                case Calendar.SUNDAY: return "रवि";
            }
        } catch (Exception ignore) {}
        return "";
    }

    private TextView barRow(DayStat d) {
        TextView tv = new TextView(this);
        try {
            // ASCII-style bar: 8 blocks scaled by accuracy percentage.
            long pct = Math.round(d.accuracy());
            // The percentage is divided into eight 12.5% steps. 70% gives 5.6, which rounds to 6
            // filled and 2 light blocks; 50% gives exactly 4; 6% gives 0.48, which rounds to 0.
            int filled = (int) Math.round(pct / 12.5); // 0..8
            // Clamping keeps the block count within 0..8 even if score ever exceeds total.
            if (filled < 0) filled = 0;
            if (filled > 8) filled = 8;
            StringBuilder bar = new StringBuilder();
            for (int i = 0; i < filled; i++) bar.append("█");
            for (int i = filled; i < 8; i++) bar.append("░");
            // A day with no quizzes always shows an all-light bar and a rest label, whatever its
            // accuracy.
            String line = d.quizzes == 0
                    ? (d.dayLabel + " " + "░░░░░░░░" + "  — आराम")
                    : (d.dayLabel + " " + bar + " " + pct + "% (" + d.quizzes + " क्विज़)");
            tv.setText(line);
            // The colour bands use the unrounded accuracy: 80 and above, 50 to under 80, and below
            // 50. No-quiz days get the muted label colour.
            tv.setTextColor(d.quizzes == 0 ? 0xFFAAB3D6
                    : (d.accuracy() >= 80 ? 0xFF34D399
                    : (d.accuracy() >= 50 ? 0xFFF5B83D : 0xFFF4536A)));
            tv.setTextSize(14);
            tv.setPadding(0, dp(4), 0, dp(4));
        } catch (Exception e) {
            // Fallback when building the line fails: just the day label and a dash.
            tv.setText(d != null ? (d.dayLabel + " —") : "—");
        }
        return tv;
    }

    // ------------------------------------------------------------------
    // Streak + XP (read-only).
    // ------------------------------------------------------------------

    private void buildStreakXpCard() {
        try {
            LinearLayout card = card();
            card.addView(heading("🏆 मोटिवेशन"));
            int streak = 0;
            // Isolated so a failing streak read shows 0 rather than dropping the whole card.
            try { streak = StreakManager.getStreak(this); } catch (Exception e) { streak = 0; }
            card.addView(row("🔥 वर्तमान स्ट्रीक", streak + " दिन"));

            long xp = readXp();
            card.addView(row("⭐ कुल XP", String.valueOf(xp)));
            root.addView(card);
            root.addView(spacer(dp(12)));
        } catch (Exception e) {}
    }

    /**
     * Reads the psc_game preferences and tries four key names in order. The first present key
     * whose value is a Number, or a String that parses as a long, wins; for example an Integer 120
     * under "xp" returns 120. A present key holding another type, or an unparseable string, is
     * passed over for the next key. If none qualifies, the result is 0.
     */
    private long readXp() {
        try {
            android.content.SharedPreferences sp = getSharedPreferences("psc_game", MODE_PRIVATE);
            if (sp == null) return 0L;
            // Try the known key variants. Fall back to 0 on any failure.
            String[] keys = new String[]{"xp", "total_xp", "xp_total", "totalXp"};
            for (String k : keys) {
                try {
                    if (sp.contains(k)) {
                        // Reading through getAll accepts any stored numeric type, where getLong
                        // would throw on an Integer. A Float is truncated by longValue, so 12.9
                        // becomes 12.
                        Object v = sp.getAll().get(k);
                        if (v instanceof Number) return ((Number) v).longValue();
                        if (v instanceof String) return Long.parseLong((String) v);
                    }
                } catch (Exception ignore) {}
            }
        } catch (Exception e) {}
        return 0L;
    }

    // ------------------------------------------------------------------
    // PIN change button.
    // ------------------------------------------------------------------

    private void buildPinChangeButton() {
        try {
            // Adds the change-PIN button followed by a centred footer note for parents.
            Button btn = new Button(this);
            btn.setText("🔄 PIN बदलें");
            btn.setTextColor(0xFFF5F7FF);
            btn.setAllCaps(false);
            try { btn.setBackgroundResource(R.drawable.glow_button_selector); } catch (Exception ig) {}
            GlassAnim.pressScale(btn);
            btn.setOnClickListener(v -> showChangePinDialog());
            root.addView(btn);
            root.addView(spacer(dp(24)));

            TextView hint = new TextView(this);
            hint.setText("यह रिपोर्ट सिर्फ PIN धारक (माता-पिता) के लिए है 🙏");
            hint.setTextColor(0xFFAAB3D6);
            hint.setTextSize(12);
            hint.setGravity(Gravity.CENTER);
            root.addView(hint);
        } catch (Exception e) {}
    }

    private void showChangePinDialog() {
        // Unlike setup, this dialog is cancelable and the new PIN is entered only once. On any
        // rejection the dialog still closes after the toast, while the dashboard stays open.
        try {
            LinearLayout box = new LinearLayout(this);
            box.setOrientation(LinearLayout.VERTICAL);
            int pad = dp(16);
            box.setPadding(pad, pad / 2, pad, pad / 2);
            final EditText oldIn = pinInput();
            final EditText newIn = pinInput();
            TextView l1 = new TextView(this);
            l1.setText("पुराना PIN");
            l1.setTextColor(0xFFAAB3D6); l1.setTextSize(13);
            TextView l2 = new TextView(this);
            l2.setText("नया PIN");
            l2.setTextColor(0xFFAAB3D6); l2.setTextSize(13);
            l2.setPadding(0, dp(8), 0, dp(4));
            box.addView(l1); box.addView(oldIn);
            box.addView(l2); box.addView(newIn);

            new AlertDialog.Builder(this)
                    .setTitle("🔄 PIN बदलें")
                    .setView(box)
                    .setPositiveButton("बदलें", (d, w) -> {
                        try {
                            String oldPin = oldIn.getText().toString().trim();
                            String newPin = newIn.getText().toString().trim();
                            // The old PIN is checked before the new PIN's format, so a wrong old
                            // PIN is reported first.
                            if (!ParentPinManager.verifyPin(this, oldPin)) {
                                Toast.makeText(this, "❌ पुराना PIN गलत", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (!ParentPinManager.isValidPinFormat(newPin)) {
                                Toast.makeText(this, "नया PIN 4 अंकों का होना चाहिए", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // setPin overwrites the hash under the same key, so once it returns
                            // true the old PIN no longer verifies.
                            if (ParentPinManager.setPin(this, newPin)) {
                                Toast.makeText(this, "PIN बदल गया ✓", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(this, "PIN बदला नहीं गया — फिर से कोशिश करें", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception ex) {
                            try { Toast.makeText(this, "कुछ गड़बड़ हुई", Toast.LENGTH_SHORT).show(); } catch (Exception ig) {}
                        }
                    })
                    .setNegativeButton("रद्द", null)
                    .show();
        } catch (Exception e) {}
    }

    // ------------------------------------------------------------------
    // Small view helpers (defensive, safe under storage failure).
    // ------------------------------------------------------------------

    private LinearLayout card() {
        // Full-width, content-height vertical container used for each report section.
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        try { c.setBackgroundResource(R.drawable.glass_card_3d); } catch (Exception ig) {}
        int pad = dp(14);
        c.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        c.setLayoutParams(p);
        return c;
    }

    private TextView heading(String text) {
        TextView tv = new TextView(this);
        try {
            tv.setText(text);
            tv.setTextColor(0xFFF5F7FF);
            tv.setTextSize(16);
            tv.setTypeface(tv.getTypeface(), android.graphics.Typeface.BOLD);
            tv.setPadding(0, 0, 0, dp(8));
        } catch (Exception ignore) {}
        return tv;
    }

    private TextView row(String label, String value) {
        TextView tv = new TextView(this);
        try {
            // Rendered as "label : value" on one line.
            tv.setText(label + " : " + value);
            tv.setTextColor(0xFFF5F7FF);
            tv.setTextSize(15);
            tv.setPadding(0, dp(3), 0, dp(3));
        } catch (Exception ignore) {}
        return tv;
    }

    private View spacer(int px) {
        // The height is in raw pixels; callers pass dp() results.
        View v = new View(this);
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, px));
        return v;
    }

    private int dp(int v) {
        // Scales by screen density and rounds; for example 16 at density 2.75 gives 44 px. If
        // resources are unavailable, the value is used unscaled as pixels.
        try { return Math.round(v * getResources().getDisplayMetrics().density); }
        catch (Exception e) { return v; }
    }
}
