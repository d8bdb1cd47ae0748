/*
 * Shows one college, chosen by the college_id string extra, as four stacked cards: basic details,
 * the degrees it offers, admission notes with a link to JobAlertsActivity, and a toggle for this
 * college's updates. `onCreate` finds the college in CollegeData's cached list and closes with a
 * toast when none matches. `render` then fills detail_container, and only after that does the
 * entrance animation run, so it has children to stagger. Each degree found by `findDegree` opens
 * DegreeDetailActivity with its id. The update toggle is stored per college in the
 * psc_college_subs preferences under sub_ plus the college id.
 */
package com.wellevex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * ★ COLLEGE DETAIL ACTIVITY ★ "College Connect"
 *
 * एक कॉलेज का पूरा विवरण दिखाता है:
 *   • कॉलेज जानकारी (नाम, शहर, ज़िला, प्रकार)
 *   • उपलब्ध डिग्रियाँ कार्ड्स के रूप में
 *   • प्रवेश जानकारी/नोटिस
 *   • SUBSCRIBE BUTTON: इस कॉलेज के अपडेट के लिए
 */
public class CollegeDetailActivity extends Activity {

    /**
     * Whatever context LanguageManager.wrap returns becomes this activity's base, so resources
     * load through it.
     */
    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(LanguageManager.wrap(base));
    }

    private CollegeData.College college;
    private LinearLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView so that whatever it applies is in place
        // before the layout inflates.
        ThemeHelper.apply(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_college_detail);

        View root = findViewById(android.R.id.content);
        root.startAnimation(AnimationUtils.loadAnimation(this, R.anim.screen_in));
        
        EdgeToEdgeFix.apply(this);
        
        // AdManager is told a detail screen opened before any content is rendered, including when
        // the college turns out to be missing.
        AdManager.onDetailOpened(this);

        TapSparkle.install(this);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        container = findViewById(R.id.detail_container);

        String id = getIntent().getStringExtra("college_id");
        // A missing extra leaves id null; equals(null) is false for every college, so the lookup
        // falls to the not-found branch.
        for (CollegeData.College c : CollegeData.getColleges(this)) {
            if (c.id.equals(id)) { college = c; break; }
        }
        if (college == null) {
            Toast.makeText(this, "कॉलेज जानकारी नहीं मिली", Toast.LENGTH_SHORT).show();
            // The return is needed because finish only schedules closing; without it, `render`
            // would run with a null college.
            finish(); return;
        }
        ((TextView) findViewById(R.id.college_title)).setText(college.name);
        render();
        // Must follow `render`, which is what adds the cards to container.
        GlassAnim.staggerEntrance(container);
    }

    private void render() {
        container.removeAllViews();

        // ── Card 1: बुनियादी जानकारी ──────────────────────────────────
        LinearLayout infoCard = card();
        addTitle(infoCard, "🏛️ " + college.name, 16);
        addLine(infoCard, "📍 शहर: " + college.city);
        addLine(infoCard, "🗺️ जिला: " + college.district);
        addLine(infoCard, "🏷️ प्रकार: " + college.type);
        addLine(infoCard, "🏛️ सरकारी महाविद्यालय, राजस्थान");
        container.addView(infoCard);

        // ── Card 2: उपलब्ध डिग्रियाँ ──────────────────────────────────
        LinearLayout degCard = card();
        addTitle(degCard, "🎓 उपलब्ध डिग्रियाँ", 15);

        TextView tap = new TextView(this);
        tap.setText("किसी डिग्री पर टैप करें — सेमेस्टर व सिलेबस देखें");
        tap.setTextColor(0xFFB0B0B8);
        tap.setTextSize(12f);
        tap.setPadding(0, dp(4), 0, dp(8));
        degCard.addView(tap);

        // Each entry is a short name. A match gives a gold, tappable row such as 📘 B.A. — 3 years,
        // and no match gives a grey, inert row with just the name.
        for (String degId : college.degrees) {
            CollegeData.Degree deg = CollegeData.findDegree(this, degId);
            TextView tv = new TextView(this);
            tv.setText((deg != null ? "📘 " : "📙 ") + degId + (deg != null ? " — " + deg.duration : ""));
            tv.setTextColor(deg != null ? 0xFFF0D060 : 0xFFB0B0B8);
            tv.setTextSize(14f);
            tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
            tv.setPadding(dp(12), dp(10), dp(12), dp(10));
            tv.setBackgroundResource(R.drawable.glass_card_3d);
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-1, -2);
            tlp.setMargins(0, 0, 0, dp(8));
            tv.setLayoutParams(tlp);
            if (deg != null) {
                tv.setClickable(true); tv.setFocusable(true);
                tv.setOnClickListener(v -> {
                    Intent i = new Intent(this, DegreeDetailActivity.class);
                    // Passes the Degree's id, not the short name shown on the row.
                    i.putExtra("degree_id", deg.id);
                    startActivity(i);
                });
            }
            degCard.addView(tv);
        }
        container.addView(degCard);

        // ── Card 3: प्रवेश जानकारी ────────────────────────────────────
        LinearLayout admCard = card();
        addTitle(admCard, "📝 प्रवेश जानकारी", 15);
        addLine(admCard, "राजस्थान के सरकारी कॉलेजों में प्रवेश मेरिट के आधार पर होता है।");
        addLine(admCard, "12वीं के अंकों के आधार पर कट-ऑफ जारी होती है।");
        TextView admLink = new TextView(this);
        admLink.setText("🔔 प्रवेश अलर्ट देखें →");
        admLink.setTextColor(0xFFD4AF37); admLink.setTextSize(14f);
        admLink.setTypeface(admLink.getTypeface(), Typeface.BOLD);
        admLink.setPadding(0, dp(10), 0, dp(4));
        admLink.setClickable(true); admLink.setFocusable(true);
        admLink.setOnClickListener(v -> startActivity(new Intent(this, JobAlertsActivity.class)));
        admCard.addView(admLink);
        container.addView(admCard);

        // ── Card 4: सब्सक्राइब / मेरे कॉलेज अपडेट पाएँ ────────────────
        LinearLayout subCard = card();
        addTitle(subCard, "🔔 अपडेट सूचनाएँ", 15);

        final SharedPreferences sp = getSharedPreferences("psc_college_subs", MODE_PRIVATE);
        final String subKey = "sub_" + college.id;
        // A one-element array, so the click lambda can update the flag it captures.
        final boolean[] subscribed = { sp.getBoolean(subKey, false) };

        TextView subBtn = new TextView(this);
        subBtn.setGravity(Gravity.CENTER);
        subBtn.setTextSize(15f); subBtn.setTypeface(subBtn.getTypeface(), Typeface.BOLD);
        subBtn.setPadding(dp(14), dp(12), dp(14), dp(12));
        subBtn.setClickable(true); subBtn.setFocusable(true);
        updateSubBtn(subBtn, subscribed[0]);
        subBtn.setOnClickListener(v -> {
            // Flips the stored value rather than the in-memory flag, so the button and preferences
            // stay in step; apply writes in the background.
            subscribed[0] = !sp.getBoolean(subKey, false);
            sp.edit().putBoolean(subKey, subscribed[0]).apply();
            updateSubBtn(subBtn, subscribed[0]);
            Toast.makeText(this, subscribed[0] ? "✅ इस कॉलेज के अपडेट मिलेंगे" : "सूचनाएँ बंद की गईं",
                    Toast.LENGTH_SHORT).show();
        });
        subCard.addView(subBtn);
        container.addView(subCard);
    }

    /**
     * When subscribed, the button shows a muted turn-off label on the plain card background; when
     * not subscribed, it shows the call-to-action on the glow selector.
     */
    private void updateSubBtn(TextView btn, boolean isSub) {
        btn.setText(isSub ? "🔕 सूचनाएँ बंद करें" : "🔔 इस कॉलेज के अपडेट पाएँ");
        btn.setTextColor(isSub ? 0xFFB0B0B8 : 0xFFF5F7FF);
        btn.setBackgroundResource(isSub ? R.drawable.glass_card_3d : R.drawable.glow_button_selector);
    }

    private LinearLayout card() {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackgroundResource(R.drawable.glass_card_3d);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, 0, 0, dp(12));
        c.setLayoutParams(lp);
        c.setPadding(dp(14), dp(14), dp(14), dp(14));
        // Every card gets the press animation, including cards with nothing to tap.
        GlassAnim.pressScale(c);
        return c;
    }
    private void addTitle(LinearLayout c, String text, int sp) {
        TextView tv = new TextView(this);
        tv.setText(text); tv.setTextColor(0xFFFFFFFF); tv.setTextSize(sp);
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD); tv.setPadding(0, 0, 0, dp(8));
        c.addView(tv);
    }
    private void addLine(LinearLayout c, String text) {
        TextView tv = new TextView(this);
        tv.setText(text); tv.setTextColor(0xFFD4AF37); tv.setTextSize(14f);
        tv.setPadding(0, dp(3), 0, dp(3));
        c.addView(tv);
    }
    /**
     * Rounds to the nearest pixel: at density 2.75, 14 dp is 38.5 → 39, whereas ChecklistCard's dp
     * truncates.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
