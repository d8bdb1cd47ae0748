/*
 * Runs a quiz screen in three stages: load question data, let the user pick what to play, then
 * play a round and show the result. Loading first looks for an index of subject banks, trying the
 * APK asset and then the cached index. If no bank is found, it falls back to one flat question
 * array from disk cache or the network. mBankMode decides whether setup walks exam → subject →
 * topic → bank or plain categories, and the picker state lives in the mSel* fields. Every path
 * ends in beginQuiz, which fills mQuiz, after which showQuestion, onAnswer and nextQuestion loop
 * until showResult. Parsing runs on plain threads that hand results back through runOnUiThread,
 * and showOnly keeps exactly one of the four panels visible.
 */
package com.wellevex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * क्विज़ स्क्रीन — बैंक/कैटेगरी चयन, टाइमर, नकारात्मक मार्किंग,
 * द्विभाषी सवाल, मिस्टेक बुक और रिजल्ट रिपोर्ट।
 */
public class QuizActivity extends Activity {

    /**
     * Flat question array; it is fetched only by loadBank, which runs when no bank index could be
     * loaded from any source.
     */
    private static final String QUIZ_URL =
            "https://app-content.example/quiz-bank.json";
    /**
     * Bank index; only loadIndex fetches it, and a successful parse is cached to indexFile().
     */
    private static final String INDEX_URL =
            "https://app-content.example/quiz-data/index.json";
    /**
     * Prefix for per-bank question files; Bank.file is appended verbatim, so a file value may
     * carry a sub-path.
     */
    private static final String BANK_BASE =
            "https://app-content.example/quiz-data/";

    /** एक विषयवार बैंक (index.json का एक entry) */
    private static final class Bank {
        /**
         * All text fields start as empty strings, so the equals and isEmpty checks in the pickers
         * never meet null from parseIndex; parseIndex also gives title the file name when title is
         * blank.
         */
        String id = "", title = "", exam = "", subject = "", topic = "", file = "";
        /**
         * Count read from the index for display only; the bank list shows it when it is above
         * zero, and it never limits how many questions are played.
         */
        int questions = 0;
    }

    /**
     * Questions from the flat array, used only when mBankMode is false; startFromSpec filters it
     * by category in memory.
     */
    private final List<Q> mBank = new ArrayList<>();
    /** index-आधारित सवाल-बैंक सूची */
    private final List<Bank> mBanks = new ArrayList<>();
    /**
     * Set true once any index source yields at least one bank; showSetup uses it to choose the
     * bank pickers or the category pickers.
     */
    private boolean mBankMode = false;
    /** लोड-फेल होने पर स्क्रीन पर दिखाया जाने वाला कारण */
    private String mDiag = "";

    /**
     * The current round: at most mQCount questions taken from the front of a shuffled copy of the
     * source.
     */
    private final List<Q> mQuiz = new ArrayList<>();
    private int mIndex = 0;
    /**
     * A double because negative marking subtracts 0.25 per miss; mCorrect counts right answers
     * separately, so accuracy and history ignore the penalty.
     */
    private double mScore = 0;
    private int mCorrect = 0;
    /**
     * Wrong-answer count per topic for this round only; insertion order means topics with equal
     * counts keep their first-seen order after the stable sort in showResult.
     */
    private final Map<String, Integer> mWrongTopics = new LinkedHashMap<>();
    /**
     * One generator shared by the question shuffle in beginQuiz and the option shuffle in
     * showQuestion.
     */
    private final Random mRand = new Random();

    // ── सेटअप विकल्प ──
    private int mQCount = 10;
    /**
     * These settings are never reset, so a choice made in one round is preselected by
     * addOptionsRow in the next.
     */
    private boolean mTimerOn = true;
    private boolean mNegOn = false;

    // ── लाइव् टाइमर ──
    private TextView mTimerView;
    /**
     * At most one countdown is live; cancelTimer stops it and clears the reference before a new
     * one starts.
     */
    private CountDownTimer mTimer;

    // ── UI refs ──
    private View mLoading, mSetup, mPlay, mResult;
    private TextView mLoadingText;
    private android.widget.ProgressBar mLoadingBar;
    /**
     * Language toggle bar attached to the play column for the current question; showQuestion
     * removes it before building the next one.
     */
    private View mLangBar;

    // ── चल रहा Spec ──
    private static final class Spec {
        /**
         * Snapshot of the user's choice, carried unchanged through the loading chain into
         * beginQuiz and kept in mSpec for mistake-book and history writes.
         */
        boolean bankMode;
        Bank bank;
        /**
         * In category mode a null filter means every question in mBank is eligible.
         */
        String filter;   // exam key (null = सभी)
        /**
         * label names the quiz source ("Quiz: " + label) in the mistake book and is passed to
         * QuizHistory; subject and topic also feed history and revision tracking.
         */
        String label, subject, topic;
    }
    private Spec mSpec;

