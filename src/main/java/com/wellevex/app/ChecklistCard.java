/*
 * Builds the quick-start checklist card as a plain view tree. `build` reads each step's done flag
 * from ChecklistManager once, puts a running count in the title, and adds one row per step through
 * `buildStep`. Done rows are green-tinted, show a check mark and a struck-through label, and take
 * no taps. Pending rows get an arrow, a press animation and a tap that either switches a
 * MainActivity tab or opens QuizActivity. Progress is read only at build time, so the card must be
 * rebuilt to show steps finished later.
 */
package com.wellevex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * ★ CHECKLIST CARD ★ — "Quick Start Checklist"
 *
 * नए यूज़र के लिए 3 छोटे-छोटे steps:
 *   1. पहली e-book खोलो
 *   2. पहला quiz दो
 *   3. पहली video देखो
 *
 * Progress store होता है → done steps पर ✅ + strike-through दिखता है।
 * Tap करने पर संबंधित tab / action खुलता है (Main tabs के ज़रिए)।
 */
public final class ChecklistCard {

    private ChecklistCard() {}

    /**
     * Returns a new card on every call and stores nothing, so callers add it to their own layout
     * and replace it to refresh.
     */
    public static View build(Context ctx) {
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(cardBg());
        int p = dp(ctx, 16);
        card.setPadding(p, p, p, p);

        // Counts from zero to three; with only the ebook step done, the title reads (1/3).
        int done = ChecklistManager.doneCount(ctx);

        // Title
        TextView title = new TextView(ctx);
        title.setText("🎯 शुरू करो (" + done + "/3)");
        title.setTextSize(17f);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setTextColor(0xFFFFFFFF);
        card.addView(title);

        // Subtitle
        TextView sub = new TextView(ctx);
        sub.setText("Teen chhote steps — app poori tarah samajh jaoge 🙂");
        sub.setTextSize(13f);
        sub.setTextColor(0xFF8A94B8);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
        sp.bottomMargin = dp(ctx, 8);
        sub.setLayoutParams(sp);
        card.addView(sub);

        // Steps
        card.addView(buildStep(ctx, "📚", "Pehli ebook kholo",
                ChecklistManager.isDone(ctx, ChecklistManager.STEP_EBOOK), 1));
        // The quiz step passes -1 instead of a tab index, which sends its tap down the branch that
        // starts QuizActivity directly; the ebook and video steps pass tabs 1 and 3.
        card.addView(buildStep(ctx, "📝", "Pehla quiz do",
                ChecklistManager.isDone(ctx, ChecklistManager.STEP_QUIZ), -1 /* direct QuizActivity */));
        card.addView(buildStep(ctx, "▶️", "Pehli video dekho",
                ChecklistManager.isDone(ctx, ChecklistManager.STEP_VIDEO), 3));

        return card;
    }

    private static LinearLayout buildStep(Context ctx, String emoji, String label,
                                           boolean isDone, int tabIndex) {
        LinearLayout step = new LinearLayout(ctx);
        step.setOrientation(LinearLayout.HORIZONTAL);
        step.setGravity(Gravity.CENTER_VERTICAL);
        step.setPadding(dp(ctx, 12), dp(ctx, 10), dp(ctx, 12), dp(ctx, 10));

        GradientDrawable stepBg = new GradientDrawable();
        stepBg.setColor(isDone ? 0xFF1A2B1A : 0xFF1C2742);
        stepBg.setCornerRadius(dp(ctx, 12));
        stepBg.setStroke(2, isDone ? 0xFF4CAF50 : 0xFF243354);
        step.setBackground(stepBg);

        // स्टेप अलग मार्जिन देकर अलग-अलग लगे
        LinearLayout.LayoutParams stepP = new LinearLayout.LayoutParams(-1, -2);
        stepP.bottomMargin = dp(ctx, 8);
        step.setLayoutParams(stepP);

        // ✅ या emoji
        TextView icon = new TextView(ctx);
        icon.setText(isDone ? "✅" : emoji);
        icon.setTextSize(20f);
        step.addView(icon);

        // Label (done → strikethrough + muted)
        TextView txt = new TextView(ctx);
        txt.setText("  " + label);
        txt.setTextSize(15f);
        txt.setTextColor(isDone ? 0xFF8A94B8 : 0xFFFFFFFF);
        if (isDone) {
            txt.setPaintFlags(txt.getPaintFlags()
                    | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
        }
        // Zero width with weight 1 lets the label take all leftover space, which pushes the arrow
        // to the row's right edge.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
        txt.setLayoutParams(lp);
        step.addView(txt);

        // Arrow (not done = tappable)
        if (!isDone) {
            TextView arrow = new TextView(ctx);
            arrow.setText("›");
            arrow.setTextSize(22f);
            arrow.setTextColor(0xFF4F7CFF);
            arrow.setTypeface(null, android.graphics.Typeface.BOLD);
            step.addView(arrow);

            step.setOnClickListener(v -> {
                try {
                    // If ctx is not an Activity, this cast throws and the empty catch swallows it,
                    // so the tap does nothing.
                    Activity a = (Activity) ctx;
                    // A non-negative tab index is used only inside MainActivity; anywhere else
                    // every pending step, ebook and video included, falls through to opening
                    // QuizActivity.
                    if (tabIndex >= 0 && a instanceof MainActivity) {
                        ((MainActivity) a).selectTab(tabIndex);
                    } else {
                        // कोई tab नहीं (या MainActivity नहीं) → QuizActivity सीधे
                        ctx.startActivity(new Intent(ctx,
                                Class.forName("com.wellevex.app.QuizActivity")));
                    }
                } catch (Exception ignored) {}
            });

            try { GlassAnim.pressScale(step); } catch (Exception ignored) {}
        }
        return step;
    }

    /**
     * The corner radius of 48 and the stroke width are raw pixels and are not passed through dp,
     * unlike the step rows' radius.
     */
    private static GradientDrawable cardBg() {
        GradientDrawable g = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{ 0xFF151E32, 0xFF1C2742 });
        g.setCornerRadius(48f);
        g.setStroke(3, 0xFF243354);
        return g;
    }

    /**
     * Truncates rather than rounds: at density 2.75, 16 dp is 44.0 → 44 and 3 dp is 8.25 → 8.
     */
    private static int dp(Context ctx, int v) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        return (int) (v * dm.density);
    }
}
