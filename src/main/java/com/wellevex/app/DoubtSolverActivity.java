package com.wellevex.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * AI डाउट — सवाल लिखो, DoubtEngine (ऑफ़लाइन) से हल / जानकारी पाओ।
 */
public class DoubtSolverActivity extends Activity {

    private LinearLayout container;
    private EditText input;
    private LinearLayout answerCard;

    @Override protected void attachBaseContext(Context base) { super.attachBaseContext(LanguageManager.wrap(base)); }

    @Override
    protected void onCreate(Bundle s) {
        ThemeHelper.apply(this);
        super.onCreate(s);
        setContentView(R.layout.activity_degree_detail);
        findViewById(android.R.id.content).startAnimation(AnimationUtils.loadAnimation(this, R.anim.screen_in));
        EdgeToEdgeFix.apply(this);
        TapSparkle.install(this);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.degree_title)).setText("🤖 AI डाउट सॉल्वर");
        container = findViewById(R.id.detail_container);

        input = new EditText(this);
        input.setHint("अपना सवाल लिखें... जैसे: 200 का 15% कितना होगा?");
        input.setTextColor(0xFFF5F7FF);
        input.setHintTextColor(0xFF8A94B8);
        input.setBackgroundResource(R.drawable.glass_input);
        input.setPadding(dp(14), dp(12), dp(14), dp(12));
        container.addView(input, new LinearLayout.LayoutParams(-1, -2));

        Button ask = new Button(this);
        ask.setText("🔍 हल पूछें");
        ask.setAllCaps(false);
        ask.setTextColor(0xFFF5F7FF);
        ask.setBackgroundResource(R.drawable.glow_button_selector);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(-1, dp(52));
        alp.setMargins(0, dp(10), 0, dp(10));
        ask.setOnClickListener(v -> solve(input.getText().toString()));
        GlassAnim.pressScale(ask);
        container.addView(ask, alp);

        answerCard = new LinearLayout(this);
        answerCard.setOrientation(LinearLayout.VERTICAL);
        answerCard.setBackgroundResource(R.drawable.glass_card_3d);
        answerCard.setPadding(dp(14), dp(14), dp(14), dp(14));
        answerCard.setVisibility(View.GONE);
        container.addView(answerCard, new LinearLayout.LayoutParams(-1, -2));

        TextView sh = new TextView(this);
        sh.setText("💡 ये सवाल आज़माएँ:");
        sh.setTextColor(0xFFD4AF37); sh.setTextSize(15);
        sh.setTypeface(sh.getTypeface(), Typeface.BOLD);
        sh.setPadding(0, dp(16), 0, dp(6));
        container.addView(sh);
        for (String q : DoubtEngine.sampleQuestions()) {
            TextView t = new TextView(this);
            t.setText("❓ " + q);
            t.setTextColor(0xFFF5F7FF); t.setTextSize(14);
            t.setBackgroundResource(R.drawable.chip_glass);
            t.setPadding(dp(12), dp(10), dp(12), dp(10));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.setMargins(0, 0, 0, dp(8));
            t.setOnClickListener(v -> { input.setText(q); solve(q); });
            container.addView(t, lp);
        }
    }

    private void solve(String q) {
        if (q.trim().isEmpty()) return;
        answerCard.removeAllViews();
        answerCard.setVisibility(View.VISIBLE);
        DoubtEngine.Answer a = DoubtEngine.solve(this, q);
        if (a == null) {
            line("🤔 इस सवाल का जवाब अभी ऐप में नहीं है। सवाल दूसरे शब्दों में पूछकर देखें।", 14, 0xFFB0B0B8);
            return;
        }
        TextView title = line(a.title, 16, 0xFFD4AF37);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        line(bold(a.body), 14, 0xFFF5F7FF);
        line(a.sourceTag, 12, 0xFF8A94B8);
    }

    /** **text** → मोटे अक्षर */
    private static CharSequence bold(String s) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        String[] parts = s.split("\\*\\*", -1);
        for (int i = 0; i < parts.length; i++) {
            int start = sb.length();
            sb.append(parts[i]);
            if (i % 2 == 1) sb.setSpan(new StyleSpan(Typeface.BOLD), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    private TextView line(CharSequence text, int sp, int color) {
        TextView t = new TextView(this);
        t.setText(text); t.setTextSize(sp); t.setTextColor(color);
        t.setPadding(0, dp(4), 0, dp(4));
        answerCard.addView(t);
        return t;
    }

    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
