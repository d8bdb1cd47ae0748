package com.wellevex.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Detailed analysis of one mock-test attempt (MockTestActivity "Detailed Analysis", extra
 * "attempt"): records it once with TestAnalysis and shows score, accuracy, time, topic-wise
 * results and the strong/weak topics across all attempts.
 */
public class TestResultActivity extends Activity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LanguageManager.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.apply(this);
        super.onCreate(savedInstanceState);
        JSONObject a;
        String raw = getIntent().getStringExtra("attempt");
        try { a = new JSONObject(raw); } catch (Exception e) { finish(); return; }

        // एक ही attempt दोबारा खुलने पर फिर से दर्ज न हो
        android.content.SharedPreferences sp = getSharedPreferences("psc_test_result", MODE_PRIVATE);
        if (!raw.equals(sp.getString("last_recorded", ""))) {
            TestAnalysis.recordAttempt(this, a);
            sp.edit().putString("last_recorded", raw).apply();
        }

        ScrollView sv = new ScrollView(this);
        LinearLayout p = new LinearLayout(this);
        p.setOrientation(LinearLayout.VERTICAL);
        p.setPadding(dp(20), dp(20), dp(20), dp(20));
        p.setBackgroundResource(R.drawable.glass_bg_navy);
        sv.addView(p);

        p.addView(text("📊 " + a.optString("testName", "टेस्ट विश्लेषण"), 22, 0xFFFFFFFF, true));
        long sec = a.optLong("timeTakenSec", 0);
        p.addView(text("स्कोर: " + String.format(Locale.US, "%.2f", a.optDouble("score", 0))
                + " / " + a.optInt("totalQ", 0)
                + "\n🎯 सटीकता: " + Math.round(TestAnalysis.accuracyOf(a)) + "%"
                + "\n⏱ समय: " + String.format(Locale.US, "%d:%02d", sec / 60, sec % 60)
                + "\n✅ सही: " + a.optInt("correct", 0) + "   ❌ गलत: " + a.optInt("wrong", 0)
                + "   ⏭ छोड़े: " + a.optInt("skipped", 0), 16, 0xFFE0E7FF, false));

        p.addView(text("📈 टॉपिक-वार परिणाम", 16, 0xFFFBBF24, true));
        JSONObject ts = a.optJSONObject("topicScores");
        if (ts != null) {
            for (Iterator<String> it = ts.keys(); it.hasNext(); ) {
                String t = it.next();
                JSONObject o = ts.optJSONObject(t);
                if (o == null) continue;
                int c = o.optInt("correct", 0), n = o.optInt("total", 0);
                p.addView(text("• " + t + " — " + c + "/" + n + " ("
                        + (n > 0 ? Math.round(c * 100.0 / n) : 0) + "%)", 14, 0xFFFFFFFF, false));
            }
        }

        TestAnalysis.StrongWeak sw = TestAnalysis.computeStrongWeak(this);
        p.addView(text("💪 मज़बूत टॉपिक", 16, 0xFF34D399, true));
        p.addView(text(names(sw.strong), 14, 0xFFFFFFFF, false));
        p.addView(text("⚠️ कमज़ोर टॉपिक", 16, 0xFFF87171, true));
        p.addView(text(names(sw.weak), 14, 0xFFFFFFFF, false));

        Button close = new Button(this);
        close.setText("← वापस");
        close.setTextColor(0xFFFFFFFF);
        close.setBackgroundResource(R.drawable.glow_button_selector);
        close.setOnClickListener(v -> finish());
        p.addView(close);

        setContentView(sv);
        findViewById(android.R.id.content).startAnimation(
                android.view.animation.AnimationUtils.loadAnimation(this, R.anim.screen_in));
        EdgeToEdgeFix.apply(this);
    }

    /** "नाम (सटीकता%)" सूची, खाली हो तो एक पंक्ति का संदेश। */
    static String names(java.util.List<TestAnalysis.TopicStat> list) {
        if (list.isEmpty()) return "अभी कोई नहीं (हर टॉपिक में कम से कम 3 प्रश्न चाहिए)";
        StringBuilder sb = new StringBuilder();
        for (TestAnalysis.TopicStat t : list) {
            if (sb.length() > 0) sb.append("\n");
            sb.append("• ").append(t.name).append(" (").append(Math.round(t.accuracy)).append("%)");
        }
        return sb.toString();
    }

    private TextView text(String s, int size, int color, boolean bold) {
        TextView tv = new TextView(this);
        tv.setText(s);
        tv.setTextSize(size);
        tv.setTextColor(color);
        if (bold) tv.setTypeface(null, Typeface.BOLD);
        tv.setGravity(Gravity.START);
        tv.setPadding(0, dp(8), 0, dp(4));
        return tv;
    }

    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