    @Override
    protected void attachBaseContext(Context base) {
        // The base context goes through LanguageManager.wrap before the superclass sees it, so
        // resources this activity resolves come from the wrapped context.
        super.attachBaseContext(LanguageManager.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate and setContentView because a theme has to be in place
        // before views are inflated.
        ThemeHelper.apply(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz);
        findViewById(android.R.id.content)
                .startAnimation(android.view.animation.AnimationUtils
                        .loadAnimation(this, R.anim.screen_in));
        EdgeToEdgeFix.apply(this);

        // The four panels that showOnly switches between; all later navigation goes through them.
        mLoading = findViewById(R.id.quiz_loading);
        mSetup = findViewById(R.id.quiz_setup);
        mPlay = findViewById(R.id.quiz_play);
        mResult = findViewById(R.id.quiz_result);
        mLoadingText = findViewById(R.id.quiz_loading_text);
        mLoadingBar = findViewById(R.id.quiz_loading_bar);

        findViewById(R.id.quiz_back).setOnClickListener(v -> finish());
        // Retry restarts from the asset and cached index, not from the network index.
        findViewById(R.id.quiz_retry).setOnClickListener(v -> loadIndexCacheOrOld());
        GlassAnim.pressScale(findViewById(R.id.quiz_retry));
        GlassAnim.pressScale(findViewById(R.id.quiz_again));
        GlassAnim.pressScale(findViewById(R.id.quiz_close2));
        findViewById(R.id.quiz_again).setOnClickListener(v -> showSetup());
        findViewById(R.id.quiz_close2).setOnClickListener(v -> finish());

        // टाइमर व्यू Java से जोड़ें (XML को न छुएँ)
        LinearLayout playCol = playInner();
        // Inserted at index 0 of the play column so the countdown sits above the question; it
        // stays hidden until showQuestion finds the timer on.
        mTimerView = new TextView(this);
        mTimerView.setTextSize(14);
        mTimerView.setTypeface(mTimerView.getTypeface(), Typeface.BOLD);
        mTimerView.setTextColor(0xFFD4AF37); // गोल्ड
        mTimerView.setVisibility(View.GONE);
        playCol.addView(mTimerView, 0);

        // सवाल के नीचे समाधान + अगला बटन (Java से जोड़ें)
        mExplainView = new TextView(this);
        mExplainView.setTextSize(13);
        mExplainView.setVisibility(View.GONE);
        LinearLayout.LayoutParams lpX = new LinearLayout.LayoutParams(-1, -2);
        lpX.setMargins(0, dp(10), 0, 0);
        mExplainView.setLayoutParams(lpX);
        playCol.addView(mExplainView);

        mNextBtn = new Button(this);
        mNextBtn.setAllCaps(false);
        mNextBtn.setTextColor(0xFFF5F7FF);
        mNextBtn.setBackgroundResource(R.drawable.glow_button_selector);
        mNextBtn.setVisibility(View.GONE);
        LinearLayout.LayoutParams lpN = new LinearLayout.LayoutParams(-1, -2);
        lpN.setMargins(0, dp(10), 0, 0);
        mNextBtn.setLayoutParams(lpN);
        // The next button is the only way from one answered question to the next; onAnswer also
        // treats its visibility as the "already answered" flag.
        mNextBtn.setOnClickListener(v -> nextQuestion());
        GlassAnim.pressScale(mNextBtn);
        playCol.addView(mNextBtn);

        // रिजल्ट: सटीकता + कमजोर विषय + रिपोर्ट बटन
        LinearLayout resCol = (LinearLayout) mResult;
        mAccuracyView = new TextView(this);
        mAccuracyView.setTextSize(15);
        mAccuracyView.setTypeface(mAccuracyView.getTypeface(), Typeface.BOLD);
        mAccuracyView.setTextColor(0xFFFFFFFF);
        mAccuracyView.setGravity(Gravity.CENTER);
        mAccuracyView.setPadding(0, dp(8), 0, 0);
        resCol.addView(mAccuracyView, 3);

        mWeakView = new TextView(this);
        mWeakView.setTextSize(13);
        mWeakView.setTextColor(0xFFB0B0B8);
        mWeakView.setGravity(Gravity.CENTER);
        mWeakView.setPadding(dp(16), dp(8), dp(16), 0);
        resCol.addView(mWeakView, 4);

        Button reportBtn = new Button(this);
        reportBtn.setText("📊 Weak-topic Report");
        reportBtn.setAllCaps(false);
        reportBtn.setBackgroundResource(R.drawable.glass_card_3d);
        reportBtn.setTextColor(0xFFFFFFFF);
        LinearLayout.LayoutParams lpR = new LinearLayout.LayoutParams(-2, -2);
        lpR.setMargins(0, dp(8), 0, 0);
        reportBtn.setLayoutParams(lpR);
        reportBtn.setOnClickListener(v -> showWeakReport());
        // बंद बटन की पोजीशन पर रखें
        int idx = resCol.indexOfChild(findViewById(R.id.quiz_close2));
        resCol.addView(reportBtn, idx < 0 ? resCol.getChildCount() : idx);

        ((Button) findViewById(R.id.quiz_again)).setText("🔄 फिर से");
        ((Button) findViewById(R.id.quiz_close2)).setText("🏠 बंद करें");

        // पहले असेट/कैश्ड index, न मिले तो पुराना quiz-bank
        loadIndexCacheOrOld();
    }

    /**
     * Declared here but created in onCreate before any question or result is shown.
     */
    private TextView mAccuracyView, mWeakView, mExplainView;
    private Button mNextBtn;

    // प्ले ब्लॉक के अंदर वाला LinearLayout (टाइमर जोड़ने के लिये)
    private LinearLayout playInner() {
        android.view.ViewGroup play = (android.view.ViewGroup) mPlay;
        // Relies on the play panel's first child being the LinearLayout that holds the question,
        // options, timer and added controls.
        return (LinearLayout) play.getChildAt(0);
    }

    private File mCacheFile() {
        // Disk copy of the flat question array; loadBank writes it only after a download that
        // parsed to at least one question.
        return new File(getCacheDir(), "quiz-bank.json");
    }

    private File indexFile() {
        // Disk copy of the bank index; loadIndex writes it only after a non-empty parse, and
        // loadIndexCacheOrOld reads it.
        return new File(getCacheDir(), "quiz-index.json");
    }

    /** नेट से index.json लाएँ और कैश करें; विफल होने पर लोकल रास्ता। */
    private void loadIndex() {
        showOnly(mLoading);
        mLoadingBar.setIndeterminate(true);
        mLoadingText.setText("क्विज़ डेटा लोड हो रहा है…");
        // 30-second timeout; the callback's onOk hands the bytes to a new thread because parsing
        // and file writing stay off the UI thread.
        HttpUtil.get(INDEX_URL, 30000, new HttpUtil.Callback() {
            @Override
            public void onOk(final byte[] data) {
                new Thread(() -> {
                    final List<Bank> parsed = parseIndex(data);
                    // Caching only a payload that produced banks keeps an empty or malformed
                    // response from replacing a good cached index.
                    if (!parsed.isEmpty()) {
                        try {
                            FileOutputStream fos = new FileOutputStream(indexFile());
                            fos.write(data); fos.close();
                        } catch (Exception ignored) {}
                    }
                    runOnUiThread(() -> {
                        if (!parsed.isEmpty()) {
                            // Bank list and mode are swapped on the UI thread, the same thread the
                            // pickers read them from.
                            mBanks.clear(); mBanks.addAll(parsed);
                            mBankMode = true;
                            showSetup();
                        } else {
                            // नेट का index खाली → लोकल रास्ता
                            loadIndexCacheOrOld();
                        }
                    });
                }).start();
            }
            @Override
            public void onFail(String msg) {
                // Network failure drops to the asset and cached index chain, which can end in the
                // flat-array loader.
                loadIndexCacheOrOld();
            }
        });
    }

    /** APK के assets/quiz-data/ से फ़ाइल पढ़ें (न मिले तो खाली) */
    private byte[] readAssetQuiz(String name) {
        // Any failure, including a missing asset, yields an empty array; callers treat length 0 as
        // "not available".
        try {
            InputStream in = getAssets().open("quiz-data/" + name);
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            byte[] b = new byte[16384]; int n;
            while ((n = in.read(b)) >= 0) bos.write(b, 0, n);
            in.close();
            return bos.toByteArray();
        } catch (Exception e) { return new byte[0]; }
    }

    /** 1) असेट index → 2) कैश index → bank-मोड; index कहीं भी न मिले तो quiz-bank। */
    private void loadIndexCacheOrOld() {
        // The diagnostic string restarts here, so each load attempt reports only its own steps,
        // for example "idxAsset=0" when the asset is absent.
        byte[] asset = readAssetQuiz("index.json");
        mDiag = "idxAsset=" + asset.length;
        // An asset of 100 bytes or less is treated as missing; a larger one with no valid banks
        // also falls through to the cached index.
        if (asset.length > 100) {
            List<Bank> ab = parseIndex(asset);
            mDiag += ",idxBanks=" + ab.size();
            if (!ab.isEmpty()) {
                mBanks.clear(); mBanks.addAll(ab);
                mBankMode = true; showSetup(); return;
            }
        }
        File cached = indexFile();
        // The cached index gets the same 100-byte floor and is parsed on a background thread; an
        // empty parse drops to flat mode.
        if (cached.exists() && cached.length() > 100) {
            // कैश बैकग्राउंड थ्रेड पर पढ़ें
            new Thread(() -> {
                List<Bank> cb = parseIndex(readFile(cached));
                runOnUiThread(() -> {
                    if (!cb.isEmpty()) {
                        mBanks.clear(); mBanks.addAll(cb);
                        mBankMode = true; showSetup(); return;
                    }
                    mBankMode = false;
                    loadBank();
                });
            }).start();
            return;
        }
        // No usable index from asset or cache, so setup switches to category mode over the flat
        // array.
        mBankMode = false;
        loadBank();
    }

    /**
     * Expects an object with a "banks" array; a root that does not parse or has no such array
     * yields an empty list.
     */
    private List<Bank> parseIndex(byte[] data) {
        List<Bank> out = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(HttpUtil.asString(data));
            JSONArray arr = root.optJSONArray("banks");
            if (arr == null) return out;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                Bank b = new Bank();
                b.id = o.optString("id", "");
                b.title = o.optString("title", "");
                b.exam = o.optString("exam", "");
                b.subject = o.optString("subject", "");
                b.topic = o.optString("topic", "");
                b.file = o.optString("file", "");
                b.questions = o.optInt("questions", 0);
                // Entries without a file are dropped, since the file locates the bank's questions;
                // a blank title becomes the file name so every button has text.
                if (!b.file.isEmpty()) {
                    if (b.title.isEmpty()) b.title = b.file;
                    out.add(b);
                }
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** डिस्क कैश से बैंक लोड करें, न हो तो डाउनलोड करें। */
    private void loadBank() {
        showOnly(mLoading);
        mLoadingBar.setIndeterminate(true);

        File cache = mCacheFile();
        // The cache is reused only above 100,000 bytes; a smaller file is ignored and the array is
        // downloaded again.
        if (cache.exists() && cache.length() > 100000L) {
            mLoadingText.setText("सवाल लोड हो रहे हैं…");
            new Thread(() -> {
                List<Q> parsed = parse(readFile(cache));
                runOnUiThread(() -> {
                    if (parsed.isEmpty()) { showLoadError(); return; }
                    mBank.clear(); mBank.addAll(parsed);
                    showSetup();
                });
            }).start();
            return;
        }

        // पहली बार — पूरा डाउनलोड करें
        mLoadingText.setText("पहली बार सवाल डाउनलोड हो रहे हैं…");
        // Download with a 25-second timeout; as in loadIndex, parsing and the cache write run on a
        // fresh thread.
        HttpUtil.get(QUIZ_URL, 25000, new HttpUtil.Callback() {
            @Override
            public void onOk(final byte[] data) {
                // लिखना + पार्स background में
                new Thread(() -> {
                    final List<Q> parsed = parse(data);
                    // Only a payload that yields questions is written, so a bad download never
                    // replaces the cache.
                    if (!parsed.isEmpty()) {
                        try { FileOutputStream fos = new FileOutputStream(mCacheFile());
                              fos.write(data); fos.close(); } catch (Exception ignored) {}
                    }
                    runOnUiThread(() -> {
                        if (parsed.isEmpty()) { showLoadError(); return; }
                        mBank.clear(); mBank.addAll(parsed);
                        showSetup();
                    });
                }).start();
            }
            @Override
            public void onFail(String msg) {
                // In flat mode a network failure goes straight to the error screen; there is no
                // further fallback.
                showLoadError();
            }
        });
    }

    /**
     * Reads the whole file into an array sized from its length; on any exception it returns an
     * empty array, which every parser turns into an empty list.
     */
    private byte[] readFile(File f) {
        try {
            FileInputStream in = new FileInputStream(f);
            byte[] data = new byte[(int) f.length()];
            int off = 0, n;
            // Loops because a single read may return fewer bytes than asked for, and stops early
            // if end of stream comes first.
            while (off < data.length && (n = in.read(data, off, data.length - off)) >= 0) {
                off += n;
            }
            in.close();
            return data;
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /** पुराना quiz-bank.json (JSON array) → Q सूची */
    private List<Q> parse(byte[] data) {
        List<Q> list = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(HttpUtil.asString(data));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                JSONArray opts = o.optJSONArray("options");
                // Entries without exactly four options are skipped, because options, optionsEn and
                // the option shuffle all assume four slots.
                if (opts == null || opts.length() != 4) continue;
                Q q = new Q();
                q.category = o.optString("category", "");
                q.topic = o.optString("topic", "");
                q.question = o.optString("question", "");
                for (int k = 0; k < 4; k++) q.options[k] = opts.optString(k, "");
                q.answer = o.optInt("answer", -1);
                q.explanation = o.optString("explanation", "");
                // द्विभाषी: अंग्रेज़ी फ़ील्ड्स (पुरानी JSON में न हों तो खाली)
                q.questionEn = firstNonEmpty(o.optString("q_en", ""),
                        o.optString("question_en", ""));
                q.explanationEn = o.optString("explanation_en", "");
                JSONArray optsEn = o.optJSONArray("options_en");
                if (optsEn != null) {
                    for (int k = 0; k < 4; k++) q.optionsEn[k] = optsEn.optString(k, "");
                }
                // Kept only with non-empty question text and an answer index that points at one of
                // the four options.
                if (!q.question.isEmpty() && q.answer >= 0 && q.answer < 4) list.add(q);
            }
        } catch (Exception ignored) {}
        return list;
    }

    private void showLoadError() {
        // showOnly(mLoading) hides the retry button, so it is made visible again further down,
        // after the message.
        showOnly(mLoading);
        String msg = "सवाल लोड नहीं हो पाए। इंटरनेट जांचकर पुनः प्रयास करें।";
        // Appends the diagnostic trail collected during loading, such as "idxAsset=0,netFail=…".
        if (!mDiag.isEmpty()) msg += "\n\n[Diag: " + mDiag + "]";
        mLoadingText.setText(msg);
        findViewById(R.id.quiz_retry).setVisibility(View.VISIBLE);
    }

    /**
     * Entry to setup from loading, from "again" and from an empty selection; clearing the three
     * picks keeps an earlier path from leaking into the new one.
     */
    private void showSetup() {
        showOnly(mSetup);
        // नया सेटअप — पिछला चयन साफ़
        mSelTopic = null; mSelSubject = null; mSelExam = null;
        if (mBankMode && !mBanks.isEmpty()) {
            // "weak_bank" extra मिला हो तो एक बार सीधे उसी बैंक के विकल्प खोलें
            if (mWeakBankId == null) {
                try {
                    mWeakBankId = getIntent().getStringExtra("weak_bank");
                    getIntent().removeExtra("weak_bank");
                } catch (Exception ignored) { mWeakBankId = null; }
            }
            if (mWeakBankId != null && !mWeakBankId.isEmpty()) {
                // Cleared before use so this shortcut runs at most once.
                String bid = mWeakBankId; mWeakBankId = null; // एक शॉट
                Bank wb = null;
                // Linear search by id; with no matching bank the normal exam step is shown
                // instead.
                for (Bank b : mBanks) if (bid.equals(b.id)) { wb = b; break; }
                if (wb != null) {
                    try {
                        mSelExam   = wb.exam == null ? "" : wb.exam;
                        mSelSubject = wb.subject != null ? wb.subject : "";
                        // Sets the same exam, subject and topic keys the pickers would set, so the
                        // back button on the options screen leads to a working topic step.
                        mSelTopic  = (wb.topic == null || wb.topic.isEmpty()) ? wb.title : wb.topic;
                        showOptionsForBank(wb);
                        return;
                    } catch (Exception ignored) {}
                }
            }
            showBankSetup();
        } else {
            showOldSetup();
        }
    }

    /** पुराना setup — quiz-bank.json के `category` से (फ़ॉलबैक)। */
    private void showOldSetup() {
        // Category setup: an "all" button with the total count, then one button per distinct
        // non-empty category in first-seen order with its own count; questions with no category
        // appear only under "all".
        LinearLayout cats = findViewById(R.id.quiz_categories);
        cats.removeAllViews();
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (Q q : mBank) if (!q.category.isEmpty()) names.add(q.category);
        addCatButton(cats, "सभी (" + mBank.size() + ")", null);
        for (String n : names) {
            int c = 0;
            for (Q q : mBank) if (n.equals(q.category)) c++;
            addCatButton(cats, labelFor(n) + " (" + c + ")", n);
        }
    }

    /**
     * Builds the settings screen for one category, or for every question when filter is null.
     */
    private void showOptionsForOld(final String filter) {
        LinearLayout cats = findViewById(R.id.quiz_categories);
        cats.removeAllViews();
        addStepLabel(cats, "📝 कैटेगरी: " + (filter == null ? "सभी" : labelFor(filter)));
        addBackButton(cats, "← कैटेगरी बदलें", this::showOldSetup);
        Spec spec = new Spec();
        spec.bankMode = false;
        spec.filter = filter;
        // The raw category key, or "all", becomes the label recorded in the mistake book and
        // history.
        spec.label = filter == null ? "all" : filter;
        spec.subject = filter == null ? "" : labelFor(filter);
        spec.topic = "";
        addOptionsRow(cats, spec);
    }

    /**
     * Maps known category keys to display names; any other key, including an unknown exam name,
     * shows as the generic "other" label. Example: "ssc" → "SSC".
     */
    private String labelFor(String n) {
        switch (n) {
            case "ssc": return "SSC";
            case "railway": return "रेलवे";
            case "upsc": return "UPSC";
            case "banking": return "बैंकिंग";
            case "teaching": return "शिक्षक भर्ती";
            case "defence": return "रक्षा";
            case "police": return "पुलिस";
            case "school": return "स्कूल";
            default: return "अन्य";
        }
    }

    /**
     * filter is captured by the click handler and passed straight to showOptionsForOld; null
     * stands for all categories.
     */
    private void addCatButton(LinearLayout cats, String text, final String filter) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setBackgroundResource(R.drawable.glow_button_selector);
        b.setTextColor(0xFFF5F7FF);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, 8, 0, 8);
        b.setLayoutParams(lp);
        b.setOnClickListener(v -> showOptionsForOld(filter));
        cats.addView(b);
    }

