/*
 * Runs a daily multiple-choice quiz built from JSON question banks in the quiz-data assets, with a
 * per-bank cache-directory copy as fallback. Loading runs on a background thread: the bank index
 * is parsed, shuffled with a Random seeded from the local date, and a few distinct questions are
 * drawn from each bank until the daily count is met. Play shows one question at a time with its
 * four options in a fresh random order and a 60-second countdown, and both taps and timeouts go
 * through one answer handler that scores and reveals the explanation. After the last question the
 * result view shows score, accuracy and the most-missed topics, and records history, streak, XP,
 * leaderboard score, badges and revision progress.
 */
package com.wellevex.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Daily quiz: a day-seeded set of questions picked from the bundled quiz-data banks.
 * Shuffled options, 60 s per question, instant correct/wrong with explanation,
 * +30 XP, weak-topic summary and badges on the result screen.
 */
public class DailyQuizActivity extends Activity {

    /**
     * Upper bound only: if the banks hold too few usable distinct questions, the day's quiz can be
     * shorter than this.
     */
    private static final int DAILY_COUNT = 10;   // questions per day
    /**
     * Only used to derive the per-bank cap: 10 / 5 gives at most 2 questions from each bank before
     * moving to the next one.
     */
    private static final int BANKS_PER_DAY = 5;  // pick from multiple bank files for variety

    /**
     * One parsed question; answer is an index 0..3 into options, and parseBankFile keeps a
     * question only when exactly four options exist and the answer is in that range.
     */
    private static final class Q {
        String category;
        String topic;
        String question;
        String[] options = new String[4];
        int answer;
        String explanation;
    }

    /**
     * Every field starts as an empty string so later isEmpty checks never meet null; parseIndex
     * fills them from the index entry.
     */
    private static final class Bank {
        String id = "", title = "", exam = "", subject = "", topic = "", file = "";
    }

    private View mLoading, mSetup, mPlay, mResult;
    private TextView mLoadingText;
    private ProgressBar mLoadingBar;

    /**
     * Today's questions in play order; mIndex points at the current one, and mScore and mCorrect
     * are always incremented together on a right answer.
     */
    private final List<Q> mQuiz = new ArrayList<>();
    private int mIndex = 0, mScore = 0, mCorrect = 0;
    /**
     * Wrong-answer counts per topic label; insertion order is kept so that, after the stable sort
     * in showResult, topics with equal counts stay in the order they were first missed.
     */
    private final Map<String, Integer> mWrongTopics = new LinkedHashMap<>();

    private CountDownTimer mTimer;
    private TextView mTimerView, mExplainView, mWeakView, mAccuracyView;
    private Button mNextBtn;
    private final Random mRand = new Random();
    private final List<Button> mOptBtns = new ArrayList<>();
    /**
     * Maps a displayed button slot to the original option index, e.g. {2,0,3,1} means the first
     * button shows options[2]; rebuilt for each question.
     */
    private int[] mOptOrder = {0, 1, 2, 3};

    @Override
    protected void attachBaseContext(Context base) { super.attachBaseContext(LanguageManager.wrap(base)); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz);
        // Entrance animation is played on the whole content view once, before the panels are
        // looked up.
        findViewById(android.R.id.content).startAnimation(
                AnimationUtils.loadAnimation(this, R.anim.screen_in));
        EdgeToEdgeFix.apply(this);

        mLoading = findViewById(R.id.quiz_loading);
        mSetup = findViewById(R.id.quiz_setup);
        mPlay = findViewById(R.id.quiz_play);
        mResult = findViewById(R.id.quiz_result);
        mLoadingText = findViewById(R.id.quiz_loading_text);
        mLoadingBar = findViewById(R.id.quiz_loading_bar);

