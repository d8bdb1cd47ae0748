/*
 * Shows saved mistake questions for one filter at a time as cards, and runs an inline practice
 * session over them. render() is the single redraw point: it marks the active tab, reloads the
 * filtered list from MistakeBook, and then either builds the cards or, when mPracticeMode is set,
 * hands off to showPracticeQuestion. Practice runs startPractice, then showPracticeQuestion, then
 * onPracticeAnswer, then nextPractice, and these share mPIndex, mPCorrect, mPOrder and the mPAns*
 * fields. Question text is always read from a BilingualQ object, so the language toggle can redraw
 * text without recreating views. Nearly every step swallows exceptions, so a failure leaves the
 * screen as it was.
 */
package com.wellevex.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Mistake Book screen: filtered cards, inline practice and English toggle.
 *
 * - Filter tabs: Wrong, Difficult, Bookmarked, Unattempted
 * - Practice Again: shuffle filtered questions for fast revision
 * - Remove / Difficult mark / Bookmark per card
 * - English toggle: swap questions, options, and explanations in English
 */
public class MistakeBookActivity extends Activity {

    private LinearLayout mList;
    private TextView mEmpty;
    /**
     * Current filter key passed to MistakeBook.getByFilter. It is one of the four keys registered
     * in onCreate and starts on the wrong-answers list.
     */
    private String mFilter = "wrong";

    /**
     * Only tabs whose setup succeeded in addTab are added here. render() walks this list to
     * restyle the selected tab.
     */
    private final java.util.List<Button> mTabBtns = new java.util.ArrayList<Button>();

    // Practice-again session state
    private List<MistakeBook.Question> mPractice = new ArrayList<MistakeBook.Question>();
    /**
     * mPIndex is the position in mPractice. It reaches mPractice.size() once the last question is
     * passed, which signals the end screen. mPCorrect counts right answers in the session.
     */
    private int mPIndex = 0, mPCorrect = 0;
    /**
     * While true, render() shows the practice box instead of the card list. Tab clicks and the
     * end-screen button clear it.
     */
    private boolean mPracticeMode = false;
    /**
     * Maps displayed button position to original option index. For example, {2,0,3,1} means button
     * 1 shows option 3 of the stored question.
     */
    private int[] mPOrder = {0,1,2,3};
    /**
     * Records whether the current practice question has been answered.
     */
    private boolean mPAnswered = false;
    /**
     * mPAnsBtn is the tapped button position and mPAnsCorrectPos is the displayed position of the
     * right option. Both are cached so the language toggle can redraw the result colours without
     * re-scoring.
     */
    private int mPAnsBtn = -1, mPAnsCorrectPos = -1;
    private boolean mPAnsCorrect = false;

    // Practice mode widgets
    private LinearLayout mPracticeBox, mPracticeOpts;
    /**
     * Practice widgets are looked up once in onCreate and reused for every question.
     */
    private TextView mPracticeHead, mPracticeQ, mPracticeExplain;
    private Button mPracticeNext;

    // Compact practice bilingual toggle (rebuilt per question; null when N/A)
    private View mPracticeBar;

