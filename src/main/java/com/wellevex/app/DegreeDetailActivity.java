package com.wellevex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * ★ DEGREE DETAIL ★ "College Connect" — डिग्री का स्तर, अवधि, विवरण और
 * सेमेस्टर-वार विषय (टॉपिक्स + PDF)। Extra: "degree_id" = Degree.id।
 */
public class DegreeDetailActivity extends Activity {

    private LinearLayout container;

    @Override protected void attachBaseContext(Context base) { super.attachBaseContext(LanguageManager.wrap(base)); }

    @Override
    protected void onCreate(Bundle s) {
        ThemeHelper.apply(this);
        super.onCreate(s);
        setContentView(R.layout.activity_degree_detail);
        findViewById(android.R.id.content).startAnimation(AnimationUtils.loadAnimation(this, R.anim.screen_in));
        EdgeToEdgeFix.apply(this);
        AdManager.onDetailOpened(this);
        TapSparkle.install(this);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        container = findViewById(R.id.detail_container);

        String id = getIntent().getStringExtra("degree_id");
        CollegeData.Degree deg = null;
        for (CollegeData.Degree d : CollegeData.getDegrees(this)) {
            if (d.id.equals(id)) { deg = d; break; }
        }
        if (deg == null) {
            Toast.makeText(this, "डिग्री जानकारी नहीं मिली", Toast.LENGTH_SHORT).show();
            finish(); return;
        }
        ((TextView) findViewById(R.id.degree_title)).setText(deg.shortName);

        LinearLayout info = card();
        addText(info, "🎓 " + deg.name, 16, 0xFFFFFFFF, true);
        addText(info, "📊 स्तर: " + deg.level, 14, 0xFFD4AF37, false);
        addText(info, "⏳ अवधि: " + deg.duration, 14, 0xFFD4AF37, false);
        if (!deg.desc.isEmpty()) addText(info, deg.desc, 13, 0xFFB0B0B8, false);

        for (CollegeData.Semester sem : deg.semesters) {
            LinearLayout sc = card();
            addText(sc, "📘 सेमेस्टर " + sem.n, 15, 0xFFFFFFFF, true);
            for (CollegeData.Subject sub : sem.subjects) {
                addText(sc, "• " + sub.name, 14, 0xFFF0D060, true);
                for (String t : sub.topics) addText(sc, "   ◦ " + t, 13, 0xFFB0B0B8, false);
                if (!sub.pdfUrl.isEmpty()) {
                    TextView pdf = addText(sc, "   📄 PDF देखें →", 13, 0xFFD4AF37, true);
                    pdf.setOnClickListener(v -> {
                        Intent i = new Intent(this, PdfDetailActivity.class);
                        i.putExtra("title", sub.name);
                        i.putExtra("link", sub.pdfUrl);
                        i.putExtra("pages", 0);
                        i.putExtra("price", 0);
                        startActivity(i);
                    });
                }
            }
        }
        if (deg.semesters.isEmpty()) addText(card(), "सेमेस्टर सिलेबस जल्द आ रहा है...", 13, 0xFFB0B0B8, false);
        GlassAnim.staggerEntrance(container);
    }

    private LinearLayout card() {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackgroundResource(R.drawable.glass_card_3d);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, 0, 0, dp(12));
        c.setLayoutParams(lp);
        c.setPadding(dp(14), dp(14), dp(14), dp(14));
        container.addView(c);
        return c;
    }

    private TextView addText(LinearLayout c, String text, int sp, int color, boolean bold) {
        TextView tv = new TextView(this);
        tv.setText(text); tv.setTextSize(sp); tv.setTextColor(color);
        if (bold) tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        tv.setPadding(0, dp(3), 0, dp(3));
        c.addView(tv);
        return tv;
    }

    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
