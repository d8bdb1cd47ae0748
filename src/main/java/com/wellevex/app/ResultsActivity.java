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
import java.util.Map;

import org.json.JSONObject;

/**
 * रिजल्ट्स / Progress (Home tile, HomeSectionCards): quiz history newest first, subject-wise
 * accuracy, and the mock-test count with its average accuracy.
 */
public class ResultsActivity extends Activity {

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
        p.addView(text("📈 मेरी प्रगति", 22, 0xFFFFFFFF, true));

        // ── मॉक टेस्ट ──
        List<JSONObject> mocks = TestAnalysis.getHistory(this);
        double sum = 0;
        for (JSONObject a : mocks) sum += TestAnalysis.accuracyOf(a);
        p.addView(text("🎯 मॉक टेस्ट: " + TestAnalysis.attemptCount(this) + "   •   औसत सटीकता: "
                + (mocks.isEmpty() ? 0 : Math.round(sum / mocks.size())) + "%", 15, 0xFFFBBF24, true));

        // ── विषयवार सटीकता ──
        p.addView(text("📚 विषयवार सटीकता", 16, 0xFFFBBF24, true));
        Map<String, Double> acc = QuizHistory.subjectAccuracy(this);
        if (acc.isEmpty()) p.addView(text("अभी कोई क्विज़ हिस्ट्री नहीं।", 14, 0xFFB0B0B8, false));
        for (Map.Entry<String, Double> e : acc.entrySet()) {
            p.addView(text("• " + e.getKey() + " — " + Math.round(e.getValue()) + "%", 14, 0xFFFFFFFF, false));
        }

        // ── क्विज़ हिस्ट्री (नई पहले) ──
        p.addView(text("📝 क्विज़ हिस्ट्री", 16, 0xFFFBBF24, true));
        List<QuizHistory.Entry> all = QuizHistory.getAll(this);
        if (all.isEmpty()) p.addView(text("क्विज़ खेलकर शुरुआत करें! 📝", 14, 0xFFB0B0B8, false));
        for (int i = all.size() - 1; i >= 0; i--) {
            QuizHistory.Entry e = all.get(i);
            TextView row = text("📅 " + e.date + "   " + (e.subject.isEmpty() ? e.bank : e.subject)
                    + (e.topic.isEmpty() ? "" : " • " + e.topic)
                    + "\nस्कोर: " + e.score + " / " + e.total, 14, 0xFFFFFFFF, false);
            row.setBackgroundResource(R.drawable.glass_card_3d);
            row.setPadding(dp(14), dp(10), dp(14), dp(10));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.setMargins(0, dp(4), 0, dp(4));
            row.setLayoutParams(lp);
            p.addView(row);
        }

        setContentView(sv);
        findViewById(android.R.id.content).startAnimation(
                android.view.animation.AnimationUtils.loadAnimation(this, R.anim.screen_in));
        EdgeToEdgeFix.apply(this);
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
