package com.wellevex.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Revision quiz: picks up to QUIZ_COUNT questions from the bundled question
 * banks, preferring banks that match the user's weak topics.
 */
public class RevisionQuizActivity extends Activity {

    private static final int QUIZ_COUNT = 10;

    /**
     * Always four options. answer indexes them, from 0 to 3.
     */
    private static final class Q {
        String category, topic, subject, question, explanation;
            String[] options;
        int answer;
        Q() { options = new String[4]; }
    }

    private static final class Bank {
        String id;
        String title;
        String exam;
        String subject;
        String topic;
        String file;
        /**
         * All fields start as empty strings, so string checks on them need no null test.
         */
        Bank() { id = title = exam = subject = topic = file = ""; }
    }

    // ── State ──────────────────────────────────────────────────────
    private final List<Q> mQuiz = new ArrayList<>();
    private int mIndex = 0, mScore = 0, mCorrect = 0;
    private final Map<String, Integer> mWrongTopics = new LinkedHashMap<>();
    private String mSmartTopic = null;
    private final Random mRand = new Random();
    private String mWeakLabel = "";

    private final List<Button> mOptBtns = new ArrayList<>();
    private TextView mTimerView, mExplainView;
    private Button mNextBtn;
    private CountDownTimer mTimer;
    /**
     * Button position to original option index. It is replaced for each question.
     */
    private int[] mOptOrder = new int[]{0, 1, 2, 3};
    private View mLoading, mSetup, mPlay, mResult;
    private TextView mLoadingText, mWeakView, mAccuracyView;
    private ProgressBar mLoadingBar;

