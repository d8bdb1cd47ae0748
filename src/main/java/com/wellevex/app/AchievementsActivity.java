/*
 * Builds the achievements screen from the gamification data. onCreate sets up the theme, layout,
 * banner, tap effect, back button and title. It then awards any newly earned badges and shows one
 * toast per badge, so render() sees them as unlocked. render() runs at creation and again on every
 * resume. Each time it clears the ach_stats and ach_grid containers and rebuilds them from
 * GamificationManager's XP, level, coins and badge list. It builds a stats card, then a two-column
 * grid of BADGE_INFO cards made by badgeCard(), with every size converted through dp().
 */
package com.wellevex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Achievements / milestones screen — XP, level, badges grid with locked/unlocked states.
 */
public class AchievementsActivity extends Activity {

    /**
     * Each entry is {title, hint}. The title is also the key checked against GamificationManager's
     * badge list in render(), so it must match the stored badge string exactly. Six entries fill
     * three grid rows.
     */
    private static final String[][] BADGE_INFO = {
            {"7-दिवसीय स्ट्रीक", "लगातार 7 दिन पढ़ें 🔥"},
            {"30-दिवसीय स्ट्रीक", "लगातार 30 दिन पढ़ें 🔥"},
            {"100 क्विज़", "100 क्विज़ पूरी करें 📝"},
            {"पहला मॉक टेस्ट", "पहला मॉक टेस्ट दें 🎯"},
            {"1000 XP", "1000 XP कमाएँ ⚡"},
            {"5000 XP", "5000 XP कमाएँ ⚡"}
    };

