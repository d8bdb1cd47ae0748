/*
 * Runs a three-step first-launch wizard whose whole UI is built in code. onCreate builds a fixed
 * frame of header, step label, title, subtitle, a step container and a navigation row, and
 * renderStep then empties and refills the container and nav row for the current step. Choices live
 * in fields (step, examIdx, langIdx, hoursIdx, savedName) rather than in views, so each rebuild
 * restores the selection from them. Step 0 advances only after onNext1 checks the name and exam,
 * step 1 picks language and daily hours, and step 2 shows a summary. onFinish stores the chosen
 * labels through OnboardingManager, sets the app language, applies any referral code and replaces
 * the task with MainActivity.
 */
package com.wellevex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

/**
 * FIRST-TIME 3-STEP ONBOARDING WIZARD (plain Java).
 * ─────────────────────────────────────────────────────────────────────────────
 * Pure native Android Views built in code.
 *
 * Screens (tap NEXT / PREV):
 *   Step 1 — Name input + Target Exam selection + optional referral code
 *   Step 2 — Language preference + Daily hours selection
 *   Step 3 — Summary card + "Start" button
 *
 * On finish: saves preferences, marks onboarding done, → MainActivity.
 */
public class OnboardingActivity extends Activity {

    // ── Colors ────────────────────────────────────────────────────────────────
    private static final int DARK    = 0xFF0A0A0F;
    private static final int CARD    = 0xFF14141C;
    private static final int CARD_BORDER = 0xFF2A2A35;
    private static final int WHITE   = 0xFFF5F7FF;
    private static final int GRAY    = 0xFFAAB3D6;
    private static final int GOLD    = 0xFFF5B83D;
    private static final int ELECTRIC= 0xFF2A4BD7;
    private static final int ROYAL   = 0xFF1A2A6C;

    // ── Wizard state ──────────────────────────────────────────────────────────
    private int step = 0;
    /**
     * Recreated on every render of step 0. onFinish still reads the most recent instances after
     * they have been removed from the screen, because a detached EditText keeps its text.
     */
    private EditText nameInput, referralInput;

    private int    examIdx  = -1;   // -1 = not selected
    /**
     * Indexes LANGS. onFinish maps 1 to the "en" locale and any other value to "hi".
     */
    private int    langIdx  =  0;
    /**
     * Defaults to index 1 of HOURS, so the second hours chip is already highlighted the first time
     * step 1 is shown.
     */
    private int    hoursIdx =  1;
    /**
     * Holds the last name that passed onNext1's check. It is empty until the user first advances
     * and refills the name box when they come back to step 0.
     */
    private String savedName = "";

    // ── Data ──────────────────────────────────────────────────────────────────
    private static final String[][] EXAMS = {
        {"📋","SSC"}, {"🏛️","UPSC"}, {"🌰","RPSC"}, {"📝","REET"},
        {"🏦","Banking"}, {"🚂","Railway"}, {"🩺","NEET"}, {"⚙️","JEE"},
        {"👮","Police"}, {"🎓","Teaching"}, {"🛡️","Defence"}, {"📚","Other"}
    };
    /**
     * As in EXAMS, each row is {emoji, label}. A chip shows both on two lines, but only the label
     * at index 1 is shown in the summary and saved.
     */
    private static final String[][] LANGS = {
        {"🇮🇳","हिंदी"}, {"🔤","English"}
    };
    private static final String[][] HOURS = {
        {"⏰","1 घंटा"}, {"⏰","2 घंटे"}, {"⏰","3 घंटे"}, {"⏰","4+ घंटे"}
    };

    // ── Views ─────────────────────────────────────────────────────────────────
    private LinearLayout stepContainer;
    private LinearLayout navRow;
    private TextView     stepLabel, titleView, subView;

    /**
     * Each list holds one chip per item of its array, in array order, so a chip's list position
     * equals its item index. Each build clears and refills its list so refreshChips and the
     * selection indices stay aligned.
     */
    private final List<TextView> examChips  = new ArrayList<>();
    private final List<TextView> langChips  = new ArrayList<>();
    private final List<TextView> hoursChips = new ArrayList<>();

