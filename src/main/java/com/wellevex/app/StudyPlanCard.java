/*
 * Builds a vertical card view for today's study plan from data read through StudyPlanManager. When
 * getTodayPlan returns an entry, the card shows its subject, each task with an empty checkbox
 * glyph, and a day counter from getPlanProgress. Otherwise it shows a message chosen by hasPlan
 * and a bordered button that opens StudyPlanSetupActivity. Each build call reads stored
 * preferences afresh, so callers rebuild the view to show changes.
 */
package com.wellevex.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Today's planned tasks. Empty → CTA. */
public class StudyPlanCard {
    private StudyPlanCard() {}
    /**
     * Converts dp to pixels, adding 0.5 to round to the nearest pixel: at density 1.5, 1 dp gives
     * 1.5 + 0.5 = 2 px rather than truncating to 1.
     */
    private static int dp(Context c, int v) { return (int)(v*c.getResources().getDisplayMetrics().density+0.5f); }
    /**
     * Always returns the layout; an exception inside the try leaves the card holding only the
     * views added before the failure.
     */
    public static View build(final Context act) {
        LinearLayout l = new LinearLayout(act); l.setOrientation(LinearLayout.VERTICAL);
        try { l.setBackgroundResource(R.drawable.glass_card_3d); int p=dp(act,20); l.setPadding(p,p,p,p);
            LinearLayout.LayoutParams cardLp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            cardLp.bottomMargin=dp(act,12); l.setLayoutParams(cardLp);
            TextView ti=new TextView(act); ti.setText("📅 आज का प्लान"); ti.setTextSize(16); ti.setTypeface(null,Typeface.BOLD); ti.setTextColor(Color.WHITE); l.addView(ti);

            StudyPlanManager.PlanDay td = StudyPlanManager.getTodayPlan(act);
            if (td != null) {
                TextView sub = new TextView(act); sub.setText("📌 " + td.subject); sub.setTextSize(20); sub.setTypeface(null, Typeface.BOLD);
                sub.setTextColor(0xFFD4AF37); LinearLayout.LayoutParams spp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                spp.topMargin = dp(act, 8); spp.bottomMargin = dp(act, 6); l.addView(sub, spp);
                for (String task : td.tasks) {
                    TextView tv = new TextView(act); tv.setText("☐  " + task); tv.setTextSize(15); tv.setTextColor(Color.WHITE);
                    LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    tlp.topMargin = dp(act, 4); l.addView(tv, tlp);
                }
                // prog[0] counts plan days before today and prog[1] the total, so adding one gives
                // today's ordinal: on the third day of a 10-day plan prog is {2, 10} and the label
                // reads day 3 / 10.
                int[] prog = StudyPlanManager.getPlanProgress(act);
                TextView day = new TextView(act); day.setText("🗓️ दिन " + (prog[0] + 1) + " / " + prog[1]); day.setTextSize(13);
                day.setTextColor(0xFFAAAAAA); LinearLayout.LayoutParams dpp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dpp.topMargin = dp(act, 8); l.addView(day, dpp);
            } else {
                TextView m = new TextView(act);
                // hasPlan can be true here while no entry matches today, for example on the exam
                // day itself, since generated days stop the day before the exam; that case gets
                // the first message, and a missing or expired plan gets the second.
                m.setText(StudyPlanManager.hasPlan(act) ? "परीक्षा हो चुकी है — नया प्लान बनाओ 📅" : "अभी कोई स्टडी प्लान नहीं बना है");
                m.setTextSize(14); m.setTextColor(0xFFCCCCCC);
                LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                mp.topMargin = dp(act, 8); mp.bottomMargin = dp(act, 10); l.addView(m, mp);
                TextView btn = new TextView(act); btn.setText("📋 प्लान बनाओ"); btn.setTextSize(14); btn.setTypeface(null, Typeface.BOLD);
                btn.setTextColor(0xFFD4AF37); btn.setGravity(Gravity.CENTER);
                GradientDrawable bg = new GradientDrawable(); bg.setCornerRadius(dp(act, 10)); bg.setStroke(dp(act, 1), 0xFFD4AF37); btn.setBackground(bg);
                int bp = dp(act, 10); btn.setPadding(bp, bp, bp, bp); btn.setClickable(true); btn.setFocusable(true);
                // A failure to start the setup screen is swallowed, so a tap on the button never
                // crashes the host screen.
                btn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { try { act.startActivity(new Intent(act, StudyPlanSetupActivity.class)); } catch (Exception ignored) {} } });
                l.addView(btn);
            }
        } catch (Exception ignored) {}
        return l;
    }
}
