/*
 * Keeps a daily reminder switch and two reminder times (morning and evening) in the
 * SharedPreferences returned by ReminderScheduler.prefs, and shows them on a programmatically
 * built screen. onCreate builds the views, fills them from the stored values through refreshUi,
 * and only then attaches listeners. Flipping the switch or confirming a new time both go through
 * saveAndReschedule. That method stores the switch state, schedules or cancels through
 * ReminderScheduler, redraws the rows and shows a toast.
 */
package com.wellevex.app;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/**
 * "रोज़ पढ़ने की याद दिलाएं" settings.
 *
 * Switch + दो TimePicker rows (सुबह/शाम).  Default on.  Time change होते ही
 * reminder on हो तो {@link ReminderScheduler#schedule} दोबारा कॉल होता है ताकि alarm
 * नया समय पकड़ ले.
 */
public class ReminderSettingsActivity extends Activity {

    /**
     * The switch and both rows are kept in fields because refreshUi and saveAndReschedule rewrite
     * their state and text after every change.
     */
    private Switch   enabledSwitch;
    private TextView morningRow;
    private TextView eveningRow;

    @Override protected void attachBaseContext(android.content.Context base) {
        super.attachBaseContext(LanguageManager.wrap(base));
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // root is declared outside the try because the entrance animation after it needs it; if
        // any step of building the screen throws, the activity finishes and returns before
        // animating.
        LinearLayout root;
        try {
        setTitle(getString(R.string.reminder_settings_title));

        ScrollView sv = new ScrollView(this);
        sv.setBackgroundResource(R.drawable.glass_bg_navy);

        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(20);
        root.setPadding(pad, pad, pad, pad);

        // ── Title ──
        TextView title = new TextView(this);
        title.setText(R.string.reminder_settings_title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setTextColor(0xFFF5F7FF);
        title.setGravity(Gravity.CENTER);
        root.addView(title, wrap());

        // ── Master switch ──
        enabledSwitch = new Switch(this);
        enabledSwitch.setText(R.string.reminder_enable);
        enabledSwitch.setTextColor(0xFFF5F7FF);
        enabledSwitch.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        LinearLayout.LayoutParams swLp = wrap();
        swLp.topMargin = dp(24);
        root.addView(enabledSwitch, swLp);

        // ── Morning / evening rows ──
        morningRow = makeRow(root, R.string.reminder_morning_time);
        eveningRow = makeRow(root, R.string.reminder_evening_time);

        sv.addView(root);
        setContentView(sv);
        // refreshUi runs before any listener is attached, so loading the stored switch state on
        // open does not fire saveAndReschedule, its scheduling call or its toast.
        EdgeToEdgeFix.apply(this);

        // State sync
        refreshUi();

        // Listeners
        enabledSwitch.setOnCheckedChangeListener((bt, on) -> saveAndReschedule());
        // true selects the morning keys in pickTime and false the evening keys.
        morningRow.setOnClickListener(v -> pickTime(true));
        eveningRow.setOnClickListener(v -> pickTime(false));
        } catch (Exception e) { finish(); return; }
        // ── Glass + animation ──
        try { View c = findViewById(android.R.id.content); if (c != null) c.startAnimation(AnimationUtils.loadAnimation(this, R.anim.screen_in)); } catch (Exception e) {}
        try { GlassAnim.staggerEntrance(root); } catch (Exception e) {}
    }

    /**
     * Builds one tappable, padded row under a 12dp top margin and appends it to root; the label
     * set here is replaced by refreshUi with "label : HH:mm".
     */
    private TextView makeRow(LinearLayout root, int labelRes) {
        TextView tv = new TextView(this);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setText(getString(labelRes));
        tv.setTextColor(0xFFF5F7FF);
        tv.setClickable(true);
        tv.setFocusable(true);
        try { tv.setBackgroundResource(R.drawable.glass_card_3d); } catch (Exception e) {}
        tv.setPadding(dp(16), dp(14), dp(16), dp(14));
        GlassAnim.pressScale(tv);
        LinearLayout.LayoutParams lp = wrap();
        lp.topMargin = dp(12);
        root.addView(tv, lp);
        return tv;
    }

    /**
     * Defaults apply when a key is absent: enabled true, morning 8:00, evening 20:00. pickTime
     * uses the same defaults so the dialog opens on the shown time.
     */
    private void refreshUi() {
        SharedPreferences p = ReminderScheduler.prefs(this);
        enabledSwitch.setChecked(p.getBoolean("enabled", true));
        int mh = p.getInt("morningHour", 8);
        int mm = p.getInt("morningMinute", 0);
        int eh = p.getInt("eveningHour", 20);
        int em = p.getInt("eveningMinute", 0);
        // For example, morningHour 7 and morningMinute 5 show the morning label followed by " :
        // 07:05".
        morningRow.setText(getString(R.string.reminder_morning_time) + " : " + fmt(mh, mm));
        eveningRow.setText(getString(R.string.reminder_evening_time) + " : " + fmt(eh, em));
    }

    /**
     * Zero-pads both parts to two digits, e.g. (20, 0) gives "20:00"; the digits follow the
     * default locale.
     */
    private static String fmt(int h, int m) {
        return String.format(Locale.getDefault(), "%02d:%02d", h, m);
    }

    private void pickTime(boolean morning) {
        try {
        SharedPreferences p = ReminderScheduler.prefs(this);
        int h = p.getInt(morning ? "morningHour" : "eveningHour", morning ? 8 : 20);
        int m = p.getInt(morning ? "morningMinute" : "eveningMinute", 0);
        // The final false asks for a 12-hour picker, but hh is still reported as 0–23 and is
        // stored that way.
        TimePickerDialog dlg = new TimePickerDialog(this, (view, hh, mm) -> {
            try {
                SharedPreferences.Editor ed = p.edit();
                if (morning) {
                    ed.putInt("morningHour",   hh)
                      .putInt("morningMinute", mm);
                } else {
                    ed.putInt("eveningHour",   hh)
                      .putInt("eveningMinute", mm);
                }
                // apply updates the in-memory preferences at once, so the reschedule that follows
                // sees the new time if it reads these keys.
                ed.apply();
                // Confirming a time also stores the current switch state; if the switch is off,
                // this cancels rather than schedules, yet still shows the saved toast.
                saveAndReschedule();
            } catch (Exception ignored) {}
        }, h, m, false);
        dlg.show();
        } catch (Exception ignored) {}
    }

    /**
     * Reads the switch rather than a parameter, so time changes and toggles share one path; any
     * exception skips the rest, including the toast.
     */
    private void saveAndReschedule() {
        try {
        ReminderScheduler.prefs(this).edit()
                .putBoolean("enabled", enabledSwitch.isChecked())
                .apply();
        if (enabledSwitch.isChecked()) {
            ReminderScheduler.schedule(this);
        } else {
            ReminderScheduler.cancel(this);
        }
        // refreshUi calls setChecked with the value just saved, and a CompoundButton does not
        // notify its listener when the state is unchanged, so this does not loop.
        refreshUi();
        Toast.makeText(this, R.string.reminder_saved, Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {}
    }

    private LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Truncates rather than rounds: at density 2.75, dp(14) is 38.5 and becomes 38.
     */
    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density);
    }
}