    /**
     * This dispatcher is created and owned by this Activity. onBackPressed forwards system back
     * presses to it, so the callback registered in onCreate decides what back does.
     */
    private final OnBackPressedDispatcher backDispatcher = new OnBackPressedDispatcher();

    // ─────────────────────────────────────────────────────────────────────────
    // ON CREATE
    // ─────────────────────────────────────────────────────────────────────────
    /** Applies the user's saved language to this Activity's base context. */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageManager.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back press goes to the previous wizard step, and exits the wizard
        // on the first step.
        backDispatcher.addCallback(new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                if (step > 0) { step--; renderStep(); } else finish();
            }
        });
        TapSparkle.install(this);

        // ── Root scroll ──────────────────────────────────────────────────────
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundResource(R.drawable.glass_bg_navy);
        // Fill-viewport stretches the content to at least the screen height when the step is
        // short.
        scroll.setFillViewport(true);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(24);
        root.setPadding(pad, dp(40), pad, dp(32));
        // The ScrollView is a FrameLayout, so its child takes FrameLayout params. The child wraps
        // its height so it can grow past the screen and scroll.
        scroll.addView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Header
        TextView header = new TextView(this);
        header.setText("\ud83d\udcda EXAMPLE ACADEMY");
        header.setTextSize(15);
        header.setTextColor(GOLD);
        header.setTypeface(header.getTypeface(), Typeface.BOLD);
        header.setGravity(Gravity.CENTER);
        root.addView(header);

        // Step label
        stepLabel = new TextView(this);
        stepLabel.setTextSize(13);
        stepLabel.setTextColor(GRAY);
        stepLabel.setGravity(Gravity.CENTER);
        stepLabel.setPadding(0, dp(10), 0, 0);
        root.addView(stepLabel);

        // Title
        titleView = new TextView(this);
        titleView.setTextSize(24);
        titleView.setTextColor(WHITE);
        titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(0, dp(14), 0, 0);
        root.addView(titleView);

        // Subtitle
        subView = new TextView(this);
        subView.setTextSize(14);
        subView.setTextColor(GRAY);
        subView.setGravity(Gravity.CENTER);
        subView.setPadding(0, dp(8), 0, 0);
        root.addView(subView);

        // Step container (content changes per step)
        stepContainer = new LinearLayout(this);
        stepContainer.setOrientation(LinearLayout.VERTICAL);
        stepContainer.setPadding(0, dp(20), 0, 0);
        LinearLayout.LayoutParams scParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        root.addView(stepContainer, scParams);

        // Nav button row
        navRow = new LinearLayout(this);
        navRow.setOrientation(LinearLayout.HORIZONTAL);
        navRow.setGravity(Gravity.CENTER_VERTICAL);
        navRow.setPadding(0, dp(28), 0, 0);
        root.addView(navRow);

        setContentView(scroll);
        EdgeToEdgeFix.apply(this);

        // Screen entrance animation.
        try {
            View ct = findViewById(android.R.id.content);
            if (ct != null) ct.startAnimation(AnimationUtils
                    .loadAnimation(this, R.anim.screen_in));
        } catch (Exception e) { /* never block onboarding */ }

        // The first render comes last because renderStep writes into stepLabel, titleView,
        // subView, stepContainer and navRow, which must all exist by then.
        renderStep();
    }

    @Override
    public void onBackPressed() {
        backDispatcher.onBackPressed();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // RENDER
    // ─────────────────────────────────────────────────────────────────────────
    private void renderStep() {
        // Clearing both containers makes every render a full rebuild. Without it, the previous
        // step's views and buttons would stay stacked above the new ones.
        stepContainer.removeAllViews();
        navRow.removeAllViews();
        // Shows the zero-based step as a one-based count out of 3. For example, step 1 renders "2
        // / 3".
        stepLabel.setText("\u0938\u094d\u091f\u0947\u092a " + (step + 1) + " / 3");

        // ── Titles & nav buttons ─────────────────────────────────────────
        if (step == 0) {
            titleView.setText("\ud83d\ude4f \u0938\u094d\u0935\u093e\u0917\u0924 \u0939\u0948!");
            subView.setText("\u0905\u092a\u0928\u093e \u0928\u093e\u092e \u092c\u0924\u093e\u090f\u0902 \u0914\u0930 \u0932\u0915\u094d\u0937\u094d\u092f \u092a\u0930\u0940\u0915\u094d\u0937\u093e \u091a\u0941\u0928\u0947\u0902");
            buildStep1();
            // Step 0 gets no on-screen back button. Leaving it is left to the system back press,
            // which finishes the Activity.
            buildNav(false, "\u0906\u0917\u0947 \u092c\u0922\u093c\u0947\u0902 \u27a1", this::onNext1);
        } else if (step == 1) {
            titleView.setText("\u2699\ufe0f \u0905\u092a\u0928\u0940 \u092a\u0938\u0902\u0926 \u092c\u0924\u093e\u090f\u0902");
            subView.setText("\u092d\u093e\u0937\u093e \u0914\u0930 \u0930\u094b\u091c\u093c \u0915\u093e \u092a\u0922\u093c\u093e\u0908 \u0915\u093e \u0938\u092e\u092f \u091a\u0941\u0928\u0947\u0902");
            buildStep2();
            buildNav(true, "\u0906\u0917\u0947 \u092c\u0922\u093c\u0947\u0902 \u27a1", this::onNext2);
        } else {
            titleView.setText("\ud83c\udf89 \u0924\u0948\u092f\u093e\u0930 \u0939\u0948\u0902!");
            subView.setText("\u0906\u092a\u0915\u0940 \u091c\u093e\u0928\u0915\u093e\u0930\u0940 \u0938\u0939\u0940 \u0939\u0948?");
            buildStep3();
            // The last step's main button runs onFinish instead of moving to another step.
            buildNav(true, "\ud83d\ude80 \u0936\u0941\u0930\u0942 \u0915\u0930\u0947\u0902", this::onFinish);
        }
        // Stagger the freshly-mounted step children for an entrance animation.
        try { GlassAnim.staggerEntrance(stepContainer); } catch (Exception e) { /* never block */ }
    }

    // ── Step 1: Name + Exam ───────────────────────────────────────────────────
    private void buildStep1() {
        // Name input
        stepContainer.addView(sectionLabel("\u0906\u092a\u0915\u093e \u0928\u093e\u092e"));
        nameInput = new EditText(this);
        nameInput.setHint("\u0905\u092a\u0928\u093e \u0928\u093e\u092e \u0932\u093f\u0916\u0947\u0902");
        nameInput.setHintTextColor(GRAY);
        nameInput.setTextColor(WHITE);
        nameInput.setTextSize(16);
        nameInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        nameInput.setSingleLine(true);
        nameInput.setBackgroundResource(R.drawable.glass_pill_3d);
        nameInput.setPadding(dp(16), dp(16), dp(16), dp(16));
        // Restores the last accepted name when the user returns to step 0 from step 1.
        if (!savedName.isEmpty()) nameInput.setText(savedName);
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nlp.bottomMargin = dp(8);
        stepContainer.addView(nameInput, nlp);

        // Exam selection
        stepContainer.addView(sectionLabel("\u0932\u0915\u094d\u0937\u094d\u092f \u092a\u0930\u0940\u0915\u094d\u0937\u093e \u091a\u0941\u0928\u0947\u0902 \ud83c\udfaf"));
        // The list is cleared before the grid is rebuilt, so index 0 is again the first exam chip
        // and no stale chips from an earlier render remain.
        examChips.clear();
        // Three columns over twelve exams give four full rows. A tap stores the index and repaints
        // only the chip backgrounds instead of rebuilding the whole step.
        addChipGrid(EXAMS, 3, examChips, examIdx, idx -> {
            examIdx = idx;
            refreshChips(examChips, examIdx);
        });

        // Referral code (optional), prefilled with a pending code if any
        stepContainer.addView(sectionLabel("\ud83c\udf81 Referral Code (\u0939\u094b \u0924\u094b \u0932\u093f\u0916\u0947\u0902 \u2014 optional)"));
        referralInput = new EditText(this);
        referralInput.setHint("\u091c\u0948\u0938\u0947: PSC-A3K9P2");
        referralInput.setHintTextColor(GRAY);
        referralInput.setTextColor(WHITE);
        referralInput.setTextSize(16);
        referralInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        referralInput.setSingleLine(true);
        referralInput.setAllCaps(true);
        referralInput.setBackgroundResource(R.drawable.glass_pill_3d);
        referralInput.setPadding(dp(16), dp(16), dp(16), dp(16));
        // The pending code refills the box on every render of step 0. This replaces whatever was
        // typed there before the user left the step.
        String pendingRef = ReferralManager.getPendingCode(this);
        if (!pendingRef.isEmpty()) referralInput.setText(pendingRef);
        // Reuses nlp, so the referral box gets the same full width and 8dp bottom margin as the
        // name box.
        stepContainer.addView(referralInput, nlp);
    }

    private void onNext1() {
        // Trimming makes a name of only spaces count as empty.
        String n = nameInput.getText().toString().trim();
        if (n.isEmpty()) { Toast.makeText(this, "\u0915\u0943\u092a\u092f\u093e \u0905\u092a\u0928\u093e \u0928\u093e\u092e \u0932\u093f\u0916\u0947\u0902 \ud83d\ude4f", Toast.LENGTH_SHORT).show(); return; }
        // The name is stored before the exam check, so a valid name is kept even when the exam
        // check then stops the step.
        savedName = n;
        if (examIdx < 0) { Toast.makeText(this, "\u0915\u0943\u092a\u092f\u093e \u090f\u0915 \u092a\u0930\u0940\u0915\u094d\u0937\u093e \u091a\u0941\u0928\u0947\u0902 \ud83c\udfaf", Toast.LENGTH_SHORT).show(); return; }
        // This is the only place step becomes 1 from step 0. Any later step can therefore rely on
        // a non-empty savedName and an examIdx of at least 0.
        step = 1;
        renderStep();
    }

    // ── Step 2: Language + Hours ──────────────────────────────────────────────
    private void buildStep2() {
        // Language
        stepContainer.addView(sectionLabel("\u092a\u0938\u0902\u0926\u0940\u0926\u093e \u092d\u093e\u0937\u093e \ud83d\udde3\ufe0f"));
        langChips.clear();
        // Two columns for two languages give a single row.
        addChipGrid(LANGS, 2, langChips, langIdx, idx -> {
            langIdx = idx;
            refreshChips(langChips, langIdx);
        });

        // Gap
        TextView gap = new TextView(this); gap.setHeight(dp(8));
        stepContainer.addView(gap);

        // Hours
        stepContainer.addView(sectionLabel("\u0930\u094b\u091c\u093c \u0915\u093f\u0924\u0928\u0947 \u0918\u0902\u091f\u0947 \u092a\u0922\u093c\u0947\u0902\u0917\u0947? \u23f0"));
        hoursChips.clear();
        // Four hours options in two columns give two rows of two.
        addChipGrid(HOURS, 2, hoursChips, hoursIdx, idx -> {
            hoursIdx = idx;
            refreshChips(hoursChips, hoursIdx);
        });
    }

    /**
     * No check is needed here because langIdx and hoursIdx start with valid defaults and a tap can
     * only set them to a chip's own index.
     */
    private void onNext2() {
        // langIdx and hoursIdx are already tracked
        step = 2;
        renderStep();
    }

    // ── Step 3: Summary ───────────────────────────────────────────────────────
    private void buildStep3() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.glass_card_3d);
        card.setPadding(dp(18), dp(18), dp(18), dp(18));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        stepContainer.addView(card, clp);

        // Prefers savedName, then the current text of the name box, then a fixed default label
        // when both are empty.
        String name = savedName.isEmpty() ? (nameInput != null ? nameInput.getText().toString().trim() : "") : savedName;
        card.addView(summaryRow("👤", "\u0928\u093e\u092e", name.isEmpty() ? "\u0935\u093f\u0926\u094d\u092f\u093e\u0930\u094d\u0925\u0940" : name));
        // examIdx is at least 0 here, because step 2 is reached only through step 1, and step 1
        // only through onNext1's exam check.
        card.addView(summaryRow("🎯", "\u0932\u0915\u094d\u0937\u094d\u092f \u092a\u0930\u0940\u0915\u094d\u0937\u093e", EXAMS[examIdx][1]));
        card.addView(summaryRow("🗣️", "\u092d\u093e\u0937\u093e", LANGS[langIdx][1]));
        card.addView(summaryRow("⏰", "\u0930\u094b\u091c\u093c \u092a\u0922\u093c\u093e\u0908", HOURS[hoursIdx][1]));
    }

    private void onFinish() {
        // Resolves the name the same way as the summary, so the saved name matches what the user
        // just confirmed.
        String finalName = savedName.isEmpty() ? (nameInput != null ? nameInput.getText().toString().trim() : "") : savedName;
        if (finalName.isEmpty()) finalName = "\u0935\u093f\u0926\u094d\u092f\u093e\u0930\u094d\u0925\u0940";

        // Saves the display labels from index 1 of each array, not the indices. For example,
        // examIdx 1 stores "UPSC".
        OnboardingManager.save(this,
            finalName,
            EXAMS[examIdx][1],
            LANGS[langIdx][1],
            HOURS[hoursIdx][1]
        );
        // The stored language label and the locale are set separately. Index 1 ("English") selects
        // "en", and every other index selects "hi".
        LanguageManager.setLang(this, langIdx == 1 ? "en" : "hi");

        // Apply a referral code typed here, or else the stored pending code.
        try {
            // A code typed on step 0 takes priority. The stored pending code is used only when the
            // box is empty or was never built.
            String code = (referralInput != null) ? referralInput.getText().toString().trim() : "";
            if (code.isEmpty()) code = ReferralManager.getPendingCode(this);
            if (!code.isEmpty()) {
                // The callback's ok flag is not checked, so its message is toasted whether the
                // code was accepted or not.
                ReferralManager.applyReferralCode(this, code, (ok, message) -> {
                    try { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }
                    catch (Exception e) { /* safe */ }
                });
            }
        } catch (Exception e) { /* optional — never blocks onboarding */ }

        Toast.makeText(this, "\u0936\u0941\u092d\u0915\u093e\u092e\u0928\u093e\u090f\u0902, " + finalName + "! \ud83c\udf89", Toast.LENGTH_SHORT).show();

        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK removes this Activity and any others in the task, so
        // back from MainActivity cannot return to the wizard.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // Overriding the transition right after startActivity replaces the default animation with
        // the rise-in and fade-out pair.
        overridePendingTransition(R.anim.rise_in, R.anim.fade_out);
        // Finishing here also ends the wizard when the flags above are not applied by the system.
        finish();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // HELPERS
    // ─────────────────────────────────────────────────────────────────────────
    private TextView sectionLabel(String text) {
        // Builds the gold, bold heading placed above each input or chip grid. The 10dp top and
        // bottom padding separates the sections.
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(16);
        tv.setTextColor(GOLD);
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        tv.setPadding(0, dp(10), 0, dp(10));
        return tv;
    }

    /**
     * Lays out one summary line as three TextViews in a row: the emoji, a gray label followed by a
     * colon, and the value in bold white.
     */
    private LinearLayout summaryRow(String emoji, String label, String value) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(7), 0, dp(7));

        TextView icon = new TextView(this);
        icon.setText(emoji + " ");
        icon.setTextSize(16);
        row.addView(icon);

        TextView lbl = new TextView(this);
        lbl.setText(label + ":  ");
        lbl.setTextSize(15);
        lbl.setTextColor(GRAY);
        row.addView(lbl);

        TextView val = new TextView(this);
        val.setText(value);
        val.setTextSize(15);
        val.setTextColor(WHITE);
        val.setTypeface(val.getTypeface(), Typeface.BOLD);
        row.addView(val);

        return row;
    }

    /**
     * Adds items to stepContainer as rows of cols chips each, appends every chip to store in item
     * order, and highlights the one at selected. cols must be positive, because i % cols with 0
     * would throw an ArithmeticException.
     */
    private void addChipGrid(String[][] items, int cols, List<TextView> store,
                              int selected, IntConsumer onSelect) {
        LinearLayout row = null;
        for (int i = 0; i < items.length; i++) {
            // A new row starts at every multiple of cols. With cols 3, items 0, 3, 6 and 9 each
            // open a row, and i = 0 always creates one, so row is never null at the addView below.
            if (i % cols == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rp.bottomMargin = dp(10);
                // Each row is added to the container as soon as it is created, so rows appear in
                // order before their chips are filled in.
                stepContainer.addView(row, rp);
            }
            // A final copy of i is captured, because the lambda cannot use the changing loop
            // variable.
            final int idx = i;
            TextView chip = new TextView(this);
            chip.setText(items[i][0] + "\n" + items[i][1]);
            chip.setGravity(Gravity.CENTER);
            chip.setTextSize(15);
            chip.setTextColor(WHITE);
            chip.setMinHeight(dp(64));
            chip.setPadding(dp(6), dp(12), dp(6), dp(12));
            // The highlight comes from the stored index, so a rebuilt grid shows the earlier
            // choice. An index of -1 highlights nothing.
            chip.setBackgroundResource(
                i == selected ? R.drawable.tab_active_glass : R.drawable.chip_glass);
            chip.setOnClickListener(v -> onSelect.accept(idx));
            GlassAnim.pressScale(chip);   // press animation

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            // Only chips after the first in a row get a 10dp left gap, so the rows stay flush with
            // both edges.
            if (i % cols != 0) lp.leftMargin = dp(10);
            row.addView(chip, lp);
            store.add(chip);
        }
    }

    /**
     * Repaints every chip's background so that only the one at selected looks active. This relies
     * on the list order matching item order.
     */
    private void refreshChips(List<TextView> chips, int selected) {
        for (int i = 0; i < chips.size(); i++) {
            chips.get(i).setBackgroundResource(
                i == selected ? R.drawable.tab_active_glass : R.drawable.chip_glass);
        }
    }

    private GradientDrawable chipBg(boolean active) {
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(dp(14));
        gd.setColor(active ? ELECTRIC : CARD);
        gd.setStroke(dp(1), active ? GOLD : CARD_BORDER);
        return gd;
    }

    /**
     * Fills navRow with an optional back button and the main button.
     */
    private void buildNav(boolean showBack, String nextLabel, Runnable onNext) {
        if (showBack) {
            TextView back = new TextView(this);
            back.setText("\u2b05 \u092a\u0940\u091b\u0947");
            back.setTextSize(16);
            back.setTextColor(GRAY);
            back.setGravity(Gravity.CENTER);
            back.setPadding(dp(8), dp(16), dp(8), dp(16));
            // The guard keeps step from going below 0. The button is shown only when step is above
            // 0, so it normally moves back one step and re-renders.
            back.setOnClickListener(v -> { if (step > 0) { step--; renderStep(); } });
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            blp.rightMargin = dp(10);
            navRow.addView(back, blp);
        }

        TextView next = new TextView(this);
        next.setText(nextLabel);
        next.setTextSize(17);
        next.setTextColor(WHITE);
        next.setTypeface(next.getTypeface(), Typeface.BOLD);
        next.setGravity(Gravity.CENTER);
        next.setPadding(dp(8), dp(16), dp(8), dp(16));
        next.setBackgroundResource(R.drawable.glow_button_selector);
        next.setOnClickListener(v -> onNext.run());
        GlassAnim.pressScale(next);   // press animation

        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, showBack ? 2 : 1);
        navRow.addView(next, nlp);
    }

    private int dp(int value) {
        // Scales by the screen density and truncates toward zero. For example, dp(24) at density
        // 2.625 gives 63.0 and returns 63, and at density 1.5 dp(7) gives 10.5 and returns 10.
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
