/*
 * Stores the exam the student is preparing for as one id in SharedPreferences and shows the
 * offered exams as tappable cards. Static helpers read, label and write that id, so other screens
 * can use it without opening this activity. renderGrid rebuilds the whole grid from EXAMS and the
 * stored id each time it runs: on create, on every resume, and after each tap. Because of this,
 * the check mark, highlight and hint always follow the saved value.
 */
package com.wellevex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * "मेरी परीक्षा चुनें" — student picks the exam they're preparing for.
 *
 * Storage: SharedPreferences "psc_exam"
 *   - selected_exam: one of the ids below (empty = not set)
 */
public class ExamSelectActivity extends Activity {

    /**
     * Kept public so other classes can open the same preferences file and key.
     */
    public static final String PREFS_EXAM = "psc_exam";
    public static final String KEY_SELECTED = "selected_exam";

    // Offered choices: {id, emoji, label}. `other` covers anything not listed.
    private static final String[][] EXAMS = {
            {"ssc_cgl",   "📝", "एसएससी CGL"},
            {"ssc_gd",    "🪖", "एसएससी GD"},
            {"upsc",      "🏛️", "यूपीएससी"},
            {"banking",   "🏦", "बैंकिंग"},
            {"railway",   "🚂", "रेलवे"},
            {"neet",      "🩺", "नीट"},
            {"jee",       "⚙️", "जेईई"},
            {"rajasthan", "🏰", "राजस्थान परीक्षाएँ"},
            {"other",     "📋", "अन्य सरकारी परीक्षाएँ"},
    };

    /**
     * Returns "" both when nothing has been chosen and when the preferences cannot be read, so
     * callers treat both the same way.
     */
    public static String getSelectedExam(Context c) {
        try {
            return c.getSharedPreferences(PREFS_EXAM, MODE_PRIVATE)
                    .getString(KEY_SELECTED, "");
        } catch (Exception e) { return ""; }
    }

    /**
     * Maps the stored id to its label by a linear scan of EXAMS; an id that is not in the table,
     * including "", gives "", which renderGrid shows as the not-set hint.
     */
    public static String getSelectedExamLabel(Context c) {
        String id = getSelectedExam(c);
        for (String[] e : EXAMS) if (e[0].equals(id)) return e[2];
        return "";
    }

    /**
     * A null id is stored as "", which clears the choice for getSelectedExam.
     */
    public static void setSelectedExam(Context c, String id) {
        try {
            c.getSharedPreferences(PREFS_EXAM, MODE_PRIVATE).edit()
                    .putString(KEY_SELECTED, id == null ? "" : id).apply();
        } catch (Exception ignored) {}
    }

    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(LanguageManager.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try { ThemeHelper.apply(this); } catch (Exception ignored) {}
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam_select);
        // screen entrance animation
        findViewById(android.R.id.content).startAnimation(
                AnimationUtils.loadAnimation(this, R.anim.screen_in));
        EdgeToEdgeFix.apply(this);
        try { AdManager.attachBanner(this); } catch (Exception ignored) {}
        try { TapSparkle.install(this); } catch (Exception ignored) {}

        ImageButton back = findViewById(R.id.btn_back);
        if (back != null) back.setOnClickListener(v -> finish());
        TextView title = findViewById(R.id.toolbar_title);
        if (title != null) title.setText("🎯 परीक्षा चुनें");