        // Custom header: title + streak (inserted next to the loading view)
        try {
            // Adds a title line and a date-plus-streak line at child positions 1 and 2 of the
            // loading panel's parent; any failure, such as a parent that is not a LinearLayout or
            // has too few children, is swallowed so the screen still opens without the header.
            android.widget.LinearLayout loadingCol = (android.widget.LinearLayout) mLoading.getParent();
            TextView t = new TextView(this);
            t.setText("\uD83D\uDCDD आज का क्विज़"); t.setTextSize(18f);
            t.setTypeface(t.getTypeface(), android.graphics.Typeface.BOLD);
            t.setTextColor(0xFFD4AF37); t.setGravity(Gravity.CENTER);
            t.setPadding(0, dp(4), 0, 0);
            TextView d = new TextView(this);
            int streak = StreakManager.getStreak(this);
            // The streak suffix is appended only when the stored streak is positive, so a zero
            // streak shows the date alone.
            d.setText(hindiDate() + (streak > 0 ? "  •  \uD83D\uDD25 " + streak + " दिन की स्ट्रीक" : ""));
            d.setTextSize(13f); d.setTextColor(0xFFB0B0B8);
            d.setGravity(Gravity.CENTER); d.setPadding(0, dp(2), 0, dp(8));
            loadingCol.addView(t, 1);
            loadingCol.addView(d, 2);
        } catch (Exception ignored) {}

        findViewById(R.id.quiz_back).setOnClickListener(v -> finish());
        // Retry reruns the whole load; showOnly(mLoading) inside loadDaily hides this button
        // again.
        findViewById(R.id.quiz_retry).setOnClickListener(v -> loadDaily());
        findViewById(R.id.quiz_again).setOnClickListener(v -> replay());
        findViewById(R.id.quiz_close2).setOnClickListener(v -> finish());

        // The play panel's first child is taken to be the content column; the timer goes above the
        // question at index 0, while the explanation and Next button go after the options at the
        // end.
        LinearLayout playContent = (LinearLayout) ((ViewGroup) mPlay).getChildAt(0);
        mTimerView = new TextView(this); mTimerView.setTextSize(14f);
        mTimerView.setTypeface(mTimerView.getTypeface(), android.graphics.Typeface.BOLD);
        mTimerView.setTextColor(0xFFD4AF37); playContent.addView(mTimerView, 0);
        mExplainView = new TextView(this); mExplainView.setTextSize(13f);
        mExplainView.setVisibility(View.GONE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, dp(10), 0, 0); mExplainView.setLayoutParams(lp);
        playContent.addView(mExplainView);
        mNextBtn = new Button(this); mNextBtn.setAllCaps(false);
        mNextBtn.setTextColor(0xFFF5F7FF); mNextBtn.setBackgroundResource(R.drawable.glow_button_selector);
        mNextBtn.setVisibility(View.GONE);
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(-1, -2);
        nlp.setMargins(0, dp(10), 0, 0); mNextBtn.setLayoutParams(nlp);
        // Next is the only way to advance; it stays hidden until onAnswer reveals it.
        mNextBtn.setOnClickListener(v -> nextQuestion());
        GlassAnim.pressScale(mNextBtn);
        playContent.addView(mNextBtn);

        LinearLayout resCol = (LinearLayout) mResult;
        mAccuracyView = new TextView(this); mAccuracyView.setTextSize(15f);
        mAccuracyView.setTypeface(mAccuracyView.getTypeface(), android.graphics.Typeface.BOLD);
        mAccuracyView.setTextColor(0xFFFFFFFF); mAccuracyView.setGravity(Gravity.CENTER);
        // Accuracy and weak-topic lines are inserted at positions 3 and 4 of the result column,
        // between the layout's existing views.
        mAccuracyView.setPadding(0, dp(8), 0, 0); resCol.addView(mAccuracyView, 3);
        mWeakView = new TextView(this); mWeakView.setTextSize(13f);
        mWeakView.setTextColor(0xFFB0B0B8); mWeakView.setGravity(Gravity.CENTER);
        mWeakView.setPadding(dp(16), dp(8), dp(16), 0); resCol.addView(mWeakView, 4);