    /* ════════════════════════════════════════════════════════
     *  बैंक चयन: परीक्षा → विषय → टॉपिक → (बैंक) → विकल्प → शुरू करें
     * ════════════════════════════════════════════════════════ */
    private String mSelExam, mSelSubject, mSelTopic;

    // intent से आया कमज़ोर-बैंक id (एक बार उपयोग)
    private String mWeakBankId = null;

    /** Step 1 — परीक्षा चुनें */
    private void showBankSetup() {
        // Step 1 lists distinct non-empty exam values in index order, each with its bank count.
        LinearLayout cats = findViewById(R.id.quiz_categories);
        cats.removeAllViews();
        addStepLabel(cats, "1️⃣ परीक्षा चुनें");
        LinkedHashSet<String> exams = new LinkedHashSet<>();
        for (Bank b : mBanks) if (!b.exam.isEmpty()) exams.add(b.exam);
        // When no bank has an exam value, an empty mSelExam means "no exam filter" and the subject
        // step is shown directly.
        if (exams.isEmpty()) {
            mSelExam = "";
            showSubjectStep(); // कोई परीक्षा फ़ील्ड नहीं — सीधे विषय चुनें
            return;
        }
        for (final String ex : exams) {
            int c = 0;
            for (Bank b : mBanks) if (ex.equals(b.exam)) c++;
            // Each lambda captures its own exam string from the loop, so a tap always selects the
            // exam named on the button.
            addPickButton(cats, ex + " (" + c + ")", () -> {
                mSelExam = ex; showSubjectStep();
            });
        }
    }