    /**
     * Works from any Context. A non-Activity context needs FLAG_ACTIVITY_NEW_TASK for
     * startActivity to accept the intent, and any launch exception is swallowed here.
     */
    public static void open(Context ctx) {
        try {
            Intent i = new Intent(ctx, AchievementsActivity.class);
            if (!(ctx instanceof Activity)) {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            ctx.startActivity(i);
        } catch (Exception ignore) {
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The activity's resources come from the context returned by LanguageManager.wrap, not
        // from newBase directly.
        super.attachBaseContext(LanguageManager.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // Runs before super.onCreate and setContentView, so the layout is inflated with the
            // theme it applies.
            ThemeHelper.apply(this);
        } catch (Exception ignore) {
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_achievements);
        EdgeToEdgeFix.apply(this);

        try {
            // Must follow setContentView. AdManager wraps the existing content child and returns
            // without doing anything when there is none yet.
            AdManager.attachBanner(this);
        } catch (Exception ignore) {
        }

        try {
            TapSparkle.install(this);
        } catch (Exception ignore) {
        }

        ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
        if (btnBack != null) btnBack.setOnClickListener(v -> finish());

        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        if (toolbarTitle != null) toolbarTitle.setText("🏆 मेरी उपलब्धियाँ");

        // Check for any newly earned badges
        try {
            // Runs before render(), so badges awarded here already appear unlocked in the first
            // render.
            List<String> newBadges = GamificationManager.checkAndAwardBadges(this);
            for (String b : newBadges) {
                Toast.makeText(this, "🏆 नया बैज मिला: " + b, Toast.LENGTH_LONG).show();
            }
        } catch (Exception ignore) {}

        try {
            View root = findViewById(android.R.id.content);
            if (root != null) root.startAnimation(AnimationUtils.loadAnimation(this, R.anim.screen_in));
        } catch (Exception ignore) {}

        render();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds on every return to the screen so XP or badges earned elsewhere show up. On
        // first launch this follows the render() in onCreate, and the clearing in render()
        // prevents duplicates.
        render();
    }

    private void render() {
        LinearLayout stats = (LinearLayout) findViewById(R.id.ach_stats);
        LinearLayout grid  = (LinearLayout) findViewById(R.id.ach_grid);
        // If the layout lacks either container, nothing is drawn.
        if (stats == null || grid == null) return;
        // Both containers are emptied first because render() runs repeatedly; otherwise each
        // resume would append another set of cards.
        stats.removeAllViews();
        grid.removeAllViews();

        int xp = GamificationManager.getXP(this);
        int level = GamificationManager.getLevel(this);
        int coins = GamificationManager.getCoins(this);
        // The contains() lookups in the grid loop run against this local list.
        List<String> badges = new ArrayList<>(GamificationManager.getBadges(this));

        // ---------------- Stats glass card ----------------
        LinearLayout statsCard = new LinearLayout(this);
        statsCard.setOrientation(LinearLayout.VERTICAL);
        try { statsCard.setBackgroundResource(R.drawable.glass_card_3d); } catch (Exception ignore) {}
        int pad16 = dp(16);
        statsCard.setPadding(pad16, pad16, pad16, pad16);
        LinearLayout.LayoutParams statsLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        statsLp.setMargins(0, 0, 0, dp(14));
        statsCard.setLayoutParams(statsLp);

        TextView lvlTv = new TextView(this);
        lvlTv.setText("⭐ " + GamificationManager.levelLabel(level));
        lvlTv.setTextSize(20f);
        lvlTv.setTypeface(lvlTv.getTypeface(), Typeface.BOLD);
        try { lvlTv.setTextColor(0xFFF5B83D); } catch (Exception ignore) {}
        lvlTv.setGravity(Gravity.CENTER);
        statsCard.addView(lvlTv);

        TextView xpRow = new TextView(this);
        xpRow.setText("⚡ " + xp + " XP   •   🪙 " + coins + " कॉइन्स");
        xpRow.setTextSize(14f);
        try { xpRow.setTextColor(0xFFF5F7FF); } catch (Exception ignore) {}
        xpRow.setGravity(Gravity.CENTER);
        xpRow.setPadding(0, dp(6), 0, dp(8));
        statsCard.addView(xpRow);

        // Progress bar towards next level
        int levelStart = GamificationManager.levelStartXp(level);
        int nextGoal = GamificationManager.nextLevelXp(level);
        // The progress bar appears only below MAX_LEVEL and when the level band has positive
        // width; otherwise the max-level note is shown. For example, with levelStart 500, nextGoal
        // 1000 and xp 700, the bar has max 500 and progress 200, and the hint reports 300 XP
        // remaining.
        if (level < GamificationManager.MAX_LEVEL && nextGoal > levelStart) {
            ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            pb.setMax(nextGoal - levelStart);
            // Clamped so XP below the level start shows an empty bar rather than a negative value.
            pb.setProgress(Math.max(0, xp - levelStart));
            try {
                pb.setProgressDrawable(getResources().getDrawable(R.drawable.progress_glass, getTheme()));
            } catch (Exception ignore) {}
            LinearLayout.LayoutParams pbLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(10));
            pb.setLayoutParams(pbLp);
            statsCard.addView(pb);
            TextView nextHint = new TextView(this);
            nextHint.setText("अगले लेवल तक " + (nextGoal - xp) + " XP बाकी 🚀");
            nextHint.setTextSize(12f);
            try { nextHint.setTextColor(0xFFAAB3D6); } catch (Exception ignore) {}
            nextHint.setGravity(Gravity.CENTER);
            nextHint.setPadding(0, dp(6), 0, 0);
            statsCard.addView(nextHint);
        } else {
            TextView maxHint = new TextView(this);
            maxHint.setText("👑 MAX LEVEL! आप चैंपियन हैं!");
            maxHint.setTextSize(13f);
            maxHint.setTypeface(maxHint.getTypeface(), Typeface.BOLD);
            try { maxHint.setTextColor(0xFFF5B83D); } catch (Exception ignore) {}
            maxHint.setGravity(Gravity.CENTER);
            maxHint.setPadding(0, dp(6), 0, 0);
            statsCard.addView(maxHint);
        }
        stats.addView(statsCard);

        // ---------------- Badges grid (2 columns) ----------------
        TextView gridTitle = new TextView(this);
        gridTitle.setText("🏅 बैज (" + badges.size() + " / " + BADGE_INFO.length + ")");
        gridTitle.setTextSize(15f);
        gridTitle.setTypeface(gridTitle.getTypeface(), Typeface.BOLD);
        try { gridTitle.setTextColor(0xFFF5F7FF); } catch (Exception ignore) {}
        gridTitle.setPadding(0, 0, 0, dp(10));
        grid.addView(gridTitle);

        // Steps by two, putting entries i and i+1 in one row: rows start at i = 0, 2 and 4 for the
        // six entries.
        for (int i = 0; i < BADGE_INFO.length; i += 2) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            rowLp.setMargins(0, 0, 0, dp(10));
            row.setLayoutParams(rowLp);
            row.addView(badgeCard(BADGE_INFO[i][0], BADGE_INFO[i][1], badges.contains(BADGE_INFO[i][0])));
            if (i + 1 < BADGE_INFO.length) {
                row.addView(badgeCard(BADGE_INFO[i + 1][0], BADGE_INFO[i + 1][1],
                        badges.contains(BADGE_INFO[i + 1][0])));
            } else {
                // With an odd count, a weighted empty view takes the second slot so the last card
                // keeps half the row width instead of stretching.
                TextView empty = new TextView(this);
                empty.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                row.addView(empty);
            }
            grid.addView(row);
        }

        // Runs after every row is added, so all grid children are in place for the staggered
        // entrance.
        try { GlassAnim.staggerEntrance(grid); } catch (Exception ignore) {}
    }