    /**
     * Every resource lookup on this screen goes through the context returned by
     * LanguageManager.wrap.
     */
    @Override
    protected void attachBaseContext(Context base) { super.attachBaseContext(LanguageManager.wrap(base)); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView, so the inflated layout
        // picks it up.
        ThemeHelper.apply(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mistake_book);
        findViewById(android.R.id.content).startAnimation(AnimationUtils.loadAnimation(this, R.anim.screen_in));
        EdgeToEdgeFix.apply(this);

        // The back control just closes the screen.
        findViewById(R.id.mb_back).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        mList = (LinearLayout) findViewById(R.id.mb_list);
        mEmpty = (TextView) findViewById(R.id.mb_empty);

        // Clearing wipes every entry. The following render() then finds the list empty, so it
        // shows the empty message and hides this clear button. The toast only appears if clearAll
        // did not throw.
        findViewById(R.id.mb_clear).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            try { MistakeBook.clearAll(MistakeBookActivity.this); render();
                Toast.makeText(MistakeBookActivity.this, "🧹 Mistake Book साफ़ हो गया", Toast.LENGTH_SHORT).show();
            } catch (Exception ignored) {}
        } });

        // Each tab switches mFilter to its key and leaves practice mode.
        addTab(R.id.mb_tab_wrong, "wrong");
        addTab(R.id.mb_tab_difficult, "difficult");
        addTab(R.id.mb_tab_bookmarked, "bookmarked");
        addTab(R.id.mb_tab_unattempted, "unattempted");

        mPracticeBox = (LinearLayout) findViewById(R.id.mb_practice_box);
        mPracticeHead = (TextView) findViewById(R.id.mb_practice_head);
        mPracticeQ = (TextView) findViewById(R.id.mb_practice_q);
        mPracticeExplain = (TextView) findViewById(R.id.mb_practice_explain);
        mPracticeNext = (Button) findViewById(R.id.mb_practice_next);
        mPracticeOpts = (LinearLayout) findViewById(R.id.mb_practice_opts);
        // The same Next button advances questions during practice and leaves practice from the end
        // screen; nextPractice tells the two apart.
        mPracticeNext.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { nextPractice(); } });
        GlassAnim.pressScale(mPracticeNext);

        // First draw of the default wrong-answers filter.
        render();
    }

    /**
     * Re-render whenever the screen returns to the foreground.
     */
    @Override
    protected void onResume() {
        // Redraws so that entries saved or removed elsewhere show up. In practice mode it re-shows
        // the current question through showPracticeQuestion.
        super.onResume();
        try { render(); } catch (Exception ignored) {}
    }

    /**
     * If the view is missing or not a Button, the exception is swallowed, and that tab is neither
     * wired nor added to mTabBtns.
     */
    private void addTab(int id, final String filter) {
        try {
            Button b = (Button) findViewById(id);
            b.setAllCaps(false);
            b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                mFilter = filter; mPracticeMode = false; render();
            } });
            GlassAnim.pressScale(b);
            mTabBtns.add(b);
        } catch (Exception ignored) {}
    }

    /**
     * The list is fetched even in practice mode. In that mode the method returns early, so the
     * clear button's visibility is left as it was.
     */
    private void render() {
        try {
            for (Button b : mTabBtns) {
                // A tab counts as active when its tag string equals mFilter.
                String f = (String) b.getTag();
                boolean active = mFilter.equals(f);
                b.setBackgroundResource(active ? R.drawable.glow_button_selector : R.drawable.glass_card_3d);
                b.setTextColor(active ? 0xFFF5F7FF : 0xFFFFFFFF);
            }
            // Old cards are removed before every rebuild, so repeated renders never stack
            // duplicates.
            mList.removeAllViews();
            List<MistakeBook.Question> list = MistakeBook.getByFilter(MistakeBookActivity.this, mFilter);

            // Practice mode takes over the whole area: the list and empty text are hidden and the
            // current practice question is drawn instead.
            if (mPracticeMode) {
                mList.setVisibility(android.view.View.GONE); mEmpty.setVisibility(android.view.View.GONE);
                mPracticeBox.setVisibility(android.view.View.VISIBLE); showPracticeQuestion(); return;
            } else { mPracticeBox.setVisibility(android.view.View.GONE); }

            if (list.isEmpty()) {
                mList.setVisibility(android.view.View.GONE); mEmpty.setVisibility(android.view.View.VISIBLE);
                mEmpty.setText(emptyTextFor(mFilter));
            } else {
                mEmpty.setVisibility(android.view.View.GONE); mList.setVisibility(android.view.View.VISIBLE);
                // One card is built per question in the order getByFilter returns them, then
                // staggerEntrance animates them in.
                for (MistakeBook.Question q : list) mList.addView(makeCard(q));
                GlassAnim.staggerEntrance(mList);
            }
            // The clear button is only offered when the current filter has entries.
            findViewById(R.id.mb_clear).setVisibility(list.isEmpty() ? android.view.View.GONE : android.view.View.VISIBLE);
        } catch (Exception ignored) {}
    }

    /**
     * Any key other than difficult, bookmarked or unattempted, including wrong, gets the default
     * no-mistakes message.
     */
    private String emptyTextFor(String f) {
        if ("difficult".equals(f)) return "🔥 अभी कोई Difficult सवाल नहीं —\nकार्ड पर 🔥 दबाकर mark करो";
        if ("bookmarked".equals(f)) return "🔖 अभी कोई Bookmark नहीं —\nकार्ड पर 🔖 दबाकर save करो";
        if ("unattempted".equals(f)) return "⏭ अभी कोई छूटा हुआ सवाल नहीं 🎉";
        return "🎉 अभी कोई गलती नहीं!\nक्विज़/मॉक में गलत जवाब यहाँ save होंगे";
    }

    /**
     * Builds one card: a meta line, the question, four options with the correct one marked, an
     * optional explanation, and an action row. When English text exists, a language toggle is
     * added that rewrites those same TextViews in place.
     */
    private View makeCard(final MistakeBook.Question q) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.glass_card_3d);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2); cp.setMargins(0,0,0, dp(12)); card.setLayoutParams(cp);
        card.setPadding(dp(14), dp(14), dp(14), dp(14));

        // Bilingual source built from the stored Hindi and English fields.
        final org.json.JSONObject jq = BilingualQ.wrap(
            q.question, q.options, q.explanation, q.questionEn, q.optionsEn, q.explanationEn);
        // Initial language for the card. The toggle binder below receives its own flag and ignores
        // this one.
        final boolean en = BilingualQ.isEnglish(this);

        // Meta row
        TextView meta = new TextView(this);
        meta.setTextSize(12); meta.setTextColor(0xFFD4AF37);
        // Non-empty subject, topic, source and date are joined with bullets, so empty fields leave
        // no stray separators. For example, subject History, empty topic and source Quiz give
        // "History • Quiz".
        StringBuilder m = new StringBuilder();
        if (!q.subject.isEmpty()) m.append(q.subject);
        if (!q.topic.isEmpty()) { if (m.length() > 0) m.append(" • "); m.append(q.topic); }
        if (!q.source.isEmpty()) { if (m.length() > 0) m.append(" • "); m.append(q.source); }
        if (!q.dateAdded.isEmpty()) { if (m.length() > 0) m.append(" • "); m.append(q.dateAdded); }
        // The repeat count only appears from the second wrong attempt on.
        if (q.wrongCount > 1) m.append("  •  ❌ ").append(q.wrongCount).append(" बार गलत");
        if (!q.attempted) m.append("  •  ⏭ छूटा हुआ");
        meta.setText(m.toString());
        card.addView(meta);

        // Question text
        final TextView qt = new TextView(this);
        qt.setText(BilingualQ.text(jq, en)); qt.setTextSize(15); qt.setTypeface(qt.getTypeface(), Typeface.BOLD);
        qt.setTextColor(0xFFFFFFFF);
        LinearLayout.LayoutParams qp = new LinearLayout.LayoutParams(-1, -2); qp.setMargins(0, dp(6), 0, dp(6)); qt.setLayoutParams(qp);
        card.addView(qt);

        // Options — collected into a list so the bilingual toggle can re-render them.
        final java.util.List<TextView> optViews = new java.util.ArrayList<TextView>();
        // Exactly four options are always drawn. The one at correctIndex gets a check prefix,
        // green colour and bold text, and the rest get a bullet.
        for (int i = 0; i < 4; i++) {
            TextView ot = new TextView(this);
            String prefix = (i == q.correctIndex) ? "✅ " : "• ";
            ot.setText(prefix + (i + 1) + ". " + BilingualQ.option(jq, i, en));
            ot.setTextSize(14);
            if (i == q.correctIndex) { ot.setTextColor(0xFF81C784); ot.setTypeface(ot.getTypeface(), Typeface.BOLD); }
            else ot.setTextColor(0xFFB0B0B8);
            ot.setPadding(0, dp(3), 0, dp(3));
            optViews.add(ot);
            card.addView(ot);
        }

        final TextView explainTv;
        // The explanation row exists if either the Hindi explanation or the English one is
        // non-empty. Otherwise explainTv stays null, and the binder checks for that.
        if (!q.explanation.isEmpty() || !BilingualQ.explanation(jq, true).isEmpty()) {
            explainTv = new TextView(this);
            explainTv.setText("💡 " + BilingualQ.explanation(jq, en));
            explainTv.setTextSize(13); explainTv.setTextColor(0xFFB0B0B8);
            LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(-1, -2); ep.setMargins(0, dp(6), 0, dp(4)); explainTv.setLayoutParams(ep);
            card.addView(explainTv);
        } else {
            explainTv = null;
        }

        // Actions row: Practice Again, Bookmark, Difficult, Delete
        LinearLayout actRow = new LinearLayout(this); actRow.setOrientation(LinearLayout.HORIZONTAL); actRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams arP = new LinearLayout.LayoutParams(-1, -2); arP.setMargins(0, dp(6), 0, 0); actRow.setLayoutParams(arP);

        Button practiceBtn = new Button(this);
        practiceBtn.setText("🔁 Practice Again"); practiceBtn.setAllCaps(false);
        practiceBtn.setBackgroundResource(R.drawable.glow_button_selector); practiceBtn.setTextColor(0xFFF5F7FF);
        LinearLayout.LayoutParams ppP = new LinearLayout.LayoutParams(0, -2, 1f); ppP.setMargins(0, 0, dp(6), 0); practiceBtn.setLayoutParams(ppP);
        GlassAnim.pressScale(practiceBtn);
        // The button on each card starts practice over the whole current filter, not just this
        // card. It re-reads the list, shuffles that copy and passes it to startPractice. An empty
        // filter does nothing.
        practiceBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            try {
                List<MistakeBook.Question> subset = MistakeBook.getByFilter(MistakeBookActivity.this, mFilter);
                if (subset.isEmpty()) return;
                Collections.shuffle(subset); startPractice(subset);
            } catch (Exception ignored) {}
        } });
        actRow.addView(practiceBtn);

        // MistakeBook.bookmarkButton sets up this button for the question id.
        Button bm = new Button(this); MistakeBook.bookmarkButton(MistakeBookActivity.this, bm, q.id);
        LinearLayout.LayoutParams bmP = new LinearLayout.LayoutParams(-2, -2); bmP.setMargins(0, 0, dp(6), 0); bm.setLayoutParams(bmP);
        actRow.addView(bm);

        // Starts with a label that reflects the stored difficult flag. Each tap toggles the flag
        // and re-reads it, so the label always matches storage.
        final Button diff = new Button(this); diff.setAllCaps(false); refreshDiffLabel(diff, q.id);
        diff.setBackgroundResource(R.drawable.glass_card_3d); diff.setTextColor(0xFFFFFFFF);
        diff.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        diff.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            try { MistakeBook.toggleDifficult(MistakeBookActivity.this, q.id); refreshDiffLabel(diff, q.id); } catch (Exception ignored) {}
        } });
        actRow.addView(diff);

        Button del = new Button(this); del.setText("🗑"); del.setBackgroundResource(R.drawable.glass_card_3d); del.setTextColor(0xFFFFFFFF);
        del.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // After removal, a full render rebuilds the list. This can switch to the empty message
            // if that was the last entry of the filter.
            try { MistakeBook.remove(MistakeBookActivity.this, q.id); render(); } catch (Exception ignored) {}
        } });
        actRow.addView(del);
        card.addView(actRow);

        // Bilingual toggle only when English companions exist.
        try {
            if (BilingualQ.hasEnglish(jq)) {
                // The binder repeats the same prefix and numbering rules as the initial build, so
                // switching language only changes the wording, never which option is marked
                // correct.
                com.wellevex.app.BilingualToggle.attach(this, card, new com.wellevex.app.BilingualToggle.Binder() {
                    @Override
                    public void bind(boolean e) {
                        try {
                            qt.setText(BilingualQ.text(jq, e));
                            for (int i = 0; i < optViews.size(); i++) {
                                String prefix = (i == q.correctIndex) ? "✅ " : "• ";
                                optViews.get(i).setText(prefix + (i+1) + ". " + BilingualQ.option(jq, i, e));
                            }
                            if (explainTv != null) explainTv.setText("💡 " + BilingualQ.explanation(jq, e));
                        } catch (Exception ignored2) {}
                    }
                });
            }
        } catch (Exception ignored2) {}
        // The card is returned for render() to add to mList.
        return card;
    }

    /**
     * A fire emoji with a check means the question is marked difficult; a plain fire emoji means
     * it is not.
     */
    private void refreshDiffLabel(Button b, String id) {
        try { b.setText(MistakeBook.isDifficult(this, id) ? "🔥✅" : "🔥"); } catch (Exception ignored) {}
    }

    // ---- Practice mode (shuffled questions, inline) ----

    private void startPractice(List<MistakeBook.Question> list) {
        // The incoming list is copied, the index and score are reset, and render() is called,
        // which sees mPracticeMode and shows the first question.
        mPractice = new ArrayList<MistakeBook.Question>(list); mPIndex = 0; mPCorrect = 0; mPracticeMode = true; render();
    }

    private void showPracticeQuestion() {
        try {
            // Reaching size means every question has been passed. The end screen removes the
            // language toggle, clears the options and turns Next into the back-to-list button.
            if (mPIndex >= mPractice.size()) {
                // End screen: drop the toggle and show the final score.
                try { com.wellevex.app.BilingualToggle.remove(mPracticeBar, mPracticeBox); mPracticeBar = null; } catch (Exception ignored) {}
                mPracticeHead.setText("🏁 प्रैक्टिस पूरी!");
                // The percentage is rounded and only shown for a non-empty session. For example, 7
                // of 9 gives 77.78, shown as 78%.
                mPracticeQ.setText("स्कोर: " + mPCorrect + " / " + mPractice.size() + (mPractice.size() > 0 ? "  (" + Math.round(mPCorrect * 100.0 / mPractice.size()) + "%)" : ""));
                mPracticeOpts.removeAllViews(); mPracticeExplain.setVisibility(android.view.View.GONE);
                mPracticeNext.setText("📋 लिस्ट पर वापस"); mPracticeNext.setVisibility(android.view.View.VISIBLE); return;
            }
            final MistakeBook.Question q = mPractice.get(mPIndex);
            // The answer cache is reset before the new buttons exist, so a toggle or tap cannot
            // reuse the previous question's result.
            mPAnswered = false; mPAnsBtn = -1; mPAnsCorrectPos = -1; mPAnsCorrect = false;

            // Bilingual source; the toggle below re-renders without recreating any buttons.
            final org.json.JSONObject jq = BilingualQ.wrap(
                q.question, q.options, q.explanation, q.questionEn, q.optionsEn, q.explanationEn);
            boolean en = BilingualQ.isEnglish(this);

            mPracticeHead.setText("🔁 प्रैक्टिस  •  " + (mPIndex + 1) + " / " + mPractice.size() + "  •  सही: " + mPCorrect);
            mPracticeQ.setText(BilingualQ.text(jq, en));
            // The explanation and Next stay hidden until an answer is given. onPracticeAnswer uses
            // Next's visibility as its already-answered guard.
            mPracticeExplain.setVisibility(android.view.View.GONE); mPracticeNext.setVisibility(android.view.View.GONE);
            mPracticeOpts.removeAllViews();

            // Fisher–Yates shuffle of the option order
            Integer[] orderIdx = {0, 1, 2, 3};
            // j is drawn from 0..i inclusive, which gives an unbiased shuffle of the four
            // positions.
            for (int i = orderIdx.length - 1; i > 0; i--) { int j = (int)(Math.random() * (i + 1)); int tmp = orderIdx[i]; orderIdx[i] = orderIdx[j]; orderIdx[j] = tmp; }
            mPOrder = new int[4]; for (int i = 0; i < 4; i++) mPOrder[i] = orderIdx[i];

            for (int i = 0; i < 4; i++) {
                final Button ob = new Button(this); ob.setText((i + 1) + ". " + BilingualQ.option(jq, mPOrder[i], en)); ob.setAllCaps(false);
                ob.setBackgroundResource(R.drawable.glass_card_3d); ob.setTextColor(0xFFF5F7FF);
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.setMargins(0, 6, 0, 6); ob.setLayoutParams(p);
                // Each listener captures its displayed position, not the original option index;
                // onPracticeAnswer maps it back through mPOrder.
                final int pos = i;
                ob.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { onPracticeAnswer(q, pos); } });
                mPracticeOpts.addView(ob);
            }

            // Replace the previous question's compact English toggle; only attach
            // a new one when this mistake has English companions.
            com.wellevex.app.BilingualToggle.remove(mPracticeBar, mPracticeBox);
            // The old toggle is removed on every question, so at most one bar is ever attached.
            // mPracticeBar stays null when this question has no English.
            mPracticeBar = null;
            if (BilingualQ.hasEnglish(jq)) {
                mPracticeBar = com.wellevex.app.BilingualToggle.attach(this, mPracticeBox,
                    new com.wellevex.app.BilingualToggle.Binder() {
                        @Override
                        public void bind(boolean e) {
                            try {
                                mPracticeQ.setText(BilingualQ.text(jq, e));
                                // After an answer, the full coloured result is redrawn. Before an
                                // answer, only the button labels are rewritten, in the same
                                // mPOrder positions.
                                if (mPAnswered) {
                                    // Re-render color-coded result state in new language.
                                    renderPracticeAnswerState(q, jq, e);
                                } else {
                                    // Mutate each existing option button's text in place.
                                    for (int i = 0; i < mPracticeOpts.getChildCount(); i++) {
                                        View ch = mPracticeOpts.getChildAt(i);
                                        if (ch instanceof Button) {
                                            ((Button) ch).setText((i+1) + ". " + BilingualQ.option(jq, mPOrder[i], e));
                                        }
                                    }
                                }
                            } catch (Exception ignored2) {}
                        }
                    });
            }
        } catch (Exception ignored) {}
    }

    /**
     * Scores one tap on the current practice question and shows the result.
     */
    private void onPracticeAnswer(final MistakeBook.Question q, int btnIndex) {
        try {
            // Once Next is visible the question is already answered, so further taps are ignored
            // and cannot score twice.
            if (mPracticeNext.getVisibility() == android.view.View.VISIBLE) return;
            int correctPos = -1;
            // Finds where the correct option ended up after shuffling. With mPOrder {2,0,3,1} and
            // correctIndex 3, correctPos is 2.
            for (int i = 0; i < 4; i++) if (mPOrder[i] == q.correctIndex) { correctPos = i; break; }
            boolean correct = (btnIndex == correctPos);
            mPAnswered = true; mPAnsBtn = btnIndex; mPAnsCorrectPos = correctPos; mPAnsCorrect = correct;
            if (correct) { mPCorrect++; } else {
                // A wrong practice answer is saved back to MistakeBook with both language fields.
                // A failure there is ignored so scoring still finishes.
                try { MistakeBook.saveWrongEn(this, q.question, q.options, q.correctIndex, q.explanation, q.subject, q.topic, q.source, q.questionEn, q.optionsEn, q.explanationEn); } catch (Exception ignored) {}
            }

            // Result state built through BilingualQ so it follows the current language.
            final org.json.JSONObject jq = BilingualQ.wrap(
                q.question, q.options, q.explanation, q.questionEn, q.optionsEn, q.explanationEn);
            renderPracticeAnswerState(q, jq, BilingualQ.isEnglish(this));

            // The label depends on whether another question follows. With 5 questions and mPIndex
            // 4, 5 < 5 is false, so the result label is shown.
            mPracticeNext.setText(mPIndex + 1 < mPractice.size() ? "अगला →" : "रिजल्ट 🏁");
            mPracticeNext.setVisibility(android.view.View.VISIBLE);
        } catch (Exception ignored) {}
    }

    /**
     * Renders the current practice question's post-answer state (color-coded
     * option buttons + explanation block) in the given language. Lets the
     * bilingual toggle re-render an already-answered question without
     * re-running the answer/scoring logic.
     */
    private void renderPracticeAnswerState(MistakeBook.Question q, org.json.JSONObject jq, boolean en) {
        // All buttons are disabled so the result cannot be changed. The correct position gets
        // green, checked first, so a right answer shows green only. A wrong pick gets red, and the
        // others just get their text.
        try {
            for (int i = 0; i < mPracticeOpts.getChildCount(); i++) {
                View ch = mPracticeOpts.getChildAt(i);
                if (!(ch instanceof Button)) continue;
                Button ob = (Button) ch;
                ob.setEnabled(false);
                String base = (i+1) + ". " + BilingualQ.option(jq, mPOrder[i], en);
                if (i == mPAnsCorrectPos) { ob.setBackgroundTintList(ColorStateList.valueOf(0xFF2E7D32)); ob.setText("✅ " + base); }
                else if (i == mPAnsBtn) { ob.setBackgroundTintList(ColorStateList.valueOf(0xFFC62828)); ob.setText("❌ " + base); }
                else ob.setText(base);
            }

            StringBuilder exp = new StringBuilder();
            // The verdict line names the correct option by its original index in the chosen
            // language, followed by the explanation when there is one.
            exp.append(mPAnsCorrect ? (en ? "🎉 Correct! " : "🎉 सही! ")
                                    : (en ? "❌ Wrong. Correct answer: " : "❌ गलत। सही उत्तर: ") + BilingualQ.option(jq, q.correctIndex, en));
            String e = BilingualQ.explanation(jq, en);
            if (!e.isEmpty()) exp.append("\n💡 ").append(e);
            mPracticeExplain.setText(exp.toString());
            // The explanation text is green after a right answer and red after a wrong one.
            mPracticeExplain.setTextColor(mPAnsCorrect ? 0xFF81C784 : 0xFFE57373);
            mPracticeExplain.setVisibility(android.view.View.VISIBLE);
        } catch (Exception ignored) {}
    }

    /**
     * At the end screen, mPIndex already equals size, so this leaves practice mode. Otherwise it
     * advances by one, and the last advance lands on size, which makes render() show the score.
     */
    private void nextPractice() {
        try {
            if (mPIndex >= mPractice.size()) { mPracticeMode = false; render(); return; }
            mPIndex++; render();
        } catch (Exception ignored) {}
    }

    /**
     * Converts dp to pixels with rounding. At density 2.75, dp(12) returns 33. If the resources
     * cannot be read, the raw value is returned unchanged.
     */
    private int dp(int d) { try { return Math.round(d * getResources().getDisplayMetrics().density); } catch (Exception e) { return d; } }
}