        ((Button) findViewById(R.id.quiz_again)).setText("\uD83D\uDD04 फिर से");
        ((Button) findViewById(R.id.quiz_close2)).setText("\uD83C\uDFE0 बंद करें");

        // Loading starts immediately; the loading panel stays up until the background pick
        // finishes.
        loadDaily();
    }

    /**
     * Builds "day month year" with Hindi month names; Calendar.MONTH is zero-based, so it indexes
     * the twelve-entry array directly.
     */
    private static String hindiDate() {
        try {
            String[] months = {"जनवरी", "फ़रवरी", "मार्च", "अप्रैल", "मई", "जून",
                    "जुलाई", "अगस्त", "सितंबर", "अक्टूबर", "नवंबर", "दिसंबर"};
            Calendar c = Calendar.getInstance();
            return c.get(Calendar.DAY_OF_MONTH) + " " + months[c.get(Calendar.MONTH)] + " " + c.get(Calendar.YEAR);
        } catch (Exception e) {
            // Fallback numeric day-month-year format if building the Hindi date throws.
            return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date());
        }
    }

    /** Day-seeded integer yyyymmdd so the daily set is stable for today everywhere. */
    private static int daySeed() {
        // Formats today as yyyyMMdd in the device's default time zone and parses it as an int, so
        // every call on the same local day returns the same seed; devices in different zones can
        // be on different days at the same instant.
        try {
            String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
            return Integer.parseInt(day);
        } catch (Exception e) { return 20260101; }
    }

    // ---------- Load + pick by day ----------

    private void loadDaily() {
        // Shows the loading panel and hides the retry button before any work starts.
        showOnly(mLoading);
        mLoadingBar.setIndeterminate(true);
        mLoadingText.setText("आज के सवाल तैयार हो रहे हैं…");
        // The seed is taken once on the UI thread and captured, so the pick cannot straddle
        // midnight and mix two days.
        final int seed = daySeed();
        // Asset reads and JSON parsing run off the main thread; the result is handed back with
        // runOnUiThread because views may only be touched on the UI thread.
        new Thread(() -> {
            List<Q> pool = pickDailyQuestions(seed);
            runOnUiThread(() -> {
                // An empty pool, from missing assets or unparsable banks, shows a retry prompt
                // instead of starting play.
                if (pool.isEmpty()) {
                    mLoadingText.setText("सवाल लोड नहीं हो पाए। पुनः प्रयास करें।");
                    findViewById(R.id.quiz_retry).setVisibility(View.VISIBLE);
                } else {
                    beginQuiz(pool);
                }
            });
        }).start();
    }

    /**
     * Day-seeded pick: shuffle the banks from the index, take a few distinct questions
     * from each until DAILY_COUNT is reached, then shuffle the combined set.
     */
    private List<Q> pickDailyQuestions(int seed) {
        // Any exception below returns whatever was collected so far, so a partial list can still
        // start a quiz.
        List<Q> out = new ArrayList<>();
        try {
            Random r = new Random(seed);
            byte[] indexData = readAssetQuiz("index.json");
            List<Bank> all = parseIndex(indexData);
            if (all.isEmpty()) return out;
            // Both bank order and the within-bank shuffles draw from this one seeded Random, so
            // the same seed and the same bank data yield the same questions.
            Collections.shuffle(all, r);   // same order for whole day (seeded)

            // distinct questions across all, capped per bank for variety
            Set<String> seen = new LinkedHashSet<>();
            // With the constants above, perBank is 2; Math.max keeps it at least 1 should
            // DAILY_COUNT ever be smaller than BANKS_PER_DAY.
            int perBank = Math.max(1, DAILY_COUNT / BANKS_PER_DAY);
            for (Bank b : all) {
                if (out.size() >= DAILY_COUNT) break;
                List<Q> bankQs = loadBankQuestions(b);
                // Empty banks are skipped without consuming random numbers, so they do not shift
                // the picks for later banks.
                if (bankQs.isEmpty()) continue;
                List<Integer> idxs = new ArrayList<>();
                for (int i = 0; i < bankQs.size(); i++) idxs.add(i);
                Collections.shuffle(idxs, r);   // seeded pick within bank → same for everyone today
                int taken = 0;
                for (int i : idxs) {
                    if (taken >= perBank || out.size() >= DAILY_COUNT) break;
                    Q q = bankQs.get(i);
                    String key = q.question;
                    // Duplicates are detected by exact question text across all banks; a repeated
                    // question is skipped and does not count against the bank's cap.
                    if (!seen.add(key)) continue;
                    out.add(q);
                    taken++;
                }
            }
            // Final order uses a separate Random seeded with seed + 1, so it does not depend on
            // how many draws r consumed above.
            Collections.shuffle(out, new Random(seed + 1)); // stable shuffle for today
        } catch (Exception e) { /* return what we have */ }
        return out;
    }

    private List<Q> loadBankQuestions(Bank b) {
        List<Q> qs = new ArrayList<>();
        // Only the last path segment of the indexed file name is used for the asset lookup, e.g.
        // "banks/hist.json" becomes "hist.json" under quiz-data/.
        String key = b.file.contains("/") ? b.file.substring(b.file.lastIndexOf('/') + 1) : b.file;
        byte[] data = readAssetQuiz(key);
        // Payloads of 1000 bytes or less are treated as unusable and not parsed.
        if (data.length > 1000) qs.addAll(parseBankFile(data, b));
        if (qs.isEmpty()) {
            try {
                // Cache fallback file name keeps the full indexed path, sanitised by safeName,
                // e.g. "banks/hist.json" gives quizbank_banks_hist.json; it is tried only when the
                // asset yielded no questions and is held to the same size threshold.
                File f = new File(getCacheDir(), "quizbank_" + safeName(b.file) + ".json");
                if (f.exists() && f.length() > 1000) qs.addAll(parseBankFile(readFile(f), b));
            } catch (Exception ignored) {}
        }
        return qs;
    }

    /**
     * Reads a whole asset into memory; any failure, including a missing file, yields an empty
     * array, which callers treat as no data.
     */
    private byte[] readAssetQuiz(String name) {
        try {
            InputStream in = getAssets().open("quiz-data/" + name);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[16384]; int n;
            while ((n = in.read(buf)) >= 0) bo.write(buf, 0, n);
            in.close(); return bo.toByteArray();
        } catch (Exception e) { return new byte[0]; }
    }

    /**
     * Reads exactly f.length() bytes, looping because read may return fewer bytes than asked;
     * stops early at end of stream.
     */
    private byte[] readFile(File f) {
        try {
            FileInputStream fin = new FileInputStream(f);
            byte[] d = new byte[(int) f.length()]; int off = 0, n;
            while (off < d.length && (n = fin.read(d, off, d.length - off)) >= 0) off += n;
            fin.close(); return d;
        } catch (Exception e) { return new byte[0]; }
    }

    /**
     * Replaces every character outside letters, digits, dot, underscore and hyphen with an
     * underscore, so the bank path becomes a flat file name; null maps to "bank".
     */
    private String safeName(String s) { return s == null ? "bank" : s.replaceAll("[^A-Za-z0-9._-]", "_"); }

    /**
     * Expects a root object with a "banks" array; non-object entries and entries without a "file"
     * are dropped, and a missing title falls back to the file name.
     */
    private List<Bank> parseIndex(byte[] data) {
        List<Bank> out = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(new String(data, "UTF-8"));
            JSONArray arr = root.optJSONArray("banks"); if (arr == null) return out;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i); if (o == null) continue;
                Bank b = new Bank();
                b.id = o.optString("id", ""); b.title = o.optString("title", "");
                b.exam = o.optString("exam", ""); b.subject = o.optString("subject", "");
                b.topic = o.optString("topic", ""); b.file = o.optString("file", "");
                if (!b.file.isEmpty()) { if (b.title.isEmpty()) b.title = b.file; out.add(b); }
            }
        } catch (Exception e) { /* ignore */ }
        return out;
    }

    /**
     * Each question must have a non-empty "q", exactly four "options" and an "answer" in 0..3;
     * malformed entries are skipped rather than failing the bank.
     */
    private List<Q> parseBankFile(byte[] data, Bank bank) {
        List<Q> out = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(new String(data, "UTF-8"));
            JSONArray arr = root.optJSONArray("questions"); if (arr == null) return out;
            // Topic label used for weak-topic stats is the bank's topic, or its title when the
            // topic is empty.
            String topicLabel = bank.topic.isEmpty() ? bank.title : bank.topic;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject qo = arr.optJSONObject(i); if (qo == null) continue;
                JSONArray opts = qo.optJSONArray("options"); if (opts == null || opts.length() != 4) continue;
                Q q = new Q();
                q.category = bank.exam; q.topic = topicLabel;
                q.question = qo.optString("q", "");
                for (int j = 0; j < 4; j++) q.options[j] = opts.optString(j, "");
                q.answer = qo.optInt("answer", -1);
                q.explanation = qo.optString("explanation", "");
                if (q.question.isEmpty() || q.answer < 0 || q.answer >= 4) continue;
                out.add(q);
            }
        } catch (Exception e) { /* ignore */ }
        return out;
    }

    // ---------- Play ----------

    private void replay() { loadDaily(); }

    /**
     * Resets the per-run counters and wrong-topic map before showing the first question, so a
     * replay starts clean.
     */
    private void beginQuiz(List<Q> pool) {
        mQuiz.clear(); mQuiz.addAll(pool);
        mIndex = 0; mScore = 0; mCorrect = 0; mWrongTopics.clear();
        showOnly(mPlay); showQuestion();
    }

    /**
     * Cancels any running countdown first so a previous question's timer cannot fire onAnswer for
     * the new one.
     */
    private void showQuestion() {
        cancelTimer();
        final Q q = mQuiz.get(mIndex);
        mTimerView.setText("⏱️ 60 सेकंड");
        ((TextView) findViewById(R.id.quiz_progress)).setText(
                "सवाल " + (mIndex + 1) + " / " + mQuiz.size() + "   •   स्कोर: " + mScore);
        ((TextView) findViewById(R.id.quiz_question)).setText(q.question);
        // Hiding the Next button is what re-arms onAnswer, whose guard ignores input while Next is
        // visible.
        mExplainView.setVisibility(View.GONE); mNextBtn.setVisibility(View.GONE);

        Integer[] order = {0, 1, 2, 3};
        // Fisher–Yates shuffle of the four option indices using the unseeded mRand, so option
        // order varies between attempts even when the questions do not.
        for (int i = 3; i > 0; i--) { int j = mRand.nextInt(i + 1); int t = order[i]; order[i] = order[j]; order[j] = t; }
        mOptOrder = new int[]{order[0], order[1], order[2], order[3]};
        LinearLayout optionsBox = findViewById(R.id.quiz_options); optionsBox.removeAllViews(); mOptBtns.clear();
        for (int i = 0; i < 4; i++) {
            final int slot = i;
            // Buttons are numbered by slot, not by original option, and each click passes its slot
            // so onAnswer compares against the shuffled position.
            Button b = new Button(this); b.setText((i + 1) + ". " + q.options[mOptOrder[i]]);
            b.setAllCaps(false); b.setBackgroundResource(R.drawable.glass_card_3d); b.setTextColor(0xFFF5F7FF);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.setMargins(0, 6, 0, 6); b.setLayoutParams(lp);
            b.setOnClickListener(v -> onAnswer(q, slot));
            GlassAnim.pressScale(b); mOptBtns.add(b); optionsBox.addView(b);
        }
        GlassAnim.staggerEntrance(optionsBox);
        startTimer(q);
    }

    /**
     * 60 s countdown with one-second ticks; the tick text uses ms / 1000, which truncates toward
     * zero.
     */
    private void startTimer(final Q q) {
        cancelTimer();
        mTimer = new CountDownTimer(60_000, 1000) {
            public void onTick(long ms) { if (mTimerView != null) mTimerView.setText("⏱️ " + (ms / 1000) + " सेकंड"); }
            // Expiry is reported as slot -1, which onAnswer treats as a timeout and scores as
            // wrong.
            public void onFinish() { onAnswer(q, -1); }
        }.start();
    }

    /**
     * Idempotent: clears the reference after cancelling, so repeated calls from showQuestion,
     * onAnswer, showResult and onDestroy do nothing extra.
     */
    private void cancelTimer() { if (mTimer != null) { try { mTimer.cancel(); } catch (Exception ignored) {} mTimer = null; } }

    private void onAnswer(final Q q, int chosen) {
        // A visible Next button means this question is already resolved; this blocks a second tap
        // or a late timer from scoring twice.
        if (mNextBtn.getVisibility() == View.VISIBLE) return;
        cancelTimer();
        // Finds which slot holds the correct original option, e.g. answer 2 with order {2,0,3,1}
        // gives slot 0.
        int correctSlot = -1; for (int i = 0; i < 4; i++) if (mOptOrder[i] == q.answer) { correctSlot = i; break; }
        // A timeout (-1) can never match, so it always counts as wrong; it also matches no button,
        // so only the correct slot is highlighted.
        boolean right = (chosen >= 0 && chosen == correctSlot);
        for (int i = 0; i < mOptBtns.size(); i++) {
            Button b = mOptBtns.get(i); b.setEnabled(false);
            if (i == correctSlot) { b.setBackgroundTintList(ColorStateList.valueOf(0xFF2E7D32)); b.setText("✅ " + b.getText()); }
            else if (i == chosen) { b.setBackgroundTintList(ColorStateList.valueOf(0xFFC62828)); b.setText("❌ " + b.getText()); }
        }
        // Wrong answers are tallied under the question's topic, or under a general label when the
        // topic is empty.
        if (right) { mScore++; mCorrect++; }
        else { String k = (q.topic != null && !q.topic.isEmpty()) ? q.topic : "सामान्य"; Integer ex = mWrongTopics.get(k); mWrongTopics.put(k, (ex == null ? 0 : ex) + 1); }
        ((TextView) findViewById(R.id.quiz_progress)).setText(
                "सवाल " + (mIndex + 1) + " / " + mQuiz.size() + "   •   स्कोर: " + mScore);
        StringBuilder msg = new StringBuilder();
        if (chosen < 0) msg.append("⏱️ समय खत्म! ");
        msg.append(right ? "🎉 सही! " : "❌ गलत। ");
        msg.append("सही उत्तर: ").append(q.options[q.answer]);
        if (q.explanation != null && !q.explanation.isEmpty()) msg.append("\n💡 ").append(q.explanation);
        mExplainView.setText(msg.toString());
        mExplainView.setTextColor(right ? 0xFF81C784 : 0xFFE57373); mExplainView.setVisibility(View.VISIBLE);
        // Button label changes on the last question to lead to the result screen instead of the
        // next question.
        mNextBtn.setText(mIndex + 1 < mQuiz.size() ? "अगला →" : "रिजल्ट देखें 🏁");
        mNextBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Advances the index and either shows the next question or, past the last one, the results.
     */
    private void nextQuestion() {
        mIndex++;
        if (mIndex >= mQuiz.size()) showResult(); else showQuestion();
    }

    private void showResult() {
        cancelTimer(); showOnly(mResult);
        try { AdManager.showRewardedInterstitial(this, () -> {}); } catch (Throwable ignored) {}
        // Total is the actual number of questions played, which can be below DAILY_COUNT.
        int total = mQuiz.size();
        ((TextView) findViewById(R.id.quiz_score)).setText(mScore + " / " + total);
        // Percentage guards against zero questions; e.g. 7 correct of 10 gives 70.0, which falls
        // in the 50–80 remark band.
        double pct = total > 0 ? (100.0 * mCorrect / total) : 0;
        String remark = pct >= 80 ? "शानदार! 🎉" : pct >= 50 ? "अच्छा प्रयास! 💪" : "और मेहनत करें 📚";
        ((TextView) findViewById(R.id.quiz_remark)).setText(remark);
        mAccuracyView.setText("🎯 सटीकता: " + Math.round(pct) + "%  •  सही: " + mCorrect + "/" + total);

        List<Map.Entry<String, Integer>> weak = new ArrayList<>(mWrongTopics.entrySet());
        // Sorts topics by descending miss count; only the first three are listed, each with its
        // count.
        Collections.sort(weak, (a, b) -> b.getValue() - a.getValue());
        if (weak.isEmpty()) mWeakView.setText("📌 कमजोर टॉपिक: कोई नहीं — सब सही! 🌟");
        else { StringBuilder sb = new StringBuilder("📌 कमजोर टॉपिक: "); for (int i = 0; i < Math.min(3, weak.size()); i++) { if (i > 0) sb.append(", "); sb.append(weak.get(i).getKey()).append(" (").append(weak.get(i).getValue()).append(" गलत)"); } mWeakView.setText(sb.toString()); }

        // Each record step sits in its own try so a failure in one does not stop history, streak,
        // XP or revision updates.
        try { QuizHistory.record(this, "daily-quiz", "दैनिक क्विज़", "आज का क्विज़", mScore, total); } catch (Exception ignored) {}
        try { StreakManager.recordOpen(this); } catch (Exception ignored) {}
        try {
            // Every finished run awards a fixed 30 XP; the returned flag says whether the level
            // went up, adding the new level label to the toast.
            boolean leveled = GamificationManager.addXP(this, 30, "daily_quiz");
            try {
                String userLabel = "अतिथि";
                // Leaderboard name defaults to a guest label and uses the signed-in user's trimmed
                // name only when it is non-empty.
                try { JSONObject u = new AuthManager(this).currentUser(); if (u != null) { String n = u.optString("name", "").trim(); if (!n.isEmpty()) userLabel = n; } } catch (Exception ignored) {}
                int localXp = LeaderboardManager.readXpDefensive(this);
                // Score is saved locally and pushed only when the stored XP total is positive.
                if (localXp > 0) { LeaderboardManager.saveScore(this, userLabel, localXp, "🎮 क्विज़"); LeaderboardManager.pushScore(this, userLabel, localXp, "🎮 क्विज़"); }
            } catch (Exception ignored) {}
            // Any newly awarded badges are appended to the XP toast, one per line.
            List<String> nb = GamificationManager.checkAndAwardBadges(this);
            StringBuilder xp = new StringBuilder("+30 XP 🎮");
            if (leveled) xp.append("  •  ⬆️ ").append(GamificationManager.levelLabel(GamificationManager.getLevel(this)));
            for (String b : nb) xp.append("\n🏅 नई उपलब्धि: ").append(b);
            Toast.makeText(this, xp.toString(), Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {}
        try { RevisionManager.recordTopicStudied(this, "आज का क्विज़", "दैनिक क्विज़"); } catch (Exception ignored) {}
    }

    /**
     * Exactly one of the four panels is made visible; the retry button is also hidden whenever
     * loading restarts, and shown again only by loadDaily on failure.
     */
    private void showOnly(View visible) {
        mLoading.setVisibility(visible == mLoading ? View.VISIBLE : View.GONE);
        mSetup.setVisibility(visible == mSetup ? View.VISIBLE : View.GONE);
        mPlay.setVisibility(visible == mPlay ? View.VISIBLE : View.GONE);
        mResult.setVisibility(visible == mResult ? View.VISIBLE : View.GONE);
        if (visible == mLoading) findViewById(R.id.quiz_retry).setVisibility(View.GONE);
    }
    /**
     * Converts dp to pixels with rounding, e.g. dp(8) is 16 px at density 2.0.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    /**
     * Cancels the countdown so its onFinish cannot call onAnswer after the activity is destroyed.
     */
    @Override protected void onDestroy() { cancelTimer(); super.onDestroy(); }
}