    /**
     * Width 0 with weight 1 makes the cards in a row share it equally. An earned badge gets the
     * badge_paid background, a trophy icon, dark text and a "received" line in place of the hint.
     * A locked badge keeps the glass background, a lock icon, 0.75 alpha and its unlock hint.
     */
    private LinearLayout badgeCard(String title, String hint, boolean earned) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        try {
            card.setBackgroundResource(earned ? R.drawable.badge_paid : R.drawable.glass_card_3d);
        } catch (Exception ignore) {}
        int p14 = dp(14);
        card.setPadding(p14, dp(18), p14, dp(18));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        lp.setMarginEnd(dp(10));
        card.setLayoutParams(lp);
        if (!earned) {
            try { card.setAlpha(0.75f); } catch (Exception ignore) {}
        }

        TextView icon = new TextView(this);
        icon.setText(earned ? "🏆" : "🔒");
        icon.setTextSize(32f);
        icon.setGravity(Gravity.CENTER);
        card.addView(icon);

        TextView titleTv = new TextView(this);
        titleTv.setText(title);
        titleTv.setTextSize(13f);
        titleTv.setTypeface(titleTv.getTypeface(), Typeface.BOLD);
        titleTv.setGravity(Gravity.CENTER);
        titleTv.setPadding(0, dp(8), 0, 0);
        try { titleTv.setTextColor(earned ? 0xFF0A0A0F : 0xFFF5F7FF); } catch (Exception ignore) {}
        card.addView(titleTv);

        TextView hintTv = new TextView(this);
        hintTv.setText(earned ? "✅ मिला हुआ" : hint);
        hintTv.setTextSize(11f);
        hintTv.setGravity(Gravity.CENTER);
        hintTv.setPadding(0, dp(4), 0, 0);
        try { hintTv.setTextColor(earned ? 0xFF0A0A0F : 0xFFAAB3D6); } catch (Exception ignore) {}
        card.addView(hintTv);
        return card;
    }

    /**
     * Converts dp to pixels by multiplying by the display density and rounding; for instance, 16
     * dp at density 2.75 gives 44 px. If reading the metrics throws, the dp value is returned
     * unchanged.
     */
    private int dp(int dp) {
        try {
            return Math.round(dp * getResources().getDisplayMetrics().density);
        } catch (Exception e) {
            return dp;
        }
    }
}
