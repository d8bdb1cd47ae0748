package com.wellevex.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Daily and weekly challenges worked out from what the user did (QuizHistory, StreakManager,
 * TestAnalysis). A finished challenge is claimed once per period (day / week starting Monday)
 * for GamificationManager.XP_CHALLENGE XP; claims are kept in prefs "psc_challenges".
 */
public class ChallengesActivity extends Activity {

    private static final String PREFS = "psc_challenges";

    private static final class Challenge {
        final String id, title, period;
        final int progress, target;
        Challenge(String id, String title, String period, int progress, int target) {
            this.id = id; this.title = title; this.period = period;
            this.progress = Math.min(progress, target); this.target = target;
        }
        boolean done() { return progress >= target; }
        String claimKey() { return "claimed:" + id + ":" + period; }
    }

    private LinearLayout listBox;

    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(LanguageManager.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try { ThemeHelper.apply(this); } catch (Exception ignored) {}
        super.onCreate(savedInstanceState);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        try { scroll.setBackgroundResource(R.drawable.glass_bg_navy); } catch (Exception ignored) {}
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        root.setPadding(pad, pad, pad, pad);
        scroll.addView(root);
        setContentView(scroll);
        EdgeToEdgeFix.apply(this);
        try { TapSparkle.install(this); } catch (Exception ignored) {}
        try { findViewById(android.R.id.content).startAnimation(AnimationUtils.loadAnimation(this, R.anim.screen_in)); }
        catch (Exception ignored) {}

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageButton back = new ImageButton(this);
        back.setImageResource(android.R.drawable.ic_menu_revert);
        back.setBackgroundColor(0x00000000);
        back.setOnClickListener(v -> finish());
        header.addView(back);
        TextView title = new TextView(this);
        title.setText("🎯 डेली/वीकली चैलेंज");
        title.setTextSize(20f);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setTextColor(0xFFF5F7FF);
        title.setPadding(dp(8), 0, 0, 0);
        header.addView(title);
        root.addView(header);

        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        listBox.setPadding(0, dp(12), 0, 0);
        root.addView(listBox);
    }

    @Override
    protected void onResume() {
        super.onResume();
        render();
    }

    private void render() {
        listBox.removeAllViews();
        String today = QuizHistory.today();
        String week = weekStart();
        int quizzesToday = 0, correctToday = 0, bestToday = 0, quizzesWeek = 0, mocksWeek = 0;
        for (QuizHistory.Entry e : QuizHistory.getAll(this)) {
            if (today.equals(e.date)) {
                quizzesToday++;
                correctToday += e.score;
                bestToday = Math.max(bestToday, (int) e.accuracy);
            }
            if (e.date.compareTo(week) >= 0) quizzesWeek++;
        }
        for (JSONObject a : TestAnalysis.getHistory(this)) {
            // Attempt dates are "yyyy-MM-dd HH:mm", so they compare with the week's first day.
            if (a.optString("date", "").compareTo(week) >= 0) mocksWeek++;
        }
        int streak = StreakManager.getStreak(this);

        List<Challenge> daily = new ArrayList<>();
        daily.add(new Challenge("d_quiz", "📝 आज 2 क्विज़ पूरे करो", today, quizzesToday, 2));
        daily.add(new Challenge("d_correct", "✅ आज 20 सही जवाब दो", today, correctToday, 20));
        daily.add(new Challenge("d_accuracy", "🎯 आज किसी क्विज़ में 80%+ सटीकता", today, bestToday >= 80 ? 1 : 0, 1));
        List<Challenge> weekly = new ArrayList<>();
        weekly.add(new Challenge("w_quiz", "📚 इस हफ़्ते 10 क्विज़", week, quizzesWeek, 10));
        weekly.add(new Challenge("w_streak", "🔥 7 दिन की स्ट्रीक", week, streak, 7));
        weekly.add(new Challenge("w_mock", "🧪 इस हफ़्ते 2 मॉक टेस्ट", week, mocksWeek, 2));

        listBox.addView(heading("☀️ आज के चैलेंज"));
        for (Challenge c : daily) listBox.addView(card(c));
        listBox.addView(heading("📅 इस हफ़्ते के चैलेंज"));
        for (Challenge c : weekly) listBox.addView(card(c));
        try { GlassAnim.staggerEntrance(listBox); } catch (Exception ignored) {}
    }

    private View card(final Challenge c) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        try { card.setBackgroundResource(R.drawable.glass_card_3d); } catch (Exception ignored) {}
        int p = dp(14);
        card.setPadding(p, p, p, p);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(10);
        card.setLayoutParams(lp);

        TextView t = new TextView(this);
        t.setText(c.title);
        t.setTextSize(15f);
        t.setTypeface(t.getTypeface(), Typeface.BOLD);
        t.setTextColor(0xFFF5F7FF);
        card.addView(t);

        ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        pb.setMax(c.target);
        pb.setProgress(c.progress);
        try { pb.setProgressDrawable(getResources().getDrawable(R.drawable.progress_glass, getTheme())); }
        catch (Exception ignored) {}
        LinearLayout.LayoutParams pbLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(10));
        pbLp.topMargin = dp(8);
        card.addView(pb, pbLp);

        TextView prog = new TextView(this);
        prog.setText(c.progress + " / " + c.target + "  •  +" + GamificationManager.XP_CHALLENGE + " XP");
        prog.setTextSize(12f);
        prog.setTextColor(0xFFAAB3D6);
        prog.setPadding(0, dp(4), 0, 0);
        card.addView(prog);

        final boolean claimed = prefs().getBoolean(c.claimKey(), false);
        Button b = new Button(this);
        b.setAllCaps(false);
        b.setTextColor(0xFFF5F7FF);
        try { b.setBackgroundResource(R.drawable.glow_button_selector); } catch (Exception ignored) {}
        b.setText(claimed ? "✓ XP मिल गया" : c.done() ? "🎁 " + GamificationManager.XP_CHALLENGE + " XP लो" : "⏳ जारी है");
        b.setEnabled(c.done() && !claimed);
        b.setOnClickListener(v -> claim(c));
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        blp.topMargin = dp(8);
        card.addView(b, blp);
        GlassAnim.pressScale(b);
        return card;
    }

    private void claim(Challenge c) {
        if (!c.done() || prefs().getBoolean(c.claimKey(), false)) return;
        prefs().edit().putBoolean(c.claimKey(), true).apply();
        boolean levelUp = GamificationManager.addXP(this, GamificationManager.XP_CHALLENGE, "challenge:" + c.id);
        Toast.makeText(this, "🎉 +" + GamificationManager.XP_CHALLENGE + " XP!"
                + (levelUp ? " नया लेवल: " + GamificationManager.levelLabel(GamificationManager.getLevel(this)) : ""),
                Toast.LENGTH_SHORT).show();
        render();
    }

    /** First day (Monday) of the current week, "yyyy-MM-dd". */
    private static String weekStart() {
        Calendar cal = Calendar.getInstance();
        while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) cal.add(Calendar.DAY_OF_YEAR, -1);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.getTime());
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    private TextView heading(String s) {
        TextView h = new TextView(this);
        h.setText(s);
        h.setTextSize(16f);
        h.setTypeface(h.getTypeface(), Typeface.BOLD);
        h.setTextColor(0xFFF5B83D);
        h.setPadding(0, dp(8), 0, dp(8));
        return h;
    }

    private int dp(int v) {
        try { return Math.round(v * getResources().getDisplayMetrics().density); }
        catch (Exception e) { return v; }
    }
}