    /** Step 2 — विषय चुनें (चयनित परीक्षा के अंदर) */
    private void showSubjectStep() {
        // Requires mSelExam to be non-null; an empty value lists subjects across every exam.
        LinearLayout cats = findViewById(R.id.quiz_categories);
        cats.removeAllViews();
        addStepLabel(cats, "2️⃣ विषय चुनें" + (mSelExam.isEmpty() ? "" : " • " + mSelExam));
        addBackButton(cats, "← परीक्षा बदलें", this::showBankSetup);
        LinkedHashSet<String> subs = new LinkedHashSet<>();
        for (Bank b : mBanks) {
            if (!mSelExam.isEmpty() && !mSelExam.equals(b.exam)) continue;
            // Banks with an empty subject are left out here, so the pickers cannot reach them.
            if (!b.subject.isEmpty()) subs.add(b.subject);
        }
        for (final String su : subs) {
            int c = 0;
            for (Bank b : mBanks) {
                if (!mSelExam.isEmpty() && !mSelExam.equals(b.exam)) continue;
                if (su.equals(b.subject)) c++;
            }
            addPickButton(cats, su + " (" + c + ")", () -> {
                mSelSubject = su; showTopicStep();
            });
        }
    }

    /** Step 3 — टॉपिक चुनें (विषय के अंदर)। */
    private void showTopicStep() {
        // A bank's topic key is its topic, or its title when the topic is blank; the same rule is
        // used in showBankOrOptions and showOptionsForBank.
        LinearLayout cats = findViewById(R.id.quiz_categories);
        cats.removeAllViews();
        addStepLabel(cats, "3️⃣ टॉपिक चुनें • " + mSelSubject);
        addBackButton(cats, "← विषय बदलें", this::showSubjectStep);
        LinkedHashSet<String> tops = new LinkedHashSet<>();
        for (Bank b : mBanks) {
            if (!matchSel(b)) continue;
            tops.add(b.topic.isEmpty() ? b.title : b.topic);
        }
        for (final String to : tops) {
            int c = 0;
            for (Bank b : mBanks) {
                if (!matchSel(b)) continue;
                if (to.equals(b.topic.isEmpty() ? b.title : b.topic)) c++;
            }
            // The count is shown only when more than one bank shares the topic, since picking such
            // a topic leads to a bank list.
            addPickButton(cats, to + (c > 1 ? " (" + c + ")" : ""), () -> {
                mSelTopic = to; showBankOrOptions();
            });
        }
    }

    /** Helper — चयनित परीक्षा + विषय से बैंक मिलता है (या नहीं)। */
    private boolean matchSel(Bank b) {
        if (!mSelExam.isEmpty() && !mSelExam.equals(b.exam)) return false;
        return mSelSubject.equals(b.subject);
    }

    /** टॉपिक चुनने के बाद: अगर एक ही बैंक बचा तो सीधा options, वरना बैंक सूची। */
    private void showBankOrOptions() {
        // Collects banks whose exam, subject and topic key all match the current picks.
        List<Bank> same = new ArrayList<>();
        for (Bank b : mBanks) {
            if (!matchSel(b)) continue;
            if (mSelTopic.equals(b.topic.isEmpty() ? b.title : b.topic)) same.add(b);
        }
        // A single match skips the bank list and goes straight to its settings.
        if (same.size() == 1) { showOptionsForBank(same.get(0)); return; }
        LinearLayout cats = findViewById(R.id.quiz_categories);
        cats.removeAllViews();
        addStepLabel(cats, "4️⃣ बैंक चुनें • " + mSelTopic);
        addBackButton(cats, "← टॉपिक बदलें", this::showTopicStep);
        for (final Bank b : same) {
            addPickButton(cats, b.title + (b.questions > 0 ? " (" + b.questions + " सवाल)" : ""),
                    () -> showOptionsForBank(b));
        }
    }

    /**
     * Its back button always returns to the topic step, which relies on mSelExam and mSelSubject
     * already being set.
     */
    private void showOptionsForBank(final Bank b) {
        LinearLayout cats = findViewById(R.id.quiz_categories);
        cats.removeAllViews();
        addStepLabel(cats, "⚙️ " + b.title);
        addBackButton(cats, "← टॉपिक बदलें", this::showTopicStep);
        Spec spec = new Spec();
        spec.bankMode = true; spec.bank = b;
        // The bank id labels the quiz, or the title when the id is blank.
        spec.label = b.id.isEmpty() ? b.title : b.id;
        spec.subject = b.subject;
        spec.topic = b.topic.isEmpty() ? b.title : b.topic;
        addOptionsRow(cats, spec);
    }

    private void addStepLabel(LinearLayout cats, String t) {
        TextView v = new TextView(this);
        v.setText(t); v.setTextSize(16);
        v.setTypeface(v.getTypeface(), Typeface.BOLD);
        v.setTextColor(0xFFFFFFFF);
        v.setPadding(0, dp(4), 0, dp(10));
        cats.addView(v);
    }

    /**
     * Back and pick buttons share the BackAction callback; they differ only in width, background
     * and colour.
     */
    private void addBackButton(LinearLayout cats, String text, final BackAction a) {
        Button b = new Button(this);
        b.setText(text); b.setAllCaps(false);
        b.setBackgroundResource(R.drawable.glass_card_3d);
        b.setTextColor(0xFFD4AF37);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.setMargins(0, 0, 0, dp(10));
        b.setLayoutParams(lp);
        b.setOnClickListener(v -> a.go());
        cats.addView(b);
    }

