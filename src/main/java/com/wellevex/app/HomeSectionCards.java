/*
 * Builds a two-by-two grid of tappable cards for the Home tab in code. build lays out two
 * horizontal rows of two equal-width cards inside a vertical column. makeCard gives each card an
 * icon, a gold label and a click action chosen by its index, 0 to 3 in row-major order. A null
 * activity or any exception while building makes build return null, so callers must handle a
 * missing view.
 */
package com.wellevex.app;

import android.content.Intent;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 2×2 quick-access grid for the Home tab.
 * Returns null if anything fails — never crashes.
 */
public final class HomeSectionCards {

    private HomeSectionCards() {}

    /**
     * LABEL and EMOJI are parallel arrays indexed by card number; both need at least four entries.
     */
    private static final String[] LABEL = { "Study", "Tests", "Progress", "Profile" };
    private static final String[] EMOJI = { "\uD83D\uDCDA", "\uD83D\uDCDD", "\uD83D\uDCCA", "\uD83D\uDC64" };
    private static final int C_GOLD  = 0xFFD4AF37;
    private static final int C_WHITE = 0xFFFFFFFF;

    public static View build(MainActivity act) {
        if (act == null) return null;
        try {
            float density = act.getResources().getDisplayMetrics().density;
            // dp to px with +0.5 for rounding: at density 2.625, 12dp gives 31.5 + 0.5, which
            // truncates to 32px.
            int gapPx = (int)(12 * density + 0.5f);
            int innerPad = (int)(16 * density + 0.5f);
            // Each card takes this half gap on its inner side, so the columns end up 16dp apart;
            // it is also passed to makeCard as the label spacing.
            int colHalfPx = (int)(8 * density + 0.5f);

            // container: vertical column
            LinearLayout col = new LinearLayout(act);
            col.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
            // Separates the grid from whatever follows it in the parent.
            wrapParams.bottomMargin = gapPx;
            col.setLayoutParams(wrapParams);

            // two rows
            int iconIdx = 0;
            for (int rowi = 0; rowi < 2; rowi++) {
                LinearLayout row = new LinearLayout(act);
                row.setOrientation(LinearLayout.HORIZONTAL);
                for (int c = 0; c < 2; c++) {
                    int idx = iconIdx++;
                    LinearLayout card = makeCard(act, innerPad, colHalfPx, idx);
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                    if (c == 0) p.rightMargin = colHalfPx;
                    else        p.leftMargin  = colHalfPx;
                    // Only the second row gets a top margin, so there is a 12dp gap between rows
                    // and no extra space above the grid.
                    if (rowi == 1) p.topMargin = gapPx;
                    row.addView(card, p);
                }
                col.addView(row);
            }
            return col;
        } catch (Exception e) {
            return null;
        }
    }

    private static LinearLayout makeCard(MainActivity act, int innerPad, int labelGapPx, int cardIdx) {
        LinearLayout card = new LinearLayout(act);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        // Falls back to a solid colour if the drawable cannot be set.
        try { card.setBackgroundResource(R.drawable.glass_card_3d); } catch (Exception e) { card.setBackgroundColor(0xFF1B2340); }
        card.setPadding(innerPad, innerPad, innerPad, innerPad);
        // Clickable and focusable so the card takes taps and keyboard or D-pad focus.
        card.setClickable(true);
        card.setFocusable(true);
        GlassAnim.pressScale(card);

        TextView eT = new TextView(act);
        eT.setText(EMOJI[cardIdx]);
        eT.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        eT.setGravity(Gravity.CENTER);
        card.addView(eT);

        TextView label = new TextView(act);
        label.setText(LABEL[cardIdx]);
        label.setTextColor(C_GOLD);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        label.setTypeface(null, Typeface.BOLD);
        label.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pp.topMargin = labelGapPx;
        label.setLayoutParams(pp);
        card.addView(label);

        card.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    // Cards 0 and 3 switch MainActivity to tabs 1 and 5, and cards 1 and 2 open
                    // new activities; exceptions are swallowed so a tap cannot crash the screen.
                    switch (cardIdx) {
                        case 0: act.selectTab(1); break;
                        case 1:
                            act.startActivity(new Intent(act, MockTestActivity.class));
                            break;
                        case 2:
                            act.startActivity(new Intent(act, ResultsActivity.class));
                            break;
                        case 3: act.selectTab(5); break;
                    }
                } catch (Exception ignored) {}
            }
        });
        return card;
    }
}