    // ── Lifecycle ───────────────────────────────────────────────────
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageManager.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz);
        findViewById(android.R.id.content)
                .startAnimation(android.view.animation.AnimationUtils.loadAnimation(this, R.anim.screen_in));
        EdgeToEdgeFix.apply(this);

        // Optional weak topic passed in by the caller; it is preferred first.
        try {
            String wt = getIntent().getStringExtra("weak_topic");
            // An empty extra is ignored, so only a non-empty caller topic is put first.
            if (wt != null && !wt.isEmpty()) { mSmartTopic = wt; }
        } catch (Exception ignored) { }

        mLoading = findViewById(R.id.quiz_loading);
        mSetup   = findViewById(R.id.quiz_setup);
        mPlay    = findViewById(R.id.quiz_play);
        mResult  = findViewById(R.id.quiz_result);

        mLoadingText = findViewById(R.id.quiz_loading_text);
        mLoadingBar  = findViewById(R.id.quiz_loading_bar);

        // Add a mode title next to the loading view.
        try {
            LinearLayout setupParent = (LinearLayout) mLoading.getParent();
            TextView mode = new TextView(this);
            mode.setText("\ud83d\udd01 \u0930\u093f\u0935\u0940\u091c\u093c\u0928 \u0915\u094d\u0935\u093f\u091c\u093c");
            mode.setTextSize(18);
            mode.setTypeface(mode.getTypeface(), Typeface.BOLD);
            mode.setTextColor(0xFFD4AF37);
            mode.setGravity(Gravity.CENTER);
            mode.setPadding(0, dp(4), 0, 0);
            // The mode title goes at index 1 of the loading view's parent. Any failure leaves the
            // screen without it.
            setupParent.addView(mode, 1);
        } catch (Exception ignored) { }

        findViewById(R.id.quiz_back).setOnClickListener(v -> finish());
        findViewById(R.id.quiz_retry).setOnClickListener(v -> loadRevision());
        findViewById(R.id.quiz_again).setOnClickListener(v -> loadRevision());
        findViewById(R.id.quiz_close2).setOnClickListener(v -> finish());

        // Build play-view widgets once from the layout's own card.
        LinearLayout playInner = (LinearLayout) ((ViewGroup) mPlay).getChildAt(0);

        // Inserted at index 0 so the timer sits above the card's existing content.
        mTimerView = new TextView(this);
        mTimerView.setTextSize(14);
        mTimerView.setTypeface(mTimerView.getTypeface(), Typeface.BOLD);
        mTimerView.setTextColor(0xFFD4AF37);
        playInner.addView(mTimerView, 0);

        mExplainView = new TextView(this);
        mExplainView.setTextSize(13);
        mExplainView.setVisibility(View.GONE);
        LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        elp.setMargins(0, dp(10), 0, 0);
        mExplainView.setLayoutParams(elp);
        playInner.addView(mExplainView);

        mNextBtn = new Button(this);
        mNextBtn.setAllCaps(false);
        mNextBtn.setTextColor(0xFFF5F7FF);
        mNextBtn.setBackgroundResource(R.drawable.glow_button_selector);
        mNextBtn.setVisibility(View.GONE);
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nlp.setMargins(0, dp(10), 0, 0);
        mNextBtn.setLayoutParams(nlp);
        mNextBtn.setOnClickListener(v -> nextQuestion());
        GlassAnim.pressScale(mNextBtn);
        playInner.addView(mNextBtn);

        // Build result-view extras (accuracy line + weak-topic line).
        LinearLayout resInner = (LinearLayout) mResult;
        mAccuracyView = new TextView(this);
        mAccuracyView.setTextSize(15);
        mAccuracyView.setTypeface(mAccuracyView.getTypeface(), Typeface.BOLD);
        mAccuracyView.setTextColor(0xFFFFFFFF);
        mAccuracyView.setGravity(Gravity.CENTER);
        mAccuracyView.setPadding(0, dp(8), 0, 0);
        // Placed at index 3 of the result layout, with the weak-topic line directly after it at
        // index 4.
        resInner.addView(mAccuracyView, 3);

        mWeakView = new TextView(this);
        mWeakView.setTextSize(13);
        mWeakView.setTextColor(0xFFB0B0B8);
        mWeakView.setGravity(Gravity.CENTER);
        mWeakView.setPadding(dp(16), dp(8), dp(16), 0);
        resInner.addView(mWeakView, 4);

        ((Button) findViewById(R.id.quiz_again)).setText("🔄 फिर से");
        ((Button) findViewById(R.id.quiz_close2)).setText("🏠 बंद करें");

        loadRevision();
    }

    // ═════════════════════════════════════════════════════════════════
    // LOAD — background thread, never blocks UI.
    // ═════════════════════════════════════════════════════════════════
    private void loadRevision() {
        showOnly(0);
        mLoadingBar.setIndeterminate(true);
        mLoadingText.setText("कमजोर टॉपिक के सवाल तैयार हो रहे हैं…");

        // Reading and parsing run off the UI thread. Results are applied back on it unless the
        // screen was closed meanwhile, and an empty list leaves the loading view with Retry shown.
        new Thread(() -> {
            final List<Q> picked = pickRevisionQuestions();
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                if (picked.isEmpty()) {
                    mLoadingText.setText("सवाल लोड नहीं हो पाए। पुनः प्रयास करें।");
                    findViewById(R.id.quiz_retry).setVisibility(View.VISIBLE);
                } else {
                    beginQuiz(picked);
                }
            });
        }).start();
    }

    /** Prefers banks matching weak topics and returns up to QUIZ_COUNT
     *  questions, a few from each bank. */
    private List<Q> pickRevisionQuestions() {
        final List<Q> out = new ArrayList<>();
        // If an exception is thrown after some questions were added, those questions are returned
        // unshuffled. Only a failure before any are added yields the empty list.
        try {
            byte[] indexBytes = readAssetQuiz("index.json");
            List<Bank> allBanks = parseIndex(indexBytes);
            if (allBanks.isEmpty()) return out;

            // Weak topics, most-wrong first.
            final List<String> weak = weakTopicsDesc();

            // Partition banks by whether their topic matches a weak topic.
            final List<Bank> weakBanks = new ArrayList<>();
            final List<Bank> otherBanks = new ArrayList<>();
            for (Bank b : allBanks) {
                (matchesWeakTopic(b, weak) ? weakBanks : otherBanks).add(b);
            }

            // Prefer weak-topic banks; pad with the shuffled others.
            final List<Bank> pool = new ArrayList<>(weakBanks);
            Collections.shuffle(otherBanks, mRand);
            pool.addAll(otherBanks);

            // Build the weak label for the recommendation line.
            mWeakLabel = !weak.isEmpty() ? weak.get(0) : "";
            if (!weakBanks.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < Math.min(3, weak.size()); i++) {
                    if (i > 0) sb.append(", ");
                    sb.append(weak.get(i));
                }
                mWeakLabel = sb.toString();
            }

            // Parse just enough banks to fill QUIZ_COUNT. Spread: take at most
            // a few questions from each bank so the quiz covers topics.
            int perBank = Math.max(1, QUIZ_COUNT / Math.max(1, Math.min(5, pool.size())));
            final java.util.LinkedHashSet<String> usedQ = new java.util.LinkedHashSet<>();
            for (int bi = 0; bi < pool.size() && out.size() < QUIZ_COUNT; bi++) {
                List<Q> one = loadBankQuestions(pool.get(bi));
                if (one.isEmpty()) continue;
                // Pick a few across this bank.
                List<Integer> idxs = new ArrayList<>();
                for (int i = 0; i < one.size(); i++) idxs.add(i);
                Collections.shuffle(idxs, mRand);
                int taken = 0;
                for (int k : idxs) {
                    if (taken >= perBank || out.size() >= QUIZ_COUNT) break;
                    Q q = one.get(k);
                    // Duplicates are detected by question text across all banks. A repeated text
                    // makes add return false and is skipped without counting toward perBank.
                    if (usedQ.add(q.question)) { out.add(q); taken++; }
                }
            }

            // Shuffled at the end so that questions from weak-topic banks, which are read first,
            // are not all asked first.
            Collections.shuffle(out, mRand);
        } catch (Exception ignored) { /* empty list -> retry screen */ }
        return out;
    }

    /** Weak topic names, most-wrong first. */
    private List<String> weakTopicsDesc() {
        List<String> out = new ArrayList<>();
        // The topic passed in by the caller goes first, then the QuizHistory
        // weak topics.
        if (mSmartTopic != null && !mSmartTopic.isEmpty()) out.add(mSmartTopic);
        try {
            Map<String, Integer> mis = QuizHistory.topicMistakes(this);
            List<Map.Entry<String, Integer>> entries = new ArrayList<>(mis.entrySet());
            // Sorted by mistake count, highest first. Caller-supplied topics stay ahead because
            // they were added before this loop.
            Collections.sort(entries, (a, b) -> b.getValue() - a.getValue());
            for (Map.Entry<String, Integer> en : entries) {
                // A topic already in the list (the caller's) isn't added twice.
                if (en.getKey() != null && !en.getKey().isEmpty() && !out.contains(en.getKey()))
                    out.add(en.getKey());
            }
        } catch (Exception ignored) { }
        return out;
    }

    private static String norm(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT).trim();
    }

    private boolean matchesWeakTopic(Bank b, List<String> weak) {
        try {
            if (weak == null || weak.isEmpty()) return false;
            // Topic, subject and title are joined with spaces, so a weak topic that is a substring
            // of any of them matches.
            String t = norm(b.topic) + " " + norm(b.subject) + " " + norm(b.title);
            for (String w : weak) {
                String ww = norm(w);
                if (ww.isEmpty()) continue;
                // Matching also runs the other way, from a longer weak-topic string down to the
                // bank's own topic or subject.
                if (t.contains(ww) || ww.contains(norm(b.topic)) || ww.contains(norm(b.subject))) {
                    return true;
                }
            }
        } catch (Exception ignored) { }
        return false;
    }

    /** Loads one bank's questions from the bundled asset, falling back to the cached copy. */
    private List<Q> loadBankQuestions(Bank b) {
        List<Q> out = new ArrayList<>();
        // Only the last path segment of the bank's file names the asset under quiz-data/.
        byte[] data = readAssetQuiz(b.file.contains("/") ? b.file.substring(b.file.lastIndexOf('/') + 1) : b.file);
        // Asset data of 1000 bytes or fewer is not parsed, and the cached copy is tried instead.
        if (data.length > 1000) out.addAll(parseBankFile(data, b));

        // If asset missing/empty, try the copy in cache.
        if (out.isEmpty()) {
            try {
                // The cache name uses the full file path with every character outside A–Z, a–z,
                // 0–9, dot, underscore and hyphen replaced by an underscore. For example,
                // "banks/gk.json" becomes quizbank_banks_gk.json.json.
                File cached = new File(getCacheDir(), "quizbank_" + safeName(b.file) + ".json");
                if (cached.exists() && cached.length() > 1000) {
                    byte[] cb = readFile(cached);
                    out.addAll(parseBankFile(cb, b));
                }
            } catch (Exception ignored) { }
        }
        return out;
    }

    private byte[] readAssetQuiz(String name) {
        try {
            InputStream is = getAssets().open("quiz-data/" + name);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = is.read(buf)) >= 0) bos.write(buf, 0, n);
            is.close();
            return bos.toByteArray();
        } catch (Exception e) {
            return new byte[0];
        }
    }

    private byte[] readFile(File f) {
        try {
            FileInputStream fis = new FileInputStream(f);
            byte[] data = new byte[(int) f.length()];
            int off = 0, r;
            while (off < data.length && (r = fis.read(data, off, data.length - off)) >= 0) off += r;
            fis.close();
            return data;
        } catch (Exception e) {
            return new byte[0];
        }
    }

    private String safeName(String file) {
        if (file == null) return "bank";
        return file.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    // ── JSON parsing ─────────────────────────────────────────────────
    private List<Bank> parseIndex(byte[] data) {
        List<Bank> banks = new ArrayList<>();
        try {
            org.json.JSONObject root = new org.json.JSONObject(new String(data, "UTF-8"));
            org.json.JSONArray arr = root.optJSONArray("banks");
            if (arr == null) return banks;
            for (int i = 0; i < arr.length(); i++) {
                org.json.JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                Bank b = new Bank();
                b.id = o.optString("id", "");
                b.title = o.optString("title", "");
                b.exam = o.optString("exam", "");
                b.subject = o.optString("subject", "");
                b.topic = o.optString("topic", "");
                b.file = o.optString("file", "");
                // Entries without a file are dropped. A missing title falls back to the file name.
                if (!b.file.isEmpty()) {
                    if (b.title.isEmpty()) b.title = b.file;
                    banks.add(b);
                }
            }
        } catch (Exception ignored) { }
        return banks;
    }

    private List<Q> parseBankFile(byte[] data, Bank bank) {
        List<Q> out = new ArrayList<>();
        try {
            org.json.JSONObject root = new org.json.JSONObject(new String(data, "UTF-8"));
            org.json.JSONArray arr = root.optJSONArray("questions");
            if (arr == null) return out;
            // A question's topic falls back to the bank title, and its subject falls back to the
            // exam.
            String topic = bank.topic.isEmpty() ? bank.title : bank.topic;
            String subject = bank.subject.isEmpty() ? bank.exam : bank.subject;
            for (int i = 0; i < arr.length(); i++) {
                org.json.JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                org.json.JSONArray opts = o.optJSONArray("options");
                if (opts == null || opts.length() != 4) continue;
                Q q = new Q();
                q.category = bank.exam;
                q.topic = topic;
                q.subject = subject;
                q.question = o.optString("q", "");
                for (int j = 0; j < 4; j++) q.options[j] = opts.optString(j, "");
                q.answer = o.optInt("answer", -1);
                q.explanation = o.optString("explanation", "");
                if (q.question.isEmpty() || q.answer < 0 || q.answer > 3) continue;
                out.add(q);
            }
        } catch (Exception ignored) { }
        return out;
    }

    // ═════════════════════════════════════════════════════════════════
    // PLAY
    // ═════════════════════════════════════════════════════════════════
    private void beginQuiz(List<Q> loaded) {
        mQuiz.clear();
        mQuiz.addAll(loaded);
        mIndex = 0; mScore = 0; mCorrect = 0;
        mWrongTopics.clear();
        showOnly(2);
        showQuestion();
    }

    private void showQuestion() {
        cancelTimer();
        Q q = mQuiz.get(mIndex);

        // Resets the label left over from the previous question's countdown.
        mTimerView.setText("⏱️ 60 सेकंड");
        ((TextView) findViewById(R.id.quiz_progress)).setText(
                "सवाल " + (mIndex + 1) + " / " + mQuiz.size() + "   •   स्कोर: " + mScore);
        ((TextView) findViewById(R.id.quiz_question)).setText(q.question);

        mExplainView.setVisibility(View.GONE);
        mNextBtn.setVisibility(View.GONE);

        // Shuffle options
        Integer[] order = new Integer[]{0, 1, 2, 3};
        // Fisher–Yates shuffle over the four positions, so every ordering of the options is
        // equally likely.
        for (int i = 3; i > 0; i--) {
            int j = mRand.nextInt(i + 1);
            Integer t = order[i]; order[i] = order[j]; order[j] = t;
        }
        mOptOrder = new int[4];
        for (int i = 0; i < 4; i++) mOptOrder[i] = order[i].intValue();

        LinearLayout optWrap = findViewById(R.id.quiz_options);
        // Options are rebuilt for each question, and mOptBtns is cleared so that list index equals
        // view position.
        optWrap.removeAllViews();
        mOptBtns.clear();
        for (int i = 0; i < 4; i++) {
            Button b = new Button(this);
            b.setText((i + 1) + ". " + q.options[mOptOrder[i]]);
            b.setAllCaps(false);
            b.setBackgroundResource(R.drawable.glass_card_3d);
            b.setTextColor(0xFFF5F7FF);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 6, 0, 6);
            b.setLayoutParams(lp);
            final int idx = i;
            // The listener captures this question, so the answer is checked against it and not
            // against mIndex.
            b.setOnClickListener(v -> onAnswer(q, idx));
            GlassAnim.pressScale(b);
            mOptBtns.add(b);
            optWrap.addView(b);
        }
        GlassAnim.staggerEntrance(optWrap);

        startTimer(q);
    }

    private void startTimer(final Q q) {
        cancelTimer();
        // Sixty seconds per question with a tick each second. On expiry, onAnswer receives -1,
        // meaning no option was chosen.
        mTimer = new CountDownTimer(60_000, 1_000) {
            public void onTick(long msLeft) {
                if (mTimerView != null)
                    mTimerView.setText("⏱️ " + (msLeft / 1000) + " सेकंड");
            }
            public void onFinish() {
                onAnswer(q, -1);
            }
        }.start();
    }

    private void cancelTimer() {
        if (mTimer != null) {
            try { mTimer.cancel(); } catch (Exception ignored) { }
            mTimer = null;
        }
    }

    private void onAnswer(Q q, int chosenView) {
        // Once the Next button is showing, this question has already been answered. A second tap
        // or a late timer finish therefore returns here without scoring again.
        if (mNextBtn.getVisibility() == View.VISIBLE) return;
        cancelTimer();
        int correctView = -1;
        // mOptOrder maps a button position to the original option index. With order {2,0,3,1} and
        // answer 3, the correct button is position 2.
        for (int i = 0; i < 4; i++) if (mOptOrder[i] == q.answer) { correctView = i; break; }
        // A chosen index of -1 from a timeout is never correct, even though correctView is always
        // found.
        boolean correct = chosenView >= 0 && chosenView == correctView;

        for (int i = 0; i < mOptBtns.size(); i++) {
            Button b = mOptBtns.get(i);
            b.setEnabled(false);
            // The correct button turns green and a wrongly chosen one turns red. All buttons are
            // disabled so no further taps register.
            if (i == correctView) {
                b.setBackgroundTintList(ColorStateList.valueOf(0xFF2e7d32));
                b.setText("✅ " + b.getText());
            } else if (i == chosenView) {
                b.setBackgroundTintList(ColorStateList.valueOf(0xFFc62828));
                b.setText("❌ " + b.getText());
            }
        }

        // mScore and mCorrect rise together. The score line shows mScore and accuracy uses
        // mCorrect.
        if (correct) { mScore++; mCorrect++; }
        else {
            // Wrong answers and timeouts both count against the topic, with a fixed label used
            // when the topic is empty.
            String tp = (q.topic != null && !q.topic.isEmpty()) ? q.topic : "सामान्य";
            Integer prev = mWrongTopics.get(tp);
            mWrongTopics.put(tp, (prev == null ? 0 : prev) + 1);
            // Save this question to the mistake book.
            // chosenView < 0 means the timer ran out with no answer
            // (unattempted), otherwise it is a genuinely wrong answer.
            if (chosenView < 0) {
                MistakeBook.saveUnattempted(this, q.question, q.options, q.answer,
                        q.explanation, q.subject, q.topic, "Revision Quiz");
            } else {
                MistakeBook.saveWrong(this, q.question, q.options, q.answer,
                        q.explanation, q.subject, q.topic, "Revision Quiz");
            }
        }

        ((TextView) findViewById(R.id.quiz_progress)).setText(
                "सवाल " + (mIndex + 1) + " / " + mQuiz.size() + "   •   स्कोर: " + mScore);

        StringBuilder sb = new StringBuilder();
        if (chosenView < 0) sb.append("⏱️ समय खत्म! ");
        sb.append(correct ? "🎉 सही! " : "❌ गलत। ").append("सही उत्तर: ")
                .append(q.options[q.answer]);
        if (q.explanation != null && !q.explanation.isEmpty())
            sb.append("\n💡 ").append(q.explanation);
        mExplainView.setText(sb.toString());
        mExplainView.setTextColor(correct ? 0xFF81c784 : 0xFFE57373);
        mExplainView.setVisibility(View.VISIBLE);

        // On the last question this button leads to the result screen instead of another question.
        mNextBtn.setText(mIndex + 1 < mQuiz.size() ? "अगला →" : "रिजल्ट देखें 🏁");
        mNextBtn.setVisibility(View.VISIBLE);
    }

    private void nextQuestion() {
        mIndex++;
        if (mIndex < mQuiz.size()) showQuestion();
        else showResult();
    }

    private void showResult() {
        cancelTimer();
        showOnly(3);
        // Show a rewarded interstitial once the quiz completes.
        try { AdManager.showRewardedInterstitial(this, () -> { }); } catch (Throwable ignored) { }
        int total = mQuiz.size();
        ((TextView) findViewById(R.id.quiz_score)).setText(mScore + " / " + total);
        // Guarded against an empty quiz. For 7 correct out of 10, accuracy is 70% and the middle
        // remark applies, since it is at least 50 and below 80.
        double acc = total > 0 ? (mCorrect * 100.0 / total) : 0;
        String remark = acc >= 80 ? "शानदार! 🎉"
                : acc >= 50 ? "अच्छा प्रयास! 💪"
                : "और मेहनत करें 📚";
        ((TextView) findViewById(R.id.quiz_remark)).setText(remark);
        mAccuracyView.setText("🎯 सटीकता: " + Math.round(acc) + "%  •  सही: " + mCorrect + "/" + total);

        // Weak-topic recommendation line.
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(mWrongTopics.entrySet());
        // The sort is stable, so topics with equal counts keep the order in which they were first
        // missed.
        Collections.sort(entries, (a, b) -> b.getValue() - a.getValue());
        if (entries.isEmpty()) {
            mWeakView.setText("📌 कमजोर टॉपिक: कोई नहीं — सब सही! 🌟");
        } else {
            StringBuilder sb = new StringBuilder("📌 कमजोर टॉपिक: ");
            for (int i = 0; i < Math.min(3, entries.size()); i++) {
                if (i > 0) sb.append(", ");
                sb.append(entries.get(i).getKey()).append(" (").append(entries.get(i).getValue()).append(" गलत)");
            }
            mWeakView.setText(sb.toString());
        }

        // Record this sitting in the quiz history.
        try {
            // When no weak label was built, a fixed title is recorded as the topic.
            String pTopic = mWeakLabel.isEmpty()
                    ? "\u0915\u092e\u091c\u094b\u0930 \u091f\u0949\u092a\u093f\u0915 \u0930\u093f\u0935\u0940\u091c\u093c\u0928"
                    : mWeakLabel;
            QuizHistory.record(this, "revision-quiz",
                    "\u0930\u093f\u0935\u0940\u091c\u093c\u0928 \u0915\u094d\u0935\u093f\u091c\u093c",
                    pTopic, mScore, total);
        } catch (Exception ignored) { }
        // STREAK: count this open toward the study streak.
        try { StreakManager.recordOpen(this); } catch (Exception ignored) { }
        // Record each covered topic (with its subject) with the revision scheduler.
        try {
            java.util.LinkedHashSet<String> topKeys = new java.util.LinkedHashSet<>();
            for (Q q : mQuiz) {
                String tp = (q.topic != null && !q.topic.isEmpty()) ? q.topic : "सामान्य";
                String sj = (q.subject != null && !q.subject.isEmpty()) ? q.subject : "";
                // Subject and topic are joined with U+001F so that each pair is recorded once. The
                // same topic under two subjects stays separate.
                topKeys.add(sj + "\u001F" + tp);
            }
            for (String key : topKeys) {
                // The key is split on the first separator to recover subject and topic.
                int sep = key.indexOf('\u001F');
                String sj = sep >= 0 ? key.substring(0, sep) : "";
                String tp = sep >= 0 ? key.substring(sep + 1) : key;
                RevisionManager.recordTopicStudied(this, tp, sj);
            }
        } catch (Exception ignored) { }
    }

    // ── Helpers ─────────────────────────────────────────────────────
    private void showOnly(int which) {
        // View indices are 0 loading, 1 setup, 2 play and 3 result. Entering loading hides the
        // Retry button until a load fails.
        mLoading.setVisibility(which == 0 ? View.VISIBLE : View.GONE);
        mSetup.setVisibility(which == 1 ? View.VISIBLE : View.GONE);
        mPlay.setVisibility(which == 2 ? View.VISIBLE : View.GONE);
        mResult.setVisibility(which == 3 ? View.VISIBLE : View.GONE);
        if (which == 0) findViewById(R.id.quiz_retry).setVisibility(View.GONE);
    }

    private int dp(int v) {
        // Converts dp to pixels with rounding. At density 2.75, dp(10) is 27.5, which rounds to
        // 28.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDestroy() {
        // Cancelled so that onFinish cannot call onAnswer after the activity is destroyed.
        cancelTimer();
        super.onDestroy();
    }
}
