/*
 * Builds a vertical view with a gold header and a grid of tappable cards, four per row, each
 * opening an activity in the same package by class name from ITEMS. build walks ITEMS in order and
 * starts a new horizontal row at every fourth item. Each card's click listener resolves its class
 * only when tapped and starts it. The dp helper turns sizes into pixels from the activity's
 * display density, and the caller attaches the returned view to its own container.
 */
package com.wellevex.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Reusable visual builder that creates a grid of icon square cards
 * linking to newly-added features (Search, Mistake Book, Smart Study Plan, etc.).
 *
 * Usage:
 *   LinearLayout row = QuickLaunchCards.build(activity);
 *   parentContainer.addView(row);
 */
public final class QuickLaunchCards {

    private QuickLaunchCards() {}

    /**
     * Icon + label · Target activity simple name (resolved via reflection) · optional initial tab.
     */
    private static final String[][] ITEMS = {
            { "🔎\nSearch",           "SearchActivity" },
            { "🧠\nMistake Book",     "MistakeBookActivity" },
            { "🧠\nSmart Revision",   "SmartRevisionActivity" },
            { "📅\nSmart Plan",       "SmartStudyPlanActivity" },
            { "🎯\nExam",             "ExamSelectActivity" },
            { "📝\nCA Quiz",          "CaQuizActivity" },
            { "🏆\nAchievements",     "AchievementsActivity" },
            { "🏅\nLeaderboard",      "LeaderboardActivity" },
            { "📊\nTest History",     "MockTestHistoryActivity" },
            { "🎬\nVideo Library",   "VideoLibraryActivity" },
            { "🎓\nCourses",          "CoursesActivity" },
            { "🎧\nसहायता",          "CustomerServiceActivity" },
            { "💼\nBusiness Books",   "EbookLibraryActivity", "business" },
            { "🌟\nMotivation",       "EbookLibraryActivity", "motivation" },
    };

    /**
     * Build a 4-column card grid. 14 items = 4 rows.
     */
    public static LinearLayout build(final Activity ctx) {
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams rootLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        rootLp.bottomMargin = dp(ctx, 12);
        root.setLayoutParams(rootLp);

        // Section header
        TextView header = new TextView(ctx);
        header.setText("⚡ नए फ़ीचर्स");
        header.setTextSize(16);
        header.setTextColor(Color.parseColor("#D4AF37"));
        header.setPadding(0, 0, 0, dp(ctx, 6));
        root.addView(header);

        // Stays null until index 0 creates the first row, so it is always set before cards are
        // added to it.
        LinearLayout row = null;
        for (int i = 0; i < ITEMS.length; i++) {
            if (i % 4 == 0) {
                row = new LinearLayout(ctx);
                row.setOrientation(LinearLayout.HORIZONTAL);
                // A weight sum of 4 with zero-width, weight-1 cards gives each card a quarter of
                // the width, even in a short final row: 14 items make rows of 4, 4, 4 and 2, and
                // the last two cards keep quarter width, leaving empty space on the right.
                row.setWeightSum(4);
                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                root.addView(row, rowLp);
            }
            final String targetName = ITEMS[i][1];

            TextView card = new TextView(ctx);
            card.setText(ITEMS[i][0]);
            card.setGravity(Gravity.CENTER);
            card.setTextSize(12);
            card.setTextColor(Color.WHITE);
            card.setBackgroundColor(Color.parseColor("#1E293B"));
            card.setPadding(dp(ctx, 4), dp(ctx, 10), dp(ctx, 4), dp(ctx, 10));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            int m = dp(ctx, 4);
            lp.setMargins(m, m, m, m);
            card.setLayoutParams(lp);
            // The lambda needs an effectively final copy of the loop index to read this item's
            // optional third element.
            final int idx = i;
            card.setOnClickListener(v -> {
                try {
                    // The class is looked up only at tap time, and any exception from the lookup
                    // or from starting the activity is swallowed, so a failing card does nothing.
                    Class<?> c = Class.forName("com.wellevex.app." + targetName);
                    Intent i2 = new Intent(ctx, c);
                    // EbookLibrary target को initial_tab extra दो
                    if (ITEMS[idx].length > 2 && "EbookLibraryActivity".equals(targetName)) {
                        i2.putExtra("initial_tab", ITEMS[idx][2]);
                    }
                    ctx.startActivity(i2);
                } catch (Exception ignored) {}
            });
            row.addView(card);
        }
        return root;
    }

    private static int dp(Activity ctx, int v) {
        try {
            float density = ctx.getResources().getDisplayMetrics().density;
            // The cast truncates, so 12 dp at density 2.75 gives 33 px.
            return (int) (v * density);
        } catch (Exception e) {
            // If the density can't be read, the dp value is used unchanged as pixels.
            return v;
        }
    }
}
