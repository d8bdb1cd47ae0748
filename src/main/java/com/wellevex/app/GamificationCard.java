package com.wellevex.app;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

/**
 * Profile card: level, XP with progress to the next level, coins and badges
 * (GamificationManager). Never returns null and never throws — on any failure
 * the card keeps whatever it had built so far.
 */
public final class GamificationCard {

    private GamificationCard() {}

    public static View build(Activity act) {
        LinearLayout card = new LinearLayout(act);
        try {
            card.setOrientation(LinearLayout.VERTICAL);
            try { card.setBackgroundResource(R.drawable.glass_card_3d); } catch (Exception ignore) {}
            int p = dp(act, 16);
            card.setPadding(p, p, p, p);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 0, dp(act, 12));
            card.setLayoutParams(lp);

            int xp = GamificationManager.getXP(act);
            int level = GamificationManager.getLevel(act);
            int coins = GamificationManager.getCoins(act);
            List<String> badges = GamificationManager.getBadges(act);

            TextView lvl = text(act, "⭐ " + GamificationManager.levelLabel(level), 18f, 0xFFF5B83D);
            lvl.setTypeface(lvl.getTypeface(), Typeface.BOLD);
            card.addView(lvl);
            card.addView(text(act, "⚡ " + xp + " XP   •   🪙 " + coins + " कॉइन्स", 14f, 0xFFF5F7FF));

            int start = GamificationManager.levelStartXp(level);
            int next = GamificationManager.nextLevelXp(level);
            ProgressBar pb = new ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal);
            try { pb.setProgressDrawable(act.getResources().getDrawable(R.drawable.progress_glass, act.getTheme())); }
            catch (Exception ignore) {}
            LinearLayout.LayoutParams pbLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(act, 10));
            pbLp.topMargin = dp(act, 8);
            pb.setLayoutParams(pbLp);
            if (level < GamificationManager.MAX_LEVEL && next > start) {
                pb.setMax(next - start);
                pb.setProgress(Math.max(0, xp - start));
                card.addView(pb);
                card.addView(text(act, "अगले लेवल तक " + (next - xp) + " XP बाकी 🚀", 12f, 0xFFAAB3D6));
            } else {
                pb.setMax(1);
                pb.setProgress(1);
                card.addView(pb);
                card.addView(text(act, "👑 MAX LEVEL! आप चैंपियन हैं!", 12f, 0xFFF5B83D));
            }

            StringBuilder b = new StringBuilder("🏅 बैज: ");
            if (badges.isEmpty()) b.append("अभी कोई नहीं — क्विज़ खेलो, बैज जीतो!");
            else for (int i = 0; i < badges.size(); i++) b.append(i > 0 ? ", " : "").append(badges.get(i));
            TextView bt = text(act, b.toString(), 13f, 0xFFF5F7FF);
            bt.setPadding(0, dp(act, 8), 0, 0);
            card.addView(bt);
        } catch (Exception ignore) {}
        return card;
    }

    private static TextView text(Activity act, String s, float size, int color) {
        TextView t = new TextView(act);
        t.setText(s);
        t.setTextSize(size);
        t.setTextColor(color);
        t.setGravity(Gravity.START);
        t.setPadding(0, dp(act, 4), 0, 0);
        return t;
    }

    private static int dp(Activity act, int v) {
        try { return Math.round(v * act.getResources().getDisplayMetrics().density); }
        catch (Exception e) { return v; }
    }
}
