/*
 * Runs a timed multiple-choice mock exam across three screens built in code: setup, test, and
 * result with review. Setup picks an exam category and a question count. startTest then loads and
 * filters questions on a background thread and shuffles them with a seed kept per resume slot.
 * beginTestUi sizes the answer arrays and offers to resume a saved run. During the test,
 * navigation, the palette, the countdown and auto-save share userAnswers, markedReview, currentQ
 * and timeLeftMs, and saveAnswer must run before currentQ changes. submitTest scores the run once,
 * guarded by root, writes to several stores, and the result and review screens are drawn from the
 * same arrays.
 */
package com.wellevex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance keeps all test state while setContentView swaps whole screens, so the result and
 * review screens read the same questions and userAnswers that the test screen filled.
 */
public class MockTestActivity extends Activity {

    // ═══ Back handler ═══
    private final androidx.activity.OnBackPressedDispatcher backDispatcher =
            new androidx.activity.OnBackPressedDispatcher();

    /**
     * Routes the system back press through the private dispatcher instead of finishing directly.
     */
    @Override public void onBackPressed() { backDispatcher.onBackPressed(); }

    @Override protected void onCreate(Bundle s) {
        // Apply theme before the views are created
        ThemeHelper.apply(this);

        // The theme is applied before super.onCreate so that the views created afterwards pick it
        // up.
        super.onCreate(s);
        // The callback is created enabled, so every back press reaches it for the life of the
        // activity.
        backDispatcher.addCallback(new androidx.activity.OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // A non-empty question list plus a non-null root means a test screen is live;
                // buildTestUI sets root and submitTest clears it, so after submission, or on the
                // setup screen, back closes the activity without asking.
                if (questions != null && !questions.isEmpty() && root != null) {
                    new AlertDialog.Builder(MockTestActivity.this)
                            .setTitle("टेस्ट छोड़ें?")
                            .setMessage("तुम्हारी progress lost ho jayegi!")
                            .setPositiveButton("छोड़ो", (d,w) -> finish())
                            .setNegativeButton("जारी रखो", null)
                            .show();
                } else finish();
            }
        });
        // The setup screen comes first; no questions are loaded until the start button is pressed.
        showSetupScreen();
    }

    // ═══ Setup ═══
    private static final String[] EXAMS = {
        "ssc","banking","upsc","railway","police","defence",
        "teaching","other","rajasthan","neet","jee","statepsc",
        "medical","commerce","ba","school","gk"
    };
    /**
     * Parallel to EXAMS by index, so examLabel finds the display name at the same position as the
     * category id; both arrays must keep the same length and order.
     */
    private static final String[] EXAM_NAMES = {
        "SSC","Banking","UPSC","Railway","Police","Defence",
        "Teaching","Other","राजस्थान","NEET","JEE","State PSC",
        "Medical","Commerce","BA","School","GK"
    };

    /**
     * Starts as the first category, matching the exam button that is first drawn as selected.
     */
    private String selectedExam = "ssc";
    /**
     * Starts at 25, matching the first count button drawn as selected.
     */
    private int questionCount = 25;
    /**
     * Replaced by loadQuestions with a subList of the shuffled bank; beginTestUi sizes the answer
     * arrays to its length.
     */
    private List<Question> questions = new ArrayList<>();
    /**
     * Holds one entry per question: -1 when unanswered, otherwise the option index 0–3, which is
     * also the RadioButton id used in showQuestion.
     */
    private int[] userAnswers;
    /**
     * Review flags, parallel to userAnswers; they only change the palette colour and play no part
     * in scoring.
     */
    private boolean[] markedReview;
    private int currentQ = 0;
    /**
     * The language bar currently attached to the question area, kept so showQuestion can remove it
     * before attaching a new one.
     */
    private android.view.View mLangBar;
    private android.widget.LinearLayout mQArea;
    /**
     * timeLeftMs is updated on every timer tick and read by auto-save and by startTimer, so a
     * restarted timer resumes from the last tick.
     */
    private long totalTimeMs, timeLeftMs;
    /**
     * Wall-clock start time, so the time shown on the result screen includes any time spent in
     * dialogs.
     */
    private long testStartTime;

    @Override
    protected void attachBaseContext(android.content.Context base) {
        // Lets LanguageManager wrap the base context before any resources or strings are read from
        // it.
        super.attachBaseContext(LanguageManager.wrap(base));
    }

    /**
     * Rebuilds the whole setup screen from scratch; it is also used by the "again" button on the
     * result screen.
     */
    private void showSetupScreen() {
        ScrollView sv = new ScrollView(this);
        LinearLayout p = new LinearLayout(this);
        p.setOrientation(LinearLayout.VERTICAL);
        p.setPadding(dp(20), dp(20), dp(20), dp(20));
        sv.addView(p);

        p.addView(title("🎯 Mock Test Pro"));
        p.addView(subtitle("Real exam jaisa experience — timer, negative marking, detailed result"));

        // ── Exam Selection ──
        p.addView(sectionLabel("परीक्षा चुनें:"));
        GridLayout examGrid = new GridLayout(this);
        // Two columns, so the category buttons fill rows of two.
        examGrid.setColumnCount(2);
        // The lambdas capture this array; the loop fills it before any click can fire, so every
        // slot is set when a handler runs.
        Button[] examBtns = new Button[EXAMS.length];
        for (int i = 0; i < EXAMS.length; i++) {
            final int idx = i;
            // Only index 0 is drawn as active at build time.
            Button btn = examBtn(true, EXAM_NAMES[i], i == 0);
            // A click stores the category and restyles every button, so exactly one is drawn as
            // active.
            btn.setOnClickListener(v -> {
                selectedExam = EXAMS[idx];
                for (int j = 0; j < examBtns.length; j++) {
                    styleExamBtn(examBtns[j], j == idx);
                }
            });
            examBtns[i] = btn;
            examGrid.addView(btn);
        }
        p.addView(examGrid);

        // ── Question Count ──
        p.addView(sectionLabel("कितने प्रश्न?"));
        LinearLayout countRow = new LinearLayout(this);
        countRow.setOrientation(LinearLayout.HORIZONTAL);
        // Fixed three choices; counts and countBtns share indices 0–2.
        Button[] countBtns = new Button[3];
        int[] counts = {25, 50, 100};
        for (int i = 0; i < 3; i++) {
            final int c = counts[i];
            Button btn = examBtn(false, c + " प्रश्न", i == 0);
            btn.setOnClickListener(v -> {
                questionCount = c;
                // Maps the chosen count back to its button index: 25 gives 0, 50 gives 1 and 100
                // gives 2, so only that button is restyled as active.
                for (int j = 0; j < countBtns.length; j++) styleExamBtn(countBtns[j], j == (c == 25 ? 0 : c == 50 ? 1 : 2));
            });
            countBtns[i] = btn;
            countRow.addView(btn);
        }
        p.addView(countRow);

        // ── Info ──
        p.addView(infoBox("⏱ समय: 1 प्रश्न = 1 मिनट\n➖ Negative marking: -0.25\n📊 Result me weak topics + suggestions"));

        // ── Start ──
        Button startBtn = new Button(this);
        startBtn.setText("🚀 टेस्ट शुरू करें");
        startBtn.setTextSize(18);
        startBtn.setTextColor(0xFFFFFFFF);
        startBtn.setBackgroundResource(R.drawable.glow_button_selector);
        LinearLayout.LayoutParams lpStart = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(56));
        lpStart.setMargins(0, dp(16), 0, 0);
        startBtn.setLayoutParams(lpStart);
        // The start button only begins the asynchronous load; the test screen appears later, from
        // startTest's UI-thread callback.
        startBtn.setOnClickListener(v -> startTest());
        GlassAnim.pressScale(startBtn);
        p.addView(startBtn);

        Button back = new Button(this);
        back.setText("← वापस");
        back.setOnClickListener(v -> finish());
        p.addView(back);

        // Replaces the content view entirely, which drops any test or result screen shown before.
        setContentView(sv);
        findViewById(android.R.id.content).startAnimation(
                android.view.animation.AnimationUtils.loadAnimation(this, R.anim.screen_in));
        // Applied after setContentView, since it works on the activity's current window content.
        EdgeToEdgeFix.apply(this);
        GlassAnim.staggerEntrance(p);
    }

    // ═══ LOAD QUESTIONS ═══
    private void startTest() {
        // load questions off the UI thread so the setup screen never freezes
        android.widget.Toast.makeText(this, "प्रश्न लोड हो रहे हैं…",
                android.widget.Toast.LENGTH_SHORT).show();
        // loadQuestions runs here off the UI thread and assigns the questions field and the seed
        // preference from it; all view work waits for runOnUiThread.
        new Thread(() -> {
            boolean ok = loadQuestions();
            runOnUiThread(() -> {
                // If the activity is already closing, no dialog or test screen is shown.
                if (isFinishing()) return;
                // A false return or an empty list offers a retry, which simply calls startTest
                // again with the current selection.
                if (!ok || questions == null || questions.isEmpty()) {
                    // offer retry/back
                    new AlertDialog.Builder(MockTestActivity.this)
                            .setTitle("⚠️ प्रश्न लोड नहीं हुए")
                            .setMessage("चुनी हुई परीक्षा ("+examLabel()+") के प्रश्न लोड नहीं हो पाए। इंटरनेट जांचें या फिर से प्रयास करें।")
                            .setPositiveButton("🔄 पुनः प्रयास करें", (d,w) -> startTest())
                            .setNegativeButton("वापस", (d,w) -> {
                                // stay on setup screen
                            })
                            .setCancelable(true)
                            .show();
                    // The setup screen stays visible; nothing about the test state has changed
                    // yet.
                    return;
                }
                // Reached only with a non-empty question list, which beginTestUi depends on for
                // its array sizes and for showQuestion(0).
                beginTestUi();
            });
        }).start();
    }

    /** Runs on the UI thread once questions are already loaded. */
    private void beginTestUi() {
        // Both arrays are sized to the loaded list, e.g. 60 entries when 100 were asked but only
        // 60 matched the category.
        userAnswers = new int[questions.size()];
        markedReview = new boolean[questions.size()];
        // -1 marks an unanswered question; option ids run from 0 to 3, so -1 can never clash with
        // one.
        for (int i = 0; i < userAnswers.length; i++) userAnswers[i] = -1; // not answered

        currentQ = 0;
        // One minute per question: 25 questions give 1,500,000 ms (25:00) and 100 give 6,000,000
        // ms (1:40:00).
        totalTimeMs = questions.size() * 60 * 1000L; // 1 min per question
        timeLeftMs = totalTimeMs;
        testStartTime = System.currentTimeMillis();

        // The test views are built before the resume dialog so that optionsGroup exists when a
        // restored answer is checked.
        buildTestUI();

        // ═══ Auto-resume: previous incomplete mock test? ═══
        try {
            // Same key format as the slot in loadQuestions, "mock_" + exam + "_" + size, so the
            // saved answers and the shuffle seed refer to the same run.
            final String mkey = mockTestId();
            if (TestAutoSave.has(this, mkey)) {
                // The saved state is read now, before showQuestion(0) below overwrites the slot
                // with the fresh blank answers.
                final TestAutoSave.SavedState ss = TestAutoSave.load(this, mkey);
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.autosave_resume_title))
                        .setMessage(getString(R.string.autosave_resume_msg))
                        .setPositiveButton(getString(R.string.autosave_resume_yes), (d, w) -> {
                            try {
                                // Restores the answer array at the current question count; entries
                                // the saved JSON lacks are up to jsonToAnswers.
                                userAnswers = TestAutoSave.jsonToAnswers(ss.answersJson, questions.size());
                                // Converts saved seconds to milliseconds with a floor of one
                                // second, so a slot saved at 0 s still gives the timer 1000 ms to
                                // run.
                                timeLeftMs = Math.max(1000L, ss.remainingSec * 1000L);
                                // show the restored answer so showQuestion's save keeps it
                                optionsGroup.check(userAnswers[currentQ]);
                            } catch (Exception ignore) {}
                            // Its saveAnswer reads the radio button checked just above, so
                            // userAnswers[0] keeps the restored value instead of being reset to
                            // -1.
                            showQuestion(0);
                            // Resuming restarts the timer from the restored timeLeftMs.
                            startTimer();
                        })
                        .setNegativeButton(getString(R.string.autosave_resume_no), (d, w) -> {
                            // Declining discards the saved slot, so the next launch does not offer
                            // it again.
                            try { TestAutoSave.clear(this, mkey); }
                            catch (Exception ignore) {}
                            // A fresh run keeps the full totalTimeMs set above.
                            startTimer();
                        })
                        .setCancelable(false)
                        .show();
            } else startTimer();
        } catch (Exception e) { try { startTimer(); } catch (Exception ignore) {} }

        // Runs right after the dialog is shown without waiting for a choice, so the first question
        // is already visible behind the dialog.
        showQuestion(0);
    }

    /**
     * Called on a background thread; returns true only when at least one question of the selected
     * category was parsed.
     */
    private boolean loadQuestions() {
        try {
            // The local bilingual bank takes precedence; the bundled asset is read only when no
            // usable local file exists.
            String json = readBilingualLocal();
            if (json == null) json = CatalogStore.readAsset(this, "mock_questions.json");
            if (json == null) return false;
            JSONArray arr = new JSONArray(json);
            List<Question> all = new ArrayList<>();

            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                // Keeps only questions whose category equals the selected exam id, e.g. "ssc".
                if (!selectedExam.equals(obj.optString("category"))) continue;
                Question q = new Question();
                q.question = obj.optString("question");
                q.explanation = obj.optString("explanation", "");
                // A missing topic falls back to a default label, so every question counts toward
                // some topic in the result statistics.
                q.topic = obj.optString("topic", "सामान्य");
                q.category = obj.optString("category");
                // A missing answer defaults to option 0; the value is compared with option indices
                // 0–3.
                q.answer = obj.optInt("answer", 0);
                JSONArray opts = obj.optJSONArray("options");
                // A question with fewer than four options is skipped, and only the first four are
                // read when there are more.
                if (opts == null || opts.length() < 4) continue;
                for (int j = 0; j < 4; j++) q.options[j] = opts.optString(j);
                // English twin, only when the content has it
                String qen = obj.optString("question_en", "").trim();
                // Falls back to the shorter key "q_en" when "question_en" is absent or blank.
                if (qen.isEmpty()) qen = obj.optString("q_en", "").trim();
                q.questionEn = qen;
                q.explanationEn = obj.optString("explanation_en", "");
                JSONArray oen = obj.optJSONArray("options_en");
                // English options are read only when the array exists; otherwise optionsEn keeps
                // its four null entries.
                if (oen != null) for (int j = 0; j < 4; j++) q.optionsEn[j] = oen.optString(j, "");
                all.add(q);
            }
            // An exam with no matching questions counts as a failed load and produces the retry
            // dialog.
            if (all.isEmpty()) return false;
            // The order is seeded per resume slot, so a resumed test gets back the same questions
            // its saved answers belong to.
            String slot = "mock_" + selectedExam + "_" + Math.min(questionCount, all.size());
            // The same preference file also stores best scores and the daily streak written by
            // submitTest.
            SharedPreferences mp = getSharedPreferences("psc_mock", MODE_PRIVATE);
            // An existing resume slot reuses its stored seed; otherwise a new one is taken, e.g.
            // ssc with 25 asked and 18 available uses slot "mock_ssc_18".
            long seed = TestAutoSave.has(this, slot) ? mp.getLong("seed_" + slot, 0) : System.nanoTime();
            // The seed is stored on every load, so a run interrupted later can rebuild its order.
            mp.edit().putLong("seed_" + slot, seed).apply();
            // The same seed applied to the same filtered list gives the same permutation, so
            // restored answers line up with their questions.
            Collections.shuffle(all, new java.util.Random(seed));
            // Takes the first questionCount questions, or all of them when fewer exist: 100 asked
            // with 60 available yields 60.
            questions = all.subList(0, Math.min(questionCount, all.size()));
            return true;
        } catch (Exception e) {
            // Any read or JSON error counts as a failed load.
            return false;
        }
    }

    /** Reads the local bilingual mock bank, if present and non-empty. */
    private String readBilingualLocal() {
        // Returns the file text only when it parses as a non-empty JSON array; any other outcome
        // gives null, so the bundled asset is used.
        try {
            File f = BilingualBankUpdater.getLocalFile(this, "mock_questions.json");
            // A missing or zero-length file counts as absent.
            if (f == null || f.length() == 0) return null;
            java.io.FileInputStream in = new java.io.FileInputStream(f);
            // The buffer is sized to the file length, so the whole file must fit in one int-sized
            // array.
            byte[] buf = new byte[(int) f.length()];
            int off = 0;
            // A single read may return fewer bytes than asked, so the loop keeps going until the
            // buffer is full or the stream reports end of file.
            while (off < buf.length) {
                int r = in.read(buf, off, buf.length - off);
                if (r < 0) break;
                off += r;
            }
            in.close();
            String s = new String(buf, "UTF-8");
            // Parsing here rejects malformed JSON by exception and an empty array by the length
            // check; both give null.
            return new JSONArray(s).length() == 0 ? null : s;
        } catch (Exception e) {
            return null;
        }
    }

    // ═══ TEST UI ═══
    private LinearLayout root;
    /**
     * Filled by buildTestUI and written by showQuestion, updateProgress and the timer.
     */
    private TextView timerView, progressView, qNumView, qTextView;
    /**
     * saveAnswer returns early while this is null, which covers any call made before the first
     * test screen is built.
     */
    private RadioGroup optionsGroup;
    /**
     * Only one countdown is kept; startTimer cancels the previous one before starting another.
     */
    private CountDownTimer timer;
    /**
     * refreshPalette rebuilds this grid only while it is visible.
     */
    private GridLayout paletteGrid;

    /**
     * Assigning root marks a test as live for the back handler and the one-time guard in
     * submitTest.
     */
    private void buildTestUI() {
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundResource(R.drawable.glass_bg_navy);

        // ── Top Bar ──
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setBackgroundColor(0xFF1E3A8A);
        top.setPadding(dp(12), dp(8), dp(12), dp(8));
        top.setGravity(android.view.Gravity.CENTER_VERTICAL);

        timerView = new TextView(this);
        timerView.setTextSize(18);
        timerView.setTextColor(0xFFFFFFFF);
        timerView.setTypeface(null, Typeface.BOLD);
        // Zero width with weight 1 lets the timer take the free space, which pushes the progress
        // text and palette button to the right.
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        timerView.setLayoutParams(tlp);
        top.addView(timerView);

        progressView = new TextView(this);
        progressView.setTextColor(0xFF93C5FD);
        progressView.setTextSize(14);
        top.addView(progressView);

        // ── Palette toggle ──
        Button paletteBtn = new Button(this);
        paletteBtn.setText("📋");
        paletteBtn.setOnClickListener(v -> togglePalette());
        top.addView(paletteBtn);

        root.addView(top);

        // ── Question Palette (hidden by default) ──
        paletteGrid = new GridLayout(this);
        // Five columns, so question buttons wrap into rows of five.
        paletteGrid.setColumnCount(5);
        paletteGrid.setBackgroundColor(0xFF1E293B);
        paletteGrid.setPadding(dp(8), dp(8), dp(8), dp(8));
        // Starts hidden; togglePalette shows it and triggers the first rebuild.
        paletteGrid.setVisibility(View.GONE);
        root.addView(paletteGrid);

        // ── Question Area ──
        ScrollView svQ = new ScrollView(this);
        LinearLayout qArea = new LinearLayout(this);
        qArea.setOrientation(LinearLayout.VERTICAL);
        qArea.setPadding(dp(16), dp(16), dp(16), dp(16));
        // Kept so the bilingual toggle can be attached to and removed from the question area.
        mQArea = qArea;

        qNumView = new TextView(this);
        qNumView.setTextColor(0xFFFBBF24);
        qNumView.setTextSize(14);
        qArea.addView(qNumView);

        qTextView = new TextView(this);
        qTextView.setTextColor(0xFFFFFFFF);
        qTextView.setTextSize(17);
        qTextView.setPadding(0, dp(8), 0, dp(16));
        qArea.addView(qTextView);

        // Filled by showQuestion; each RadioButton id equals its option index.
        optionsGroup = new RadioGroup(this);
        qArea.addView(optionsGroup);

        svQ.addView(qArea);
        // Zero height with weight 1 makes the question area fill the space between the top bar and
        // the navigation row.
        LinearLayout.LayoutParams svlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        svQ.setLayoutParams(svlp);
        root.addView(svQ);

        // ── Navigation ──
        LinearLayout nav = new LinearLayout(this);
        nav.setOrientation(LinearLayout.HORIZONTAL);
        nav.setPadding(dp(8), dp(8), dp(8), dp(8));

        Button prev = navBtn("← पिछला");
        prev.setOnClickListener(v -> {
            // The answer is saved before moving; showQuestion saves again, and the second write
            // stores the same value.
            saveAnswer();
            // On the first question only the save happens and the view stays put.
            if (currentQ > 0) showQuestion(currentQ - 1);
        });
        nav.addView(prev);

        Button review = navBtn("🚩 Review");
        review.setOnClickListener(v -> {
            // Toggles the flag for the question on screen; it has no effect on its answer.
            markedReview[currentQ] = !markedReview[currentQ];
            Toast.makeText(this, markedReview[currentQ] ? "Review के लिए mark किया" : "Mark हटाया",
                    Toast.LENGTH_SHORT).show();
            // Repaints the palette so a purple review marker appears or disappears at once; this
            // does nothing while the palette is hidden.
            refreshPalette();
        });
        nav.addView(review);

        Button next = navBtn("अगला →");
        next.setOnClickListener(v -> {
            saveAnswer();
            // On the last question, next only saves; finishing goes through the submit button.
            if (currentQ < questions.size() - 1) showQuestion(currentQ + 1);
        });
        nav.addView(next);

        Button submit = navBtn("✅ Submit");
        submit.setBackgroundColor(0xFF059669);
        // Submitting asks for confirmation first; only the timer's onFinish submits without
        // asking.
        submit.setOnClickListener(v -> confirmSubmit());
        nav.addView(submit);

        root.addView(nav);
        // The test screen replaces the setup screen in one step.
        setContentView(root);
        findViewById(android.R.id.content).startAnimation(
                android.view.animation.AnimationUtils.loadAnimation(this, R.anim.screen_in));
    }

    /**
     * Saves the outgoing question, switches currentQ, redraws the question and four options in the
     * current language, then refreshes the language bar, the progress count and the palette.
     */
    private void showQuestion(int idx) {
        // Must run before currentQ is reassigned, so the selection on screen is stored under the
        // question it belongs to.
        saveAnswer();
        currentQ = idx;
        Question q = questions.get(idx);
        // Packs both language versions into one JSON object, which the BilingualQ helpers then
        // read for display.
        final JSONObject jq = BilingualQ.wrap(
                q.question, q.options, q.explanation,
                q.questionEn, q.optionsEn, q.explanationEn);
        // Read for each question, so a language change takes effect on the next question shown.
        final boolean en = BilingualQ.isEnglish(this);
        qNumView.setText("प्रश्न " + (idx + 1) + " / " + questions.size() + "  •  " + q.topic);
        qTextView.setText(BilingualQ.text(jq, en));

        // Old buttons are removed and the check cleared, so no checked id from the previous
        // question remains.
        optionsGroup.removeAllViews();
        optionsGroup.clearCheck();
        String[] labels = {"A", "B", "C", "D"};
        for (int i = 0; i < 4; i++) {
            RadioButton rb = new RadioButton(this);
            rb.setText(labels[i] + ". " + BilingualQ.option(jq, i, en));
            rb.setTextColor(0xFFFFFFFF);
            rb.setTextSize(15);
            rb.setPadding(0, dp(8), 0, dp(8));
            // The id equals the option index, so getCheckedRadioButtonId returns 0–3, or -1 when
            // nothing is checked, which matches the userAnswers encoding.
            rb.setId(i);
            // Re-checks the stored answer, so returning to a question shows its earlier choice.
            if (userAnswers[idx] == i) rb.setChecked(true);
            optionsGroup.addView(rb);
        }

        // bilingual toggle on the question area
        try {
            // The previous question's bar is removed first, so at most one bar sits on the
            // question area.
            BilingualToggle.remove(mLangBar, mQArea);
            mLangBar = null;
            // The bar appears only when this question has English content.
            if (mQArea != null && BilingualQ.hasEnglish(jq)) {
                // The binder below changes only the texts of the existing buttons, so the checked
                // option and its id survive a language switch.
                mLangBar = BilingualToggle.attach(
                        this, mQArea, new BilingualToggle.Binder() {
                            @Override
                            public void bind(boolean e) {
                                try {
                                    qTextView.setText(BilingualQ.text(jq, e));
                                    // Children are matched to labels by position; only RadioButton
                                    // children are rewritten.
                                    for (int j = 0; j < optionsGroup.getChildCount(); j++) {
                                        View c = optionsGroup.getChildAt(j);
                                        if (c instanceof android.widget.RadioButton) {
                                            ((android.widget.RadioButton) c).setText(
                                                    labels[j] + ". " + BilingualQ.option(jq, j, e));
                                        }
                                    }
                                } catch (Exception ignore) {}
                            }
                        });
            }
        } catch (Exception ignore) {}

        // Counts saved answers, so the selection just restored for this question is already
        // included.
        updateProgress();
        refreshPalette();
    }

    /**
     * Copies the on-screen selection into userAnswers[currentQ] and writes the whole array plus
     * the remaining seconds to the resume slot.
     */
    private void saveAnswer() {
        // Before the test screen exists there is no selection to save.
        if (optionsGroup == null) return;
        // Returns -1 when no option is checked, so clearing a choice also records the question as
        // unanswered.
        int selected = optionsGroup.getCheckedRadioButtonId();
        userAnswers[currentQ] = selected;
        try {
            // Runs on every navigation, so the resume slot always holds the latest answers.
            TestAutoSave.save(this, mockTestId(),
                    TestAutoSave.answersToJson(userAnswers),
                    (int) (timeLeftMs / 1000L));
        } catch (Exception ignore) {}
    }

    /** Stable id for this mock run's resume slot. */
    private String mockTestId() {
        // For example "mock_ssc_25"; the fallback id applies only if building the string throws.
        try { return "mock_" + selectedExam + "_" + questions.size(); }
        catch (Exception e) { return "mock_default"; }
    }

    /**
     * Counts entries other than -1 in userAnswers and shows them against the total number of
     * questions.
     */
    private void updateProgress() {
        int answered = 0;
        for (int a : userAnswers) if (a != -1) answered++;
        progressView.setText("✅ " + answered + "/" + questions.size());
    }

    // ═══ QUESTION PALETTE ═══
    private void togglePalette() {
        // Flips between visible and gone; refreshPalette is skipped while hidden, so it is called
        // here when the grid opens.
        paletteGrid.setVisibility(paletteGrid.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        if (paletteGrid.getVisibility() == View.VISIBLE) refreshPalette();
    }

    /**
     * Rebuilds every button from scratch; the review flag outranks an answer, so a question that
     * is both marked and answered shows purple.
     */
    private void refreshPalette() {
        if (paletteGrid.getVisibility() != View.VISIBLE) return;
        paletteGrid.removeAllViews();
        for (int i = 0; i < questions.size(); i++) {
            Button b = new Button(this);
            b.setText(String.valueOf(i + 1));
            b.setTextSize(12);
            int color;
            if (markedReview[i]) color = 0xFF7C3AED;
            else if (userAnswers[i] != -1) color = 0xFF059669;
            else color = 0xFF475569;
            // The current question gets a leading marker on top of its colour.
            if (i == currentQ) b.setText("▶" + (i + 1));
            b.setBackgroundColor(color);
            b.setTextColor(0xFFFFFFFF);

            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = dp(52);
            lp.height = dp(44);
            lp.setMargins(dp(3), dp(3), dp(3), dp(3));
            b.setLayoutParams(lp);

            final int idx = i;
            // Jumping through the palette goes through showQuestion, which saves the current
            // answer first.
            b.setOnClickListener(v -> showQuestion(idx));
            paletteGrid.addView(b);
        }
    }

    // ═══ TIMER ═══
    private void startTimer() {
        // Cancelling the previous countdown keeps two timers from both ticking and both calling
        // onFinish.
        if (timer != null) timer.cancel();
        // Counts down from timeLeftMs, so a resume or restart picks up the time remaining, in
        // one-second ticks.
        timer = new CountDownTimer(timeLeftMs, 1000) {
            @Override public void onTick(long ms) {
                // Stored on every tick so that auto-save and any later restart use the latest
                // remaining time.
                timeLeftMs = ms;
                long s = ms / 1000;
                // Hours, minutes and seconds from whole seconds: 3725 s shows 01:02:05.
                timerView.setText(String.format(Locale.US, "⏱ %02d:%02d:%02d",
                        s/3600, (s%3600)/60, s%60));
                // Under 300 seconds the timer text turns red; nothing sets it back.
                if (s < 300) timerView.setTextColor(0xFFF87171); // red when < 5 min
                // checkpoint every 15s
                if (timeLeftMs % 15000 < 1000) {
                    // Ticks arrive about once per second, so one of them usually falls in the
                    // first 1000 ms of each 15-second window: ms = 45,300 gives a remainder of 300
                    // and triggers a save.
                    try {
                        TestAutoSave.save(MockTestActivity.this, mockTestId(),
                                TestAutoSave.answersToJson(userAnswers),
                                (int) (timeLeftMs / 1000L));
                    } catch (Exception ignore) {}
                }
            }
            // Time running out submits without the confirmation dialog.
            @Override public void onFinish() {
                Toast.makeText(MockTestActivity.this, "⏰ समय समाप्त! Auto-submit हो रहा है", Toast.LENGTH_LONG).show();
                submitTest();
            }
        }.start();
    }

    // ═══ SUBMIT ═══
    private void confirmSubmit() {
        // Saving first makes the unanswered count include the selection currently on screen.
        saveAnswer();
        int unanswered = 0;
        for (int a : userAnswers) if (a == -1) unanswered++;
        // Cancelling leaves the test running; the timer keeps going behind the dialog.
        new AlertDialog.Builder(this)
                .setTitle("टेस्ट submit करें?")
                .setMessage("कुल: " + questions.size() + "\n✅ Answered: " + (questions.size() - unanswered) + "\n❓ Unanswered: " + unanswered)
                .setPositiveButton("Submit", (d, w) -> submitTest())
                .setNegativeButton("रुको", null)
                .show();
    }

    /**
     * Scores the run once, clears the resume slot, stores mistakes, best score, streak, history
     * and gamification data, then shows the result.
     */
    private void submitTest() {
        // root is cleared once a test is submitted, so the test is scored only once and back no
        // longer asks for confirmation.
        if (root == null) return;
        // Cleared before any other work, so a second call from onFinish or a repeated tap returns
        // at the guard above.
        root = null;
        // Cancelled here, so onFinish cannot submit a second time.
        if (timer != null) timer.cancel();
        // Stores the last on-screen selection; the clear just below then removes the slot that
        // this save wrote.
        saveAnswer();
        // clear auto-save slot — test is complete
        try { TestAutoSave.clear(this, mockTestId()); }
        catch (Exception ignore) {}

        int correct = 0, wrong = 0, skipped = 0;
        // Maps each topic to {correct, total}; the totals cover skipped questions too.
        Map<String, int[]> topicStats = new HashMap<>();

        for (int i = 0; i < questions.size(); i++) {
            Question q = questions.get(i);
            int[] ts = topicStats.get(q.topic);
            if (ts == null) { ts = new int[]{0,0}; topicStats.put(q.topic, ts); }
            ts[1]++; // total

            // Each question falls into exactly one bucket: -1 is skipped, a match with q.answer is
            // correct, anything else is wrong.
            if (userAnswers[i] == -1) { skipped++; }
            else if (userAnswers[i] == q.answer) { correct++; ts[0]++; } // ts[0] = correct in topic
            else { wrong++; }
        }

        // Save wrong/skipped to MistakeBook together with the English twin
        for (int i = 0; i < questions.size(); i++) {
            Question q = questions.get(i);
            // Skipped and wrong questions go to different MistakeBook calls; correct ones are not
            // stored.
            if (userAnswers[i] == -1) {
                MistakeBook.saveUnattemptedEn(this, q.question, q.options, q.answer,
                        q.explanation, examLabel(), q.topic, "Mock: " + examLabel(),
                        q.questionEn, q.optionsEn, q.explanationEn);
            } else if (userAnswers[i] != q.answer) {
                MistakeBook.saveWrongEn(this, q.question, q.options, q.answer,
                        q.explanation, examLabel(), q.topic, "Mock: " + examLabel(),
                        q.questionEn, q.optionsEn, q.explanationEn);
            }
        }

        // A wrong answer costs 0.25 and a skip costs nothing: 18 correct, 4 wrong and 3 skipped
        // give 18 − 1.0 = 17.0.
        double score = correct - (wrong * 0.25); // negative marking
        int total = correct + wrong;
        // Accuracy counts only attempted questions: 18 out of 22 attempted gives 81.8%; with none
        // attempted it is 0.
        double pct = total > 0 ? (correct * 100.0) / total : 0;
        long timeTaken = System.currentTimeMillis() - testStartTime;

        // Save best score
        SharedPreferences prefs = getSharedPreferences("psc_mock", MODE_PRIVATE);
        // Best scores are kept per exam and per question count, so a 25-question run never
        // competes with a 100-question one.
        String bestKey = "best_" + selectedExam + "_" + questions.size();
        // Defaults to -1 when no best exists: a first score of 0 or -0.5 sets a record, while
        // -1.25 does not, and -1 is then kept.
        float prevBest = prefs.getFloat(bestKey, -1);
        // Only a strictly higher score counts as a new record.
        boolean newRecord = (float) score > prevBest;
        prefs.edit().putFloat(bestKey, Math.max((float) score, prevBest)).apply();

        // Streak tracking
        long today = System.currentTimeMillis() / (1000 * 60 * 60 * 24);
        // today is whole days since the epoch in UTC; a run on day N+1 after day N adds one to the
        // streak, a gap resets it to 1, and another run on the same day changes nothing.
        long lastDay = prefs.getLong("last_mock_day", -1);
        int streak = prefs.getInt("mock_streak", 0);
        if (lastDay != today) {
            if (lastDay == today - 1) streak++;
            else streak = 1;
            prefs.edit().putLong("last_mock_day", today).putInt("mock_streak", streak).apply();
        }

        // Also record into the shared history.
        // Guarded so a failure here can never break the result screen.
        try {
            // The total passed here is the number of attempted questions, not the question count.
            QuizHistory.record(this, "mock_" + selectedExam, examLabel(),
                    "", correct, total);
        } catch (Exception ignore) {}

        // Gamification: award XP, sync leaderboard, check badges —
        // all inside try/catch so it can never crash the completed test.
        try {
            // Every completed mock awards 50 XP; the return value tells whether a level was gained
            // and is shown in the toast.
            boolean leveledUp = GamificationManager.addXP(this, 50, "mock_complete");
            // Publish the leaderboard score only when XP > 0.
            try {
                // The guest label is used unless the signed-in user has a non-blank name.
                String uName = "अतिथि";
                try {
                    org.json.JSONObject u = new AuthManager(this).currentUser();
                    if (u != null) {
                        String n = u.optString("name", "").trim();
                        if (!n.isEmpty()) uName = n;
                    }
                } catch (Exception ig) {}
                // Publishes to the leaderboard only when the XP read is above 0.
                int ldrXp = LeaderboardManager.readXpDefensive(this);
                if (ldrXp > 0) {
                    LeaderboardManager.saveScore(this, uName, ldrXp, "🎮 क्विज़");
                    LeaderboardManager.pushScore(this, uName, ldrXp, "🎮 क्विज़");
                }
            } catch (Exception ignore) {}
            // The returned badge labels are appended to the toast, one line each.
            java.util.List<String> newBadges = GamificationManager.checkAndAwardBadges(this);
            StringBuilder sb = new StringBuilder();
            sb.append("+50 XP 🎮");
            if (leveledUp) sb.append("  •  ⬆️ ")
                    .append(GamificationManager.levelLabel(GamificationManager.getLevel(this)));
            for (String bLabel : newBadges) sb.append("\n🏅 नई उपलब्धि: ").append(bLabel);
            Toast.makeText(this, sb.toString(), Toast.LENGTH_LONG).show();
        } catch (Exception ignore) {}

        // The result screen is built last, after all stores are written.
        showResult(correct, wrong, skipped, score, pct, timeTaken, topicStats, newRecord, streak);
    }

    /**
     * Looks up the display name at the same index; an id missing from EXAMS is returned unchanged.
     */
    private String examLabel() {
        for (int i = 0; i < EXAMS.length; i++) if (EXAMS[i].equals(selectedExam)) return EXAM_NAMES[i];
        return selectedExam;
    }

    // ═══ RESULT + REVIEW ═══
    private void showResult(int correct, int wrong, int skipped, double score, double pct,
                             long timeTaken, Map<String, int[]> topicStats, boolean newRecord, int streak) {
        // Draws the score card, performance message, topic bars and weak-topic list, records the
        // attempt, then adds the review, analysis, again and home buttons.
        ScrollView sv = new ScrollView(this);
        LinearLayout p = new LinearLayout(this);
        p.setOrientation(LinearLayout.VERTICAL);
        p.setPadding(dp(20), dp(20), dp(20), dp(20));
        p.setBackgroundResource(R.drawable.glass_bg_navy);
        sv.addView(p);

        // ── Score Card ──
        String emoji = newRecord ? "🏆 नया रिकॉर्ड!" : "📊 टेस्ट रिजल्ट";
        p.addView(title(emoji));

        LinearLayout scoreCard = card();
        // The score keeps two decimals for the quarter marks and is shown against the total
        // question count, e.g. "17.00 / 25".
        scoreCard.addView(bigStat("स्कोर", String.format(Locale.US, "%.2f", score) + " / " + questions.size()));

        LinearLayout statsRow = new LinearLayout(this);
        statsRow.setOrientation(LinearLayout.HORIZONTAL);
        statsRow.addView(miniStat("✅ सही", String.valueOf(correct), "#059669"));
        statsRow.addView(miniStat("❌ गलत", String.valueOf(wrong), "#DC2626"));
        statsRow.addView(miniStat("⏭ छोड़े", String.valueOf(skipped), "#6B7280"));
        scoreCard.addView(statsRow);

        LinearLayout statsRow2 = new LinearLayout(this);
        statsRow2.setOrientation(LinearLayout.HORIZONTAL);
        statsRow2.addView(miniStat("🎯 Accuracy", String.format(Locale.US, "%.0f%%", pct), "#2563EB"));
        // Splits the elapsed milliseconds into minutes and seconds: 754,321 ms shows as 12:34.
        long mins = timeTaken / 60000, secs = (timeTaken % 60000) / 1000;
        statsRow2.addView(miniStat("⏱ समय", String.format(Locale.US, "%d:%02d", mins, secs), "#7C3AED"));
        statsRow2.addView(miniStat("🔥 Streak", streak + " दिन", "#EA580C"));
        scoreCard.addView(statsRow2);

        p.addView(scoreCard);

        // ── Performance Message ──
        String msg;
        // The tiers use accuracy over attempted questions, so 81.8% falls in the second tier (75
        // and above).
        if (pct >= 90) msg = "🌟 शानदार!\nExam-ready ho! Bas revision jaari rakho.";
        else if (pct >= 75) msg = "💪 बहुत बढ़िया!\nThodi aur practice se top karoge.";
        else if (pct >= 60) msg = "👍 अच्छा प्रयास!\nWeak topics par focus karo.";
        else if (pct >= 40) msg = "📚 मेहनत जारी रखो!\nConcepts revise karo, phir test do.";
        else msg = "🎯 हार मत मानो!\nBasic se shuru karo, roz practice karo.";
        p.addView(infoBox(msg));

        // ── Topic-wise Weak Areas ──
        p.addView(sectionLabel("📈 Topic-wise Performance:"));
        // Sorted by topic accuracy in ascending order, so the weakest topics are listed first.
        List<Map.Entry<String, int[]>> sorted = new ArrayList<>(topicStats.entrySet());
        Collections.sort(sorted, (a, b) -> {
            double pa = a.getValue()[1] > 0 ? (a.getValue()[0] * 100.0 / a.getValue()[1]) : 0;
            double pb = b.getValue()[1] > 0 ? (b.getValue()[0] * 100.0 / b.getValue()[1]) : 0;
            return Double.compare(pa, pb);
        });

        StringBuilder weakTopics = new StringBuilder();
        for (Map.Entry<String, int[]> e : sorted) {
            int tc = e.getValue()[0], tt = e.getValue()[1];
            double pCt = tt > 0 ? (tc * 100.0 / tt) : 0;
            // Names longer than 35 characters are cut to 35 and followed by an ellipsis, both in
            // the bar and in the suggestion list.
            String topicName = e.getKey().length() > 35 ? e.getKey().substring(0, 35) + "..." : e.getKey();

            LinearLayout topicRow = topicBar(topicName + " (" + tc + "/" + tt + ")", pCt);
            p.addView(topicRow);

            // A topic below 60% counts as weak: 2 of 4 (50%) is listed, 3 of 5 (60%) is not.
            if (pCt < 60) {
                if (weakTopics.length() > 0) weakTopics.append(", ");
                weakTopics.append(topicName);
            }
        }

        if (weakTopics.length() > 0) {
            p.addView(sectionLabel("💡 तुम्हारे लिए सुझाव:"));
            // Turns the comma-joined list into one bullet per line; a topic name that itself
            // contains ", " is split across two bullets.
            p.addView(infoBox("इन topics को revise karo:\n• " + weakTopics.toString().replace(", ", "\n• ")));
        }

        // ── Review Button ──
        Button review = new Button(this);
        review.setText("📝 उत्तर देखो (Review)");
        review.setTextColor(0xFFFFFFFF);
        review.setBackgroundColor(0xFF1E40AF);
        review.setOnClickListener(v -> showReview());
        review.setBackgroundResource(R.drawable.glow_button_selector);
        review.setOnClickListener(v -> showReview());
        GlassAnim.pressScale(review);
        p.addView(review);

        // ── This attempt, recorded for Test History; Detailed analysis opens TestResultActivity
        // with it ──
        String attempt = null;
        // Builds the attempt record; any JSON error leaves attempt null, and the result screen
        // still opens.
        try {
            JSONObject result = new JSONObject();
            String tName = examLabel() + " • " + questions.size() + " प्रश्न";
            result.put("testName", tName);
            // exam slug (e.g. "ssc")
            result.put("examId", selectedExam);
            result.put("totalQ", questions.size());
            result.put("correct", correct);
            result.put("wrong", wrong);
            result.put("skipped", skipped);
            result.put("score", score);
            result.put("accuracy", pct);
            result.put("timeTakenSec", timeTaken / 1000);
            // topic -> {correct,total} map
            JSONObject topicScores = new JSONObject();
            for (Map.Entry<String, int[]> te : topicStats.entrySet()) {
                JSONObject ts = new JSONObject();
                ts.put("correct", te.getValue()[0]);
                ts.put("total", te.getValue()[1]);
                topicScores.put(te.getKey(), ts);
            }
            result.put("topicScores", topicScores);
            // subject-wise (single subject for a single mock exam)
            JSONObject subjectScores = new JSONObject();
            JSONObject subj = new JSONObject();
            subj.put("correct", correct);
            subj.put("total", questions.size());
            subjectScores.put(examLabel(), subj);
            result.put("subjectScores", subjectScores);
            // The attempt is recorded here, and the same string is kept as last_recorded for
            // TestResultActivity.
            TestAnalysis.recordAttempt(this, result);
            attempt = result.toString();
            // TestResultActivity finds it recorded and doesn't record it again.
            getSharedPreferences("psc_test_result", MODE_PRIVATE).edit()
                    .putString("last_recorded", attempt).apply();
        } catch (Exception ignore) {}
        // Null when building the record failed; the analysis screen then receives a null extra.
        final String attemptJson = attempt;
        Button analysis = new Button(this);
        analysis.setText("📊 Detailed Analysis");
        analysis.setTextColor(0xFFFFFFFF);
        analysis.setBackgroundColor(0xFF7C3AED);
        analysis.setOnClickListener(v -> startActivity(new Intent(this, TestResultActivity.class)
                .putExtra("attempt", attemptJson)));
        p.addView(analysis);

        Button again = new Button(this);
        again.setText("🔄 फिर से टेस्ट दो");
        // Returns to setup; the old questions stay in place until the next load replaces them.
        again.setOnClickListener(v -> showSetupScreen());
        p.addView(again);

        Button home = new Button(this);
        home.setText("← होम");
        home.setOnClickListener(v -> finish());
        p.addView(home);

        setContentView(sv);
        findViewById(android.R.id.content).startAnimation(
                android.view.animation.AnimationUtils.loadAnimation(this, R.anim.screen_in));
    }

    /**
     * Lists every question with its status, the options with the correct answer and the user's
     * wrong choice marked, and the explanation when there is one, each card with its own language
     * toggle.
     */
    private void showReview() {
        ScrollView sv = new ScrollView(this);
        LinearLayout p = new LinearLayout(this);
        p.setOrientation(LinearLayout.VERTICAL);
        p.setPadding(dp(16), dp(16), dp(16), dp(16));
        p.setBackgroundResource(R.drawable.glass_bg_navy);
        sv.addView(p);

        p.addView(title("📝 उत्तर समीक्षा"));

        String[] labels = {"A", "B", "C", "D"};
        // The language is read once, so every card starts in the same language.
        final boolean enReview = BilingualQ.isEnglish(this);
        for (int i = 0; i < questions.size(); i++) {
            Question q = questions.get(i);
            final JSONObject jq = BilingualQ.wrap(
                    q.question, q.options, q.explanation,
                    q.questionEn, q.optionsEn, q.explanationEn);
            LinearLayout card = card();
            // The user's answer for this card: -1 when skipped, otherwise an option index compared
            // with q.answer.
            final int ua = userAnswers[i];

            String status;
            if (ua == -1) { status = "⏭ छोड़ा"; }
            else if (ua == q.answer) { status = "✅ सही"; }
            else { status = "❌ गलत"; }

            TextView qn = new TextView(this);
            qn.setText("Q" + (i+1) + ". " + status);
            // Grey for skipped, green for correct, red for wrong, the same cases as the status
            // text.
            qn.setTextColor(ua == -1 ? 0xFF9CA3AF : ua == q.answer ? 0xFF34D399 : 0xFFF87171);
            qn.setTypeface(null, Typeface.BOLD);
            card.addView(qn);

            final TextView qt = new TextView(this);
            qt.setText(BilingualQ.text(jq, enReview));
            qt.setTextColor(0xFFFFFFFF);
            qt.setPadding(0, dp(4), 0, dp(8));
            card.addView(qt);

            final java.util.List<TextView> optViews = new java.util.ArrayList<>();
            for (int j = 0; j < 4; j++) {
                TextView ov = new TextView(this);
                String optText = labels[j] + ". ";
                // The correct option is checked first, so a correct choice shows only the tick and
                // a wrong choice adds a cross on the option picked.
                if (j == q.answer) { optText = "✅ " + optText; ov.setTextColor(0xFF34D399); }
                else if (j == ua) { optText = "❌ " + optText; ov.setTextColor(0xFFF87171); }
                else ov.setTextColor(0xFF9CA3AF);
                ov.setText(optText + BilingualQ.option(jq, j, enReview));
                // Only the correct option is bold.
                ov.setTypeface(null, j == q.answer ? Typeface.BOLD : Typeface.NORMAL);
                optViews.add(ov);
                card.addView(ov);
            }

            final TextView exView;
            // An explanation line is added when either the Hindi text or the English-mode text is
            // non-empty.
            if (!q.explanation.isEmpty() || !BilingualQ.explanation(jq, true).isEmpty()) {
                exView = new TextView(this);
                exView.setText("💡 " + BilingualQ.explanation(jq, enReview));
                exView.setTextColor(0xFFFBBF24);
                exView.setPadding(0, dp(8), 0, 0);
                card.addView(exView);
            } else exView = null;

            try {
                if (BilingualQ.hasEnglish(jq)) {
                    // The binder rebuilds the tick and cross prefixes with the same rules as the
                    // loop above, so switching language keeps the markings.
                    BilingualToggle.Binder rb = new BilingualToggle.Binder() {
                        @Override
                        public void bind(boolean e) {
                            try {
                                qt.setText(BilingualQ.text(jq, e));
                                for (int j = 0; j < optViews.size(); j++) {
                                    String t = labels[j] + ". ";
                                    if (j == q.answer) t = "✅ " + t;
                                    else if (j == ua) t = "❌ " + t;
                                    optViews.get(j).setText(t + BilingualQ.option(jq, j, e));
                                }
                                if (exView != null)
                                    exView.setText("💡 " + BilingualQ.explanation(jq, e));
                            } catch (Exception ignore) {}
                        }
                    };
                    // Each card gets its own toggle, so a language switch changes only that card.
                    BilingualToggle.attach(this, card, rb);
                }
            } catch (Exception ignore) {}
            p.addView(card);
        }

        Button back = new Button(this);
        back.setText("← वापस");
        // Back from the review closes the activity rather than returning to the result screen.
        back.setOnClickListener(v -> finish());
        p.addView(back);

        setContentView(sv);
        findViewById(android.R.id.content).startAnimation(
                android.view.animation.AnimationUtils.loadAnimation(this, R.anim.screen_in));
    }

    // ═══ HELPERS ═══
    private TextView title(String s) {
        // A centred, bold 24sp heading used at the top of each screen.
        TextView tv = new TextView(this);
        tv.setText(s); tv.setTextSize(24); tv.setTextColor(0xFFFFFFFF);
        tv.setTypeface(null, Typeface.BOLD); tv.setGravity(android.view.Gravity.CENTER);
        tv.setPadding(0, dp(8), 0, dp(8));
        return tv;
    }

    private TextView subtitle(String s) {
        TextView tv = new TextView(this);
        tv.setText(s); tv.setTextSize(14); tv.setTextColor(0xFF93C5FD);
        tv.setGravity(android.view.Gravity.CENTER); tv.setPadding(0, 0, 0, dp(16));
        return tv;
    }

    private TextView sectionLabel(String s) {
        TextView tv = new TextView(this);
        tv.setText(s); tv.setTextSize(16); tv.setTextColor(0xFFFBBF24);
        tv.setTypeface(null, Typeface.BOLD); tv.setPadding(0, dp(16), 0, dp(8));
        return tv;
    }

    private TextView infoBox(String s) {
        TextView tv = new TextView(this);
        tv.setText(s); tv.setTextSize(14); tv.setTextColor(0xFFE0E7FF);
        tv.setBackgroundColor(0xFF1E293B); tv.setPadding(dp(16), dp(12), dp(16), dp(12));
        // A background drawable replaces the colour set above.
        tv.setBackgroundResource(R.drawable.glass_card_3d);
        // Padding is set again because setting a background drawable can replace the view's
        // padding with the drawable's own.
        tv.setPadding(dp(16),dp(12),dp(16),dp(12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Full width with 8dp above and below, so boxes stacked in a column stay apart.
        lp.setMargins(0, dp(8), 0, dp(8)); tv.setLayoutParams(lp);
        return tv;
    }

    /**
     * A vertical container for one score or review block, styled like the info box.
     */
    private LinearLayout card() {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackgroundColor(0xFF1E293B); c.setPadding(dp(16), dp(16), dp(16), dp(16));
        c.setBackgroundResource(R.drawable.glass_card_3d);
        // Padding is set again after the background drawable for the same reason as in infoBox.
        c.setPadding(dp(16),dp(16),dp(16),dp(16));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(8), 0, dp(8)); c.setLayoutParams(lp);
        return c;
    }

    /**
     * Label and value on two lines in one centred bold view.
     */
    private TextView bigStat(String label, String value) {
        TextView tv = new TextView(this);
        tv.setText(label + "\n" + value);
        tv.setTextSize(20); tv.setTextColor(0xFFFFFFFF);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setGravity(android.view.Gravity.CENTER); tv.setPadding(0, dp(8), 0, dp(8));
        return tv;
    }

    /**
     * Zero width with weight 1, so the three stats in a row share its width equally; hexColor must
     * be a format Color.parseColor accepts, such as "#059669".
     */
    private TextView miniStat(String label, String value, String hexColor) {
        TextView tv = new TextView(this);
        tv.setText(label + "\n" + value);
        tv.setTextSize(14); tv.setTextColor(Color.parseColor(hexColor));
        tv.setTypeface(null, Typeface.BOLD);
        tv.setGravity(android.view.Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        tv.setLayoutParams(lp); tv.setPadding(dp(4), dp(8), dp(4), dp(8));
        return tv;
    }

    /**
     * A label with the rounded percentage over a 0–100 bar.
     */
    private LinearLayout topicBar(String topicName, double pct) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, dp(4), 0, dp(4));

        TextView label = new TextView(this);
        label.setText(topicName + " — " + String.format(Locale.US, "%.0f%%", pct));
        label.setTextColor(0xFFFFFFFF); label.setTextSize(13);
        row.addView(label);

        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        // The bar truncates while the label rounds: 66.7% shows as 67% in the label but fills the
        // bar to 66.
        bar.setProgress((int) pct);
        bar.setProgressDrawable(getDrawable(R.drawable.progress_glass));
        bar.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(8)));
        row.addView(bar);
        return row;
    }

    /**
     * isGrid chooses the layout params: grid cells use weighted columns of zero width, and row
     * buttons use a weight of 1 in a LinearLayout.
     */
    private Button examBtn(boolean isGrid, String text, boolean selected) {
        Button b = new Button(this);
        b.setText(text); b.setTextSize(15);
        styleExamBtn(b, selected);
        if (isGrid) {
            GridLayout.LayoutParams glp = new GridLayout.LayoutParams();
            // Each column takes an equal share of the grid width.
            glp.width = 0; glp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            glp.setMargins(dp(4), dp(4), dp(4), dp(4)); b.setLayoutParams(glp);
        } else {
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            llp.setMargins(dp(4), dp(4), dp(4), dp(4)); b.setLayoutParams(llp);
        }
        GlassAnim.pressScale(b);
        return b;
    }

    /**
     * Active and inactive states differ only in the background drawable; the text stays white
     * either way.
     */
    private void styleExamBtn(Button b, boolean active) {
        if (active) {
            b.setBackgroundResource(R.drawable.glow_button_selector);
        } else {
            b.setBackgroundResource(R.drawable.glass_card_3d);
        }
        b.setTextColor(0xFFFFFFFF);
    }

    /**
     * Weight 1 at zero width gives the four navigation buttons equal widths.
     */
    private Button navBtn(String text) {
        Button b = new Button(this);
        b.setText(text); b.setTextSize(13); b.setTextColor(0xFFFFFFFF);
        b.setBackgroundResource(R.drawable.glass_card_3d);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        lp.setMargins(dp(2), 0, dp(2), 0); b.setLayoutParams(lp);
        return b;
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel: at density 1.5, dp(3) gives 4.5 + 0.5
     * = 5.
     */
    private int dp(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override protected void onDestroy() {
        // Stops the countdown so that no tick or onFinish runs once the activity is destroyed.
        if (timer != null) timer.cancel();
        super.onDestroy();
    }

    // ═══ DATA CLASS ═══
    static class Question {
        /**
         * category holds the exam id the question matched in loadQuestions.
         */
        String question, explanation, topic, category;
        /**
         * Always four slots; loadQuestions fills all four or skips the question.
         */
        String[] options = new String[4];
        /**
         * The index of the correct option, compared with userAnswers entries and RadioButton ids.
         */
        int answer;
        // bilingual twin (populated only when EN content exists)
        String questionEn = "", explanationEn = "";
        /**
         * Stays four nulls when the source has no options_en array.
         */
        String[] optionsEn = new String[4];
    }
}