        renderGrid();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so the grid is built twice on launch;
        // removeAllViews in renderGrid keeps that from duplicating cards. It also picks up a
        // choice changed elsewhere while this screen was in the background.
        renderGrid();
    }

    /**
     * With the nine entries, i takes 0, 3 and 6, giving three full rows of three. If the count
     * were not a multiple of three, the last row would hold fewer cards, and the equal weights
     * would stretch them across the row.
     */
    private void renderGrid() {
        LinearLayout grid = findViewById(R.id.exam_grid);
        if (grid == null) return;
        grid.removeAllViews();
        String selected = getSelectedExam(this);
        // rows of 3 cards
        for (int i = 0; i < EXAMS.length; i += 3) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            rp.setMargins(0, 0, 0, dp(10));
            row.setLayoutParams(rp);
            for (int j = i; j < i + 3 && j < EXAMS.length; j++) {
                String[] e = EXAMS[j];
                boolean sel = e[0].equals(selected);
                row.addView(examCard(e[0], e[1], e[2], sel));
            }
            grid.addView(row);
        }
        GlassAnim.staggerEntrance(grid);

        TextView hint = findViewById(R.id.exam_hint);
        if (hint != null) {
            String cur = getSelectedExamLabel(this);
            hint.setText(cur.isEmpty()
                    ? "अपनी परीक्षा चुनें — होम स्क्रीन और सुझाव उसी के हिसाब से दिखेंगे 🎯"
                    : "✓ आपकी चुनी हुई परीक्षा: " + cur);
        }
    }

    private LinearLayout examCard(String id, String emoji, String label, boolean sel) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        try {
            card.setBackgroundResource(sel ? R.drawable.tab_active_glass
                    : R.drawable.glass_card_3d);
        } catch (Exception ignored) {}
        card.setPadding(dp(12), dp(16), dp(12), dp(16));
        // Zero width with weight 1 splits each row evenly among its cards; every card, including
        // the last in a row, gets the end margin.
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        cp.setMarginEnd(dp(10));
        card.setLayoutParams(cp);

        TextView eTv = new TextView(this);
        eTv.setText(emoji + (sel ? " ✓" : ""));
        eTv.setTextSize(30);
        eTv.setGravity(Gravity.CENTER);
        try { eTv.setBackgroundResource(toneFor(id)); } catch (Exception ignored) {}
        eTv.setPadding(dp(10), dp(10), dp(10), dp(10));
        card.addView(eTv);

        TextView lTv = new TextView(this);
        lTv.setText(label);
        lTv.setTextSize(13);
        lTv.setTypeface(lTv.getTypeface(), Typeface.BOLD);
        lTv.setGravity(Gravity.CENTER);
        lTv.setPadding(0, dp(8), 0, 0);
        try {
            lTv.setTextColor(sel ? 0xFFF5F7FF : 0xFFE8E8E8);
        } catch (Exception ignored) {}
        card.addView(lTv);

        // Saves first and then rebuilds, so the tapped card becomes the highlighted one; apply
        // writes to disk in the background but updates the in-memory preferences right away, so
        // renderGrid reads the new id.
        card.setOnClickListener(v -> {
            setSelectedExam(this, id);
            renderGrid();
            try { Toast.makeText(this, "🎯 " + label + " चुनी गई!", Toast.LENGTH_SHORT).show(); }
            catch (Exception ignored) {}
        });
        GlassAnim.pressScale(card);
        return card;
    }

    // icon background tone per exam id
    private static int toneFor(String id) {
        // Both SSC ids match the "ssc" prefix and get the same gold tone; "other" and any unlisted
        // id fall through to pink, and only null gives blue.
        if (id == null) return R.drawable.icon_3d_blue;
        if (id.startsWith("ssc"))  return R.drawable.icon_3d_gold;
        if (id.equals("banking"))  return R.drawable.icon_3d_cyan;
        if (id.equals("railway"))  return R.drawable.icon_3d_coral;
        if (id.equals("upsc"))     return R.drawable.icon_3d_violet;
        if (id.equals("jee"))      return R.drawable.icon_3d_cyan;
        if (id.equals("neet"))     return R.drawable.icon_3d_green;
        if (id.equals("rajasthan")) return R.drawable.icon_3d_coral;
        return R.drawable.icon_3d_pink;
    }

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK when started from a non-Activity context; launch errors are
     * swallowed.
     */
    public static void open(Context ctx) {
        try {
            Intent i = new Intent(ctx, ExamSelectActivity.class);
            if (!(ctx instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (Exception ignored) {}
    }

    private int dp(int v) {
        try { return Math.round(v * getResources().getDisplayMetrics().density); }
        catch (Exception e) { return v; }
    }
}
