package com.wellevex.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Test History (QuickLaunchCards): recorded mock-test attempts newest first, with accuracy and
 * time, and the strong/weak topics across them.
 */
public class MockTestHistoryActivity extends Activity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LanguageManager.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.apply(this);
        super.onCreate(savedInstanceState);
        ScrollView sv = new ScrollView(this);
        LinearLayout p = new LinearLayout(this);
        p.setOrientation(LinearLayout.VERTICAL);
        p.setPadding(dp(16), dp(16), dp(16), dp(16));
        p.setBackgroundResource(R.drawable.glass_bg_navy);
        sv.addView(p);

        Button back = new Button(this);
        back.setText("← वापस");
        back.setOnClickListener(v -> finish());
        p.addView(back);
        p.addView(text("📊 टेस्ट हिस्ट्री", 22, 0xFFFFFFFF, true));

        List<JSONObject> history = TestAnalysis.getHistory(this);
        if (history.isEmpty()) {
            p.addView(text("अभी कोई मॉक टेस्ट नहीं दिया",
                    14, 0xFFB0B0B8, false));
        }
        for (JSONObject a : history) {
            long sec = a.optLong("timeTakenSec", 0);
            TextView card = text(a.optString("testName", "मॉक टेस्ट") + "\n📅 " + a.optString("date")
                    + "\n🎯 सटीकता: " + Math.round(TestAnalysis.accuracyOf(a)) + "%   ⏱ "
                    + String.format(Locale.US, "%d:%02d", sec / 60, sec % 60)
                    + "   स्कोर: " + String.format(Locale.US, "%.2f", a.optDouble("score", 0))
                    + "/" + a.optInt("totalQ", 0), 14, 0xFFFFFFFF, false);
            card.setBackgroundResource(R.drawable.glass_card_3d);
            card.setPadding(dp(14), dp(12), dp(14), dp(12));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.setMargins(0, dp(6), 0, dp(6));
            card.setLayoutParams(lp);
            p.addView(card);
        }

        TestAnalysis.StrongWeak sw = TestAnalysis.computeStrongWeak(this);
        p.addView(text("💪 मज़बूत टॉपिक", 16, 0xFF34D399, true));
        p.addView(text(TestResultActivity.names(sw.strong), 14, 0xFFFFFFFF, false));
        p.addView(text("⚠️ कमज़ोर टॉपिक", 16, 0xFFF87171, true));
        p.addView(text(TestResultActivity.names(sw.weak), 14, 0xFFFFFFFF, false));

        setContentView(sv);
        findViewById(android.R.id.content).startAnimation(
                android.view.animation.AnimationUtils.loadAnimation(this, R.anim.screen_in));
        EdgeToEdgeFix.apply(this);
        GlassAnim.staggerEntrance(p);
    }

    private TextView text(String s, int size, int color, boolean bold) {
        TextView tv = new TextView(this);
        tv.setText(s);
        tv.setTextSize(size);
        tv.setTextColor(color);
        if (bold) tv.setTypeface(null, Typeface.BOLD);
        tv.setPadding(0, dp(8), 0, dp(4));
        return tv;
    }

    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