    private void addPickButton(LinearLayout cats, String text, final BackAction a) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setBackgroundResource(R.drawable.glow_button_selector);
        b.setTextColor(0xFFF5F7FF);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, 8, 0, 8);
        b.setLayoutParams(lp);
        b.setOnClickListener(v -> a.go());
        cats.addView(b);
    }

    private interface BackAction { void go(); }

    /** सेटिंग टॉगल + "क्विज़ शुरू करें" बटन */
    private void addOptionsRow(LinearLayout cats, final Spec spec) {
        TextView lbl = new TextView(this);
        lbl.setText("⚙️ क्विज़ सेटिंग");
        lbl.setTextSize(15);
        lbl.setTypeface(lbl.getTypeface(), Typeface.BOLD);
        lbl.setTextColor(0xFFD4AF37);
        lbl.setPadding(0, dp(6), 0, dp(6));
        cats.addView(lbl);

        addToggleRow(cats, "❓ सवालों की संख्या:", new String[]{"10", "20", "50"},
                idxToCountPos(mQCount), i -> mQCount = new int[]{10, 20, 50}[i]);
        addToggleRow(cats, "⏱️ टाइमर (60 सेकंड/सवाल):", new String[]{"चालू", "बंद"},
                mTimerOn ? 0 : 1, i -> mTimerOn = (i == 0));
        addToggleRow(cats, "➖ निगेटिव मार्किंग (-0.25):", new String[]{"चालू", "बंद"},
                mNegOn ? 0 : 1, i -> mNegOn = (i == 0));

        Button start = new Button(this);
        start.setText("▶ क्विज़ शुरू करें");
        start.setAllCaps(false);
        start.setTextSize(16);
        start.setTextColor(0xFFF5F7FF);
        start.setBackgroundResource(R.drawable.glow_button_selector);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, -2);
        slp.setMargins(0, dp(16), 0, dp(8));
        start.setLayoutParams(slp);
        start.setOnClickListener(v -> startFromSpec(spec));
        cats.addView(start);
    }

    /**
     * Inverse of the count toggle: 20 → 1, 50 → 2, and 10 or any other value → 0.
     */
    private static int idxToCountPos(int n) { return n == 20 ? 1 : (n == 50 ? 2 : 0); }

    private interface IntPick { void pick(int i); }

    /**
     * Lays out equal-width buttons in one row; a tap repaints the row and then reports the tapped
     * index through pick.
     */
    private void addToggleRow(LinearLayout cats, String label, String[] opts,
                              int selected, final IntPick pick) {
        TextView lbl = new TextView(this);
        lbl.setText(label);
        lbl.setTextSize(13);
        lbl.setTypeface(lbl.getTypeface(), Typeface.BOLD);
        lbl.setTextColor(0xFFB0B0B8);
        lbl.setPadding(0, dp(10), 0, dp(6));
        cats.addView(lbl);

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        final Button[] btns = new Button[opts.length];
        for (int i = 0; i < opts.length; i++) {
            Button b = new Button(this);
            b.setText(opts[i]);
            b.setAllCaps(false);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
            if (i > 0) lp.setMarginStart(dp(8));
            b.setLayoutParams(lp);
            final int idx = i;
            // btns is filled completely before any tap can happen, so paintToggles always sees
            // every button in the row.
            b.setOnClickListener(v -> { paintToggles(btns, idx); pick.pick(idx); });
            btns[i] = b;
            row.addView(b);
        }
        // Paints the initial selection; nothing is highlighted if selected is outside the button
        // range.
        paintToggles(btns, selected);
        cats.addView(row);
    }

    /** चुने गए विकल्प पर ग्लो, बाकी glass में। */
    private void paintToggles(Button[] btns, int sel) {
        for (int i = 0; i < btns.length; i++) {
            boolean on = (i == sel);
            btns[i].setBackgroundResource(on ? R.drawable.glow_button_selector : R.drawable.glass_card_3d);
            btns[i].setTextColor(on ? 0xFFF5F7FF : 0xFFD4AF37);
        }
    }

    /**
     * Bank mode loads the chosen bank's file asynchronously; category mode filters mBank
     * synchronously. Both end in beginQuiz, which deals with an empty result.
     */
    private void startFromSpec(Spec spec) {
        if (spec.bankMode) {
            loadBankFile(spec);
        } else {
            List<Q> subset = new ArrayList<>();
            for (Q q : mBank) if (spec.filter == null || spec.filter.equals(q.category)) subset.add(q);
            beginQuiz(subset, spec);
        }
    }

    /**
     * Replaces every character other than ASCII letters, digits, dot, underscore and hyphen with
     * an underscore to form a cache name; for example "ssc/gk 1.json" becomes "ssc_gk_1.json".
     * Null gives "bank".
     */
    private String safeName(String f) {
        if (f == null) return "bank";
        return f.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /** चुना हुआ बैंक लोड करें: लोकल फ़ाइल → कैश → नेट। */
    private void loadBankFile(final Spec spec) {
        showOnly(mLoading);
        mLoadingBar.setIndeterminate(true);
        mLoadingText.setText("सवाल लोड हो रहे हैं…");
        final Bank bank = spec.bank;
        try {
            // Only the part after the last slash is passed to getLocalFile; a null result means no
            // local copy, and the cache path is tried.
            File local = BilingualBankUpdater.getLocalFile(this,
                    bank.file.contains("/") ? bank.file.substring(bank.file.lastIndexOf('/') + 1) : bank.file);
            if (local != null) {
                new Thread(() -> {
                    List<Q> qs = parseBankFile(readFile(local), bank);
                    runOnUiThread(() -> {
                        // A local file that parses to nothing is not deleted; the flow simply
                        // moves on to the cache.
                        if (!qs.isEmpty()) { beginQuiz(qs, spec); return; }
                        // फ़ाइल पढ़ने में समस्या → कैश फ़ाइल
                        loadBankFileCached(spec);
                    });
                }).start();
                return;
            }
        } catch (Exception ignored) {}
        loadBankFileCached(spec);
    }

    private void loadBankFileCached(final Spec spec) {
        final Bank bank = spec.bank;
        final File cache = new File(getCacheDir(), "quizbank_" + safeName(bank.file) + ".json");
        // The cache is used only above 1,000 bytes; one that parses to nothing is deleted so the
        // next attempt fetches fresh data.
        if (cache.exists() && cache.length() > 1000L) {
            // कैश पढ़ना + पार्स background पर
            new Thread(() -> {
                List<Q> qs = parseBankFile(readFile(cache), bank);
                runOnUiThread(() -> {
                    if (qs.isEmpty()) {
                        try { cache.delete(); } catch (Exception ignored) {}
                        loadBankFileFromNetwork(spec);
                        return;
                    }
                    beginQuiz(qs, spec);
                });
            }).start();
            return;
        }
        loadBankFileFromNetwork(spec);
    }

    private void loadBankFileFromNetwork(final Spec spec) {
        final Bank bank = spec.bank;
        final File cache = new File(getCacheDir(), "quizbank_" + safeName(bank.file) + ".json");
        // The request path is BANK_BASE plus the bank's file value as stored, slashes included.
        HttpUtil.get(BANK_BASE + bank.file, 25000, new HttpUtil.Callback() {
            @Override
            public void onOk(final byte[] data) {
                // The raw text goes into QuestionCache before parsing, whether or not it later
                // parses; this copy serves the offline path in onFail.
                try {
                    String raw = new String(data, "UTF-8");
                    QuestionCache.cache(QuizActivity.this,
                            "quizbank_" + safeName(bank.file), raw);
                } catch (Exception ignored) {}
                // फ़ाइल लिखना + पार्स background पर
                new Thread(() -> {
                    List<Q> qs = parseBankFile(data, bank);
                    // The disk cache is written only when the download yields questions, matching
                    // the rule loadBankFileCached relies on.
                    if (!qs.isEmpty()) {
                        try { FileOutputStream fos = new FileOutputStream(cache);
                              fos.write(data); fos.close(); } catch (Exception ignored) {}
                    }
                    runOnUiThread(() -> {
                        if (qs.isEmpty()) {
                            // नेट से डाटा आया लेकिन पार्स शून्य → assets से प्रयास
                            mDiag += ",netOkButEmpty";
                            // Asset lookup uses only the base file name, as in loadBankFile.
                            final String assetName = bank.file.contains("/")
                                    ? bank.file.substring(bank.file.lastIndexOf('/') + 1)
                                    : bank.file;
                            new Thread(() -> {
                                byte[] ba = readAssetQuiz(assetName);
                                List<Q> bq = parseBankFile(ba, bank);
                                mDiag += ",assetRetry=" + ba.length + ":" + bq.size();
                                runOnUiThread(() -> {
                                    if (bq.isEmpty()) showLoadError();
                                    else beginQuiz(bq, spec);
                                });
                            }).start();
                            return;
                        }
                        beginQuiz(qs, spec);
                    });
                }).start();
            }
            @Override
            public void onFail(String msg) {
                // Records the failure reason, cut to its first 20 characters, in the diagnostic
                // trail shown by showLoadError.
                mDiag += ",netFail=" + (msg == null ? "null" : msg.substring(0, Math.min(20, msg.length())));
                // नेट नहीं → पहले QuestionCache (पिछला डाउनलोड), ऑफ़लाइन टोस्ट के साथ
                try {
                    String cached = QuestionCache.load(QuizActivity.this,
                            "quizbank_" + safeName(bank.file));
                    // A previous download kept by QuestionCache is tried first; when it yields
                    // questions, a toast says the quiz is running from offline data.
                    if (cached != null) {
                        List<Q> qs = parseBankFile(cached.getBytes("UTF-8"), bank);
                        if (!qs.isEmpty()) {
                            runOnUiThread(() -> {
                                Toast.makeText(QuizActivity.this, getString(R.string.qcache_offline_toast),
                                        Toast.LENGTH_LONG).show();
                                beginQuiz(qs, spec);
                            });
                            return;
                        }
                    }
                } catch (Exception ignored) {}
                // अंतिम सहारा: APK assets की फ़ाइल (background पर)
                new Thread(() -> {
                    // Final fallback: the bank's file from the APK assets is read and parsed on a
                    // new thread, and the error screen appears only if it also yields nothing.
                    final String assetName = bank.file.contains("/")
                            ? bank.file.substring(bank.file.lastIndexOf('/') + 1)
                            : bank.file;
                    byte[] asset = QuizActivity.this.readAssetQuiz(assetName);
                    mDiag += ",asset=" + assetName + ":" + asset.length;
                    List<Q> qs = parseBankFile(asset, bank);
                    mDiag += ",parsed=" + qs.size();
                    QuizActivity.this.runOnUiThread(() -> {
                        if (qs.isEmpty()) showLoadError();
                        else beginQuiz(qs, spec);
                    });
                }).start();
            }
        });
    }

    /** बैंक फ़ाइल की JSON → Q सूची (category = exam, topic बैंक से)। */
    private List<Q> parseBankFile(byte[] data, Bank bank) {
        List<Q> list = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(HttpUtil.asString(data));
            JSONArray arr = root.optJSONArray("questions");
            if (arr == null) return list;
            // Topic falls back to the bank title, the same key the topic picker shows.
            String fallbackTopic = bank.topic.isEmpty() ? bank.title : bank.topic;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                JSONArray opts = o.optJSONArray("options");
                if (opts == null || opts.length() != 4) continue;
                Q q = new Q();
                q.category = bank.exam;
                q.topic = fallbackTopic;
                q.question = o.optString("q", "");
                for (int k = 0; k < 4; k++) q.options[k] = opts.optString(k, "");
                q.answer = o.optInt("answer", -1);
                q.explanation = o.optString("explanation", "");
                // द्विभाषी: अंग्रेज़ी फ़ील्ड्स (पुरानी JSON में न हों तो खाली)
                q.questionEn = firstNonEmpty(o.optString("q_en", ""),
                        o.optString("question_en", ""));
                q.explanationEn = o.optString("explanation_en", "");
                JSONArray optsEn = o.optJSONArray("options_en");
                if (optsEn != null) {
                    for (int k = 0; k < 4; k++) q.optionsEn[k] = optsEn.optString(k, "");
                }
                // Same acceptance rule as the flat format: non-empty text and an answer index from
                // 0 to 3.
                if (!q.question.isEmpty() && q.answer >= 0 && q.answer < 4) list.add(q);
            }
        } catch (Exception ignored) {}
        return list;
    }

    /** पहला खाली-नहीं स्ट्रिंग (अंग्रेज़ी सवाल फॉलबैक-चेन के लिए) */
    private static String firstNonEmpty(String a, String b) {
        return (a == null || a.trim().isEmpty()) ? (b == null ? "" : b) : a;
    }

    /** रैंडम चुनकर क्विज़ शुरू */
    private void beginQuiz(List<Q> source, Spec spec) {
        // Shuffles a copy so the caller's list (mBank or a parsed bank) keeps its order.
        List<Q> copy = new ArrayList<>(source);
        Collections.shuffle(copy, mRand);
        mQuiz.clear();
        // Round size is the smaller of the setting and the pool; a pool of 7 with the count set to
        // 20 gives a 7-question round.
        int n = Math.min(mQCount, copy.size());
        for (int i = 0; i < n; i++) mQuiz.add(copy.get(i));
        mIndex = 0; mScore = 0; mCorrect = 0;
        mWrongTopics.clear();
        // mSpec must be set before play, because onAnswer reads its subject and label when saving
        // mistakes.
        mSpec = spec;
        // An empty selection returns to setup with a toast rather than opening the play panel with
        // nothing to show.
        if (mQuiz.isEmpty()) {
            Toast.makeText(this, "इस चयन में सवाल नहीं हैं", Toast.LENGTH_SHORT).show();
            showSetup();
            return;
        }
        showOnly(mPlay);
        showQuestion();
    }

    // ── सवाल दिखाना ──
    private List<Button> mOptBtns = new ArrayList<>();
    /**
     * mOptOrder[pos] is the original option index shown on the button at position pos; answer
     * checks and redraws both go through this mapping.
     */
    private int[] mOptOrder = {0, 1, 2, 3};
    /**
     * Answer state kept after a reply so a language switch can redraw the same colours, marks and
     * explanation.
     */
    private boolean mAnswered = false;
    private int mAnsBtnPos = -1, mAnsCorrectPos = -1;
    private boolean mAnsCorrect = false, mAnsTimeout = false;

    private void showQuestion() {
        // Stops any countdown from the previous question before the new one is drawn.
        cancelTimer();
        Q q = mQuiz.get(mIndex);
        mAnswered = false; mAnsBtnPos = -1; mAnsCorrectPos = -1;
        mAnsCorrect = false; mAnsTimeout = false;

        // The bilingual wrapper is rebuilt for each question and captured by the language binder
        // below.
        JSONObject bq = BilingualQ.wrap(q.question, q.options, q.explanation,
                q.questionEn, q.optionsEn, q.explanationEn);
        final boolean english = BilingualQ.isEnglish(this);

        // टाइमर दिखाएँ/छिपाएँ
        mTimerView.setVisibility(mTimerOn ? View.VISIBLE : View.GONE);

        // प्रगति
        TextView prog = findViewById(R.id.quiz_progress);
        prog.setText("सवाल " + (mIndex + 1) + " / " + mQuiz.size()
                + "   •   स्कोर: " + fmtScore(mScore));

        // द्विभाषी सवाल: चुनी हुई भाषा में
        ((TextView) findViewById(R.id.quiz_question))
                .setText(BilingualQ.text(bq, english));

        // समाधान/अगला — रीसेट
        mExplainView.setVisibility(View.GONE);
        mNextBtn.setVisibility(View.GONE);

        // विकल्प मिलाएँ
        Integer[] ord = {0, 1, 2, 3};
        // Fisher–Yates shuffle of the four indices: at each step position i swaps with a random j
        // from 0 to i, so every order is equally likely.
        for (int i = 3; i > 0; i--) {
            int j = mRand.nextInt(i + 1);
            int tmp = ord[i]; ord[i] = ord[j]; ord[j] = tmp;
        }
        mOptOrder = new int[4];
        for (int i = 0; i < 4; i++) mOptOrder[i] = ord[i];

        LinearLayout optsBox = findViewById(R.id.quiz_options);
        optsBox.removeAllViews();
        mOptBtns.clear();
        for (int pos = 0; pos < 4; pos++) {
            Button b = new Button(this);
            // Button label is its 1-based position followed by the option text in the current
            // language.
            b.setText((pos + 1) + ". " + BilingualQ.option(bq, mOptOrder[pos], english));
            b.setAllCaps(false);
            b.setBackgroundResource(R.drawable.glass_card_3d);
            b.setTextColor(0xFFF5F7FF);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.setMargins(0, 6, 0, 6);
            b.setLayoutParams(lp);
            final int p = pos;
            // Each handler passes its on-screen position; onAnswer maps it back through mOptOrder.
            b.setOnClickListener(v -> onAnswer(q, p));
            GlassAnim.pressScale(b);
            mOptBtns.add(b);
            optsBox.addView(b);
        }
        // विकल्पों में स्टैगर्ड स्लाइड-इन
        GlassAnim.staggerEntrance(optsBox);

        // EN/HI टॉगल — केवल द्विभाषी सवाल पर; पिछले सवाल का बार पहले हटाएँ
        try {
            // The previous question's bar is removed first, so at most one toggle bar is attached
            // at any time.
            LinearLayout playCol = playInner();
            BilingualToggle.remove(mLangBar, playCol);
            mLangBar = null;
            // The toggle appears only when the question has English text.
            if (com.wellevex.app.BilingualQ.hasEnglish(bq)) {
                mLangBar = com.wellevex.app.BilingualToggle.attach(
                        QuizActivity.this, playCol, new BilingualToggle.Binder() {
                            @Override
                            public void bind(boolean en) {
                                try {
                                    ((TextView) findViewById(R.id.quiz_question))
                                            .setText(BilingualQ.text(bq, en));
                                    // After an answer the whole answer state is redrawn in the new
                                    // language; before one, only the button texts change, so the
                                    // shuffled order stays the same.
                                    if (mAnswered) {
                                        // उत्तर के बाद रंग-स्थिति बनी रहे, बस भाषा बदले
                                        renderAnswerState(q, bq, en);
                                    } else {
                                        for (int k = 0; k < mOptBtns.size(); k++) {
                                            Button ob = mOptBtns.get(k);
                                            ob.setText((k + 1) + ". " +
                                                    BilingualQ.option(bq, mOptOrder[k], en));
                                        }
                                    }
                                } catch (Exception ignored) {}
                            }
                        });
            }
        } catch (Exception ignored) {}

        // Started last, after the question is fully built.
        if (mTimerOn) startTimer(q);
    }

    private void startTimer(final Q q) {
        cancelTimer();
        // 60-second countdown with one-second ticks; the display truncates, so 59,900 ms remaining
        // shows as 59.
        mTimer = new CountDownTimer(60_000, 1000) {
            @Override public void onTick(long ms) {
                if (mTimerView != null) mTimerView.setText("⏱️ " + (ms / 1000) + " सेकंड");
            }
            // Expiry counts as a wrong answer through onAnswer with choice -1.
            @Override public void onFinish() {
                // समय ख़त्म = गलत (वैकल्पिक नकारात्मक मार्किंग के साथ)
                onAnswer(q, -1);
            }
        }.start();
    }

    private void cancelTimer() {
        // Cancelling and nulling lets this be called any number of times, including when no timer
        // exists.
        if (mTimer != null) { try { mTimer.cancel(); } catch (Exception ignored) {} mTimer = null; }
    }

    /**
     * choice is a button position from 0 to 3, or -1 when time runs out.
     */
    private void onAnswer(Q q, int choice /* button पोजीशन, -1 = timeout */) {
        // Once the next button is visible, further taps and a late timer expiry are ignored, so a
        // question is scored only once.
        if (mNextBtn.getVisibility() == View.VISIBLE) return; // पहले ही answered
        cancelTimer();

        int correctPos = -1;
        // Finds the position showing the original answer index; with mOptOrder {2,0,3,1} and
        // answer 3, correctPos is 2.
        for (int pos = 0; pos < 4; pos++) if (mOptOrder[pos] == q.answer) { correctPos = pos; break; }
        // A timeout never counts as correct.
        boolean isCorrect = (choice >= 0 && choice == correctPos);

        mAnswered = true;
        mAnsBtnPos = choice; mAnsCorrectPos = correctPos;
        mAnsCorrect = isCorrect; mAnsTimeout = (choice < 0);

        if (isCorrect) {
            mScore += 1;
            mCorrect++;
        } else {
            // Each miss or timeout costs 0.25 when negative marking is on, so the score can go
            // below zero: 1 right and 5 wrong gives -0.25.
            if (mNegOn) mScore -= 0.25;
            // Misses on questions with no topic are grouped under a generic label.
            String t = (q.topic != null && !q.topic.isEmpty()) ? q.topic : "सामान्य";
            Integer tc = mWrongTopics.get(t);
            mWrongTopics.put(t, (tc == null ? 0 : tc) + 1);
            // Timeouts are stored as unattempted and wrong taps as wrong; both keep the English
            // fields for later bilingual review.
            if (choice < 0) {
                // समय खत्म होकर छोड़ा गया सवाल भी मिस्टेक बुक में जाए
                MistakeBook.saveUnattemptedEn(this, q.question, q.options, q.answer,
                        q.explanation, mSpec.subject, q.topic, "Quiz: " + mSpec.label,
                        q.questionEn, q.optionsEn, q.explanationEn);
            } else {
                MistakeBook.saveWrongEn(this, q.question, q.options, q.answer,
                        q.explanation, mSpec.subject, q.topic, "Quiz: " + mSpec.label,
                        q.questionEn, q.optionsEn, q.explanationEn);
            }
        }

        // स्कोर अपडेट दिखाएँ
        ((TextView) findViewById(R.id.quiz_progress)).setText(
                "सवाल " + (mIndex + 1) + " / " + mQuiz.size()
                        + "   •   स्कोर: " + fmtScore(mScore));

        // उत्तर की रेंडर (लाल/हरा + सही + समाधान)
        boolean english = BilingualQ.isEnglish(this);
        JSONObject bq = BilingualQ.wrap(q.question, q.options, q.explanation,
                q.questionEn, q.optionsEn, q.explanationEn);
        renderAnswerState(q, bq, english);

        // On the last question the button leads to the result instead of the next question.
        mNextBtn.setText(mIndex + 1 < mQuiz.size() ? "अगला →" : "रिजल्ट देखें 🏁");
        mNextBtn.setVisibility(View.VISIBLE);
    }

    /**
     * एकल उत्तर-रेंडर: भाषा बदलने पर विकल्प+समाधान उसी भाषा में दोबारा
     * दिखाए जाते हैं — रंग/सही उत्तर/समाधान वही रहते हैं।
     */
    private void renderAnswerState(Q q, JSONObject bq, boolean english) {
        try {
            for (int pos = 0; pos < mOptBtns.size(); pos++) {
                Button b = mOptBtns.get(pos);
                b.setEnabled(false);
                String txt = (pos + 1) + ". "
                        + BilingualQ.option(bq, mOptOrder[pos], english);
                if (pos == mAnsCorrectPos) {
                    b.setBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFF2E7D32));
                    b.setText("✅ " + txt);
                } else if (pos == mAnsBtnPos) {
                    b.setBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFFC62828));
                    b.setText("❌ " + txt);
                } else {
                    b.setText(txt);
                }
            }
            StringBuilder exp = new StringBuilder();
            if (mAnsTimeout)
                exp.append(english ? "⏱️ Time's up! " : "⏱️ समय खत्म! ");
            exp.append(mAnsCorrect
                    ? (english ? "🎉 Correct! " : "🎉 सही! ")
                    : (english ? "❌ Wrong. " : "❌ गलत। "));
            // The correct answer text uses q.answer, the original index, so it is independent of
            // the shuffled order.
            exp.append(english ? "Correct answer: " : "सही उत्तर: ")
                    .append(BilingualQ.option(bq, q.answer, english));
            String e = BilingualQ.explanation(bq, english);
            // The explanation line appears only when one exists in the chosen language.
            if (!e.isEmpty()) exp.append("\n💡 ").append(e);
            mExplainView.setText(exp.toString());
            mExplainView.setTextColor(mAnsCorrect ? 0xFF81C784 : 0xFFE57373);
            mExplainView.setVisibility(View.VISIBLE);
        } catch (Exception ignored) {}
    }

    /**
     * Called only from the next button, after an answer has been recorded.
     */
    private void nextQuestion() {
        mIndex++;
        if (mIndex < mQuiz.size()) {
            showQuestion();
        } else {
            showResult();
        }
    }

    /**
     * The timer is cancelled here too, since the result can follow a question answered by timeout.
     */
    private void showResult() {
        cancelTimer();
        showOnly(mResult);
        // डेली चेकलिस्ट टिक + एनालिटिक्स
        try {
            // Checklist and analytics calls are wrapped so a failure there does not stop the
            // result from rendering.
            com.wellevex.app.ChecklistManager.markDone(this, "quiz");
            com.wellevex.app.AnalyticsManager.logQuizDone(this);
        } catch (Exception ignored) {}
        // रिजल्ट पर रिवार्डेड-इंटरस्टीशियल (विफल हो तो अनदेखा)
        try {
            // The callback is empty, so nothing on this screen waits for the ad to finish.
            com.wellevex.app.AdManager.showRewardedInterstitial(this, new Runnable() {
                @Override public void run() { }
            });
        } catch (Throwable ignored) {}

        int total = mQuiz.size();
        ((TextView) findViewById(R.id.quiz_score)).setText(fmtScore(mScore) + " / " + total);

        // Accuracy uses right answers, not the penalised score: 7 right out of 10 is 70%, which
        // gets the middle remark (at least 50 and below 80).
        double acc = (total > 0) ? (mCorrect * 100.0 / total) : 0;
        String rem = acc >= 80 ? "शानदार! 🎉" : acc >= 50 ? "अच्छा प्रयास! 💪" : "और मेहनत करें 📚";
        ((TextView) findViewById(R.id.quiz_remark)).setText(rem);
        mAccuracyView.setText("🎯 सटीकता: " + Math.round(acc) + "%  •  सही: "
                + mCorrect + "/" + total);

        List<Map.Entry<String, Integer>> weak = new ArrayList<>(mWrongTopics.entrySet());
        // Sorted by wrong count, highest first, and the top three topics are listed.
        Collections.sort(weak, (a, b) -> b.getValue() - a.getValue());
        if (weak.isEmpty()) {
            mWeakView.setText("📌 कमजोर टॉपिक: कोई नहीं — सब सही! 🌟");
        } else {
            StringBuilder sb = new StringBuilder("📌 कमजोर टॉपिक: ");
            for (int i = 0; i < Math.min(3, weak.size()); i++) {
                if (i > 0) sb.append(", ");
                sb.append(weak.get(i).getKey()).append(" (").append(weak.get(i).getValue()).append(" गलत)");
            }
            mWeakView.setText(sb.toString());
        }

        // Guards against a null mSpec by falling back to empty strings.
        String subj = mSpec != null ? mSpec.subject : "";
        String topic = mSpec != null ? mSpec.topic : "";
        String lbl = mSpec != null ? mSpec.label : "";
        // ── लीडरबोर्ड XP + गेमिफिकेशन ──
        final int earned = mCorrect * GamificationManager.XP_QUIZ_CORRECT + GamificationManager.XP_QUIZ_COMPLETE;

        // History stores the right answers; negative marking doesn't lower them.
        try { QuizHistory.record(this, lbl, subj, topic, mCorrect, total); }
        catch (Exception ignored) {}

        try {
            boolean leveledUp = GamificationManager.addXP(this, earned, "quiz_complete");

            // लीडरबोर्ड स्कोर सेव
            try {
                String studentName = "अतिथि";
                try {
                    com.wellevex.app.AuthManager am = new com.wellevex.app.AuthManager(this);
                    org.json.JSONObject u = am.currentUser();
                    if (u != null && !u.optString("name", "").trim().isEmpty()) {
                        studentName = u.optString("name", "").trim();
                    }
                } catch (Exception ignored) {}
                // XP सुरक्षित रूप से पढ़ें (0 हो तो न लिखें)
                int totalXP = com.wellevex.app.LeaderboardManager.readXpDefensive(this);
                // The leaderboard is written only when the total XP read back is above zero.
                if (totalXP > 0) {
                    com.wellevex.app.LeaderboardManager.saveScore(this, studentName, totalXP, "🎮 क्विज़");
                    com.wellevex.app.LeaderboardManager.pushScore(this, studentName, totalXP, "🎮 क्विज़");
                }
            } catch (Exception ignored) {}

            java.util.List<String> newBadges = GamificationManager.checkAndAwardBadges(this);

            StringBuilder msg = new StringBuilder("+" + earned + " XP 🎮");
            if (leveledUp) {
                int lv = GamificationManager.getLevel(this);
                msg.append("  •  ⬆️ ").append(GamificationManager.levelLabel(lv));
            }
            // Each newly awarded badge adds its own line to the toast.
            for (String b : newBadges) msg.append("\n🏅 नई उपलब्धि: ").append(b);
            Toast.makeText(this, msg.toString(), Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {}
        try { RevisionManager.recordTopicStudied(this, topic, subj); }
        catch (Exception ignored) {}
    }

    // ── Weak-topic report dialog ──
    private void showWeakReport() {
        ScrollView sv = new ScrollView(this);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int p = dp(18);
        box.setPadding(p, p, p, p);

        Map<String, Integer> all = new LinkedHashMap<>();
        Map<String, Double> acc = new LinkedHashMap<>();
        try {
            all = QuizHistory.topicMistakes(this);
            acc = QuizHistory.subjectAccuracy(this);
        } catch (Exception ignored) {}

        List<Map.Entry<String, Integer>> w = new ArrayList<>(all.entrySet());
        // Sorted by mistake count, highest first, and the top five topics are listed.
        Collections.sort(w, (a, b) -> b.getValue() - a.getValue());

        addReportTitle(box, "📊 कमजोर टॉपिक (सबसे ज़्यादा गलत)");
        if (w.isEmpty()) addReportLine(box, "अभी कोई गलत जवाब दर्ज नहीं।");
        else for (int i = 0; i < Math.min(5, w.size()); i++)
            addReportLine(box, "• " + w.get(i).getKey() + " — " + w.get(i).getValue() + " गलत");

        addReportTitle(box, "📈 विषयवार सटीकता");
        if (acc.isEmpty()) addReportLine(box, "अभी कोई क्विज़ हिस्ट्री नहीं।");
        else for (Map.Entry<String, Double> e : acc.entrySet()) {
            // Accuracy recorded without a subject is shown under a generic label.
            String s = e.getKey(); if (s == null || s.isEmpty()) s = "सामान्य";
            addReportLine(box, "• " + s + " — " + Math.round(e.getValue()) + "%");
        }
        if (w.isEmpty() && acc.isEmpty()) addReportLine(box, "क्विज़ खेलकर शुरुआत करें! 📝");

        sv.addView(box);
        new AlertDialog.Builder(this)
                .setTitle("📊 Weak-topic Report")
                .setView(sv)
                .setPositiveButton("बंद करें", (d, i) -> d.dismiss())
                .show();
    }

    private void addReportTitle(LinearLayout b, String t) {
        TextView v = new TextView(this);
        v.setText(t); v.setTextSize(14);
        v.setTypeface(v.getTypeface(), Typeface.BOLD);
        v.setTextColor(0xFFD4AF37);
        v.setPadding(0, dp(10), 0, dp(6));
        b.addView(v);
    }

    private void addReportLine(LinearLayout b, String t) {
        TextView v = new TextView(this);
        v.setText(t); v.setTextSize(13);
        v.setTextColor(0xFFE8E8E8);
        v.setPadding(0, dp(3), 0, dp(3));
        b.addView(v);
    }

    /** पूर्णांक बिना दशमलव; बाकी अधिकतम 2 दशमलव, फालतू शून्य हटाकर। */
    private static String fmtScore(double s) {
        if (s == Math.rint(s)) return String.valueOf((long) s);
        String v = String.format(java.util.Locale.US, "%.2f", s);
        while (v.endsWith("0")) v = v.substring(0, v.length() - 1);
        if (v.endsWith(".")) v = v.substring(0, v.length() - 1);
        return v;
    }

    /**
     * Makes exactly one of the four panels visible; entering the loading panel also hides retry,
     * so showLoadError must show it again afterwards.
     */
    private void showOnly(View v) {
        mLoading.setVisibility(v == mLoading ? View.VISIBLE : View.GONE);
        mSetup.setVisibility(v == mSetup ? View.VISIBLE : View.GONE);
        mPlay.setVisibility(v == mPlay ? View.VISIBLE : View.GONE);
        mResult.setVisibility(v == mResult ? View.VISIBLE : View.GONE);
        if (v == mLoading) findViewById(R.id.quiz_retry).setVisibility(View.GONE);
    }

    private int dp(int v) {
        // Converts density-independent pixels to pixels, rounded; 10 at density 2.75 gives 28.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so onFinish cannot call onAnswer after the activity is destroyed.
        cancelTimer();
        super.onDestroy();
    }

    /**
     * One question: four options and an answer index into them. optionsEn entries stay null when
     * the source has no English options, while questionEn and explanationEn default to empty
     * strings.
     */
    private static final class Q {
        String category, topic, question, explanation;
        String[] options = new String[4];
        int answer;
        // द्विभाषी: वैकल्पिक अंग्रेज़ी समकक्ष (पुरानी JSON में न हों तो खाली)
        String questionEn = "", explanationEn = "";
        String[] optionsEn = new String[4];
    }

}
