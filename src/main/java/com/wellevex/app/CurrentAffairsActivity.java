/*
 * Shows current-affairs news as cards with category chips, a search box, bookmarks and a short
 * quiz per item, plus date modes for today, yesterday, week and month. Startup selects the today
 * mode, which downloads that day's JSON. If that fails, it tries the saved copy of that day, then
 * the whole-feed cache, then a whole-feed download. Every load replaces the shared list `all` and
 * calls buildChips and renderList, which draw from `all`, `activeCat`, `query`, `offlineNote` and
 * `mDateLabel`. Daily and index loads use mLoadSeq to drop responses that a newer load has
 * overtaken, and each load stores itself in mRetry for the retry button.
 */
package com.wellevex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * करंट अफेयर्स — खबरें JSON से (ताज़ा या ऑफलाइन कैश)।
 * सब खबर एक जगह, श्रेणी-चिप्स से अलग-अलग। हर खबर से MCQ प्रैक्टिस +
 * बुकमार्क।
 * @see CurrentAffairsData
 */
public class CurrentAffairsActivity extends Activity {

    /**
     * Whole-feed source used by fetchRemote and refreshInBackground; the daily and index modes
     * build their requests from DAILY_BASE instead.
     */
    private static final String DATA_URL =
            "https://ca-content.example/current-affairs.json";

    /**
     * Holds one of four things: news cards, the loading line, an error with a retry button, or the
     * date list. Each path that fills it clears it first.
     */
    private LinearLayout listContainer;
    private LinearLayout chipRow;
    private TextView countView;
    private EditText searchBox;
    /**
     * Items currently offered for display. Every successful load replaces the whole list, never
     * merging into it. Filtering, chip counts and quiz generation all read it.
     */
    private List<CurrentAffairsData.NewsItem> all = new ArrayList<>();
    /**
     * Compared with equals in addChip and filtered; a category key must match the keys produced by
     * groupByCategory.
     */
    private String activeCat = "all"; // all | bookmarks | <catKey>
    /**
     * Stored as typed; it is trimmed and lower-cased only at filter time, so a query of spaces
     * matches everything.
     */
    private String query = "";
    /**
     * When true, renderList appends an offline marker to the counter. Cache-backed loads set it
     * and fresh downloads clear it.
     */
    private boolean offlineNote = false;

    @Override protected void attachBaseContext(Context base) { super.attachBaseContext(LanguageManager.wrap(base)); }

    @Override
    protected void onCreate(Bundle s) {
        // The theme is applied before super.onCreate and setContentView so the inflated layout
        // picks it up.
        ThemeHelper.apply(this);
        super.onCreate(s);
        // The layout must provide list_container, chip_row, count_view, search_box, btn_back and
        // toolbar_title, since each is looked up and used without a null check.
        setContentView(R.layout.activity_college_list);
        findViewById(android.R.id.content).startAnimation(android.view.animation.AnimationUtils.loadAnimation(this, R.anim.screen_in));
        EdgeToEdgeFix.apply(this);
            AdManager.attachBanner(this);
            TapSparkle.install(this);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.toolbar_title)).setText("📰 करंट अफेयर्स");

        listContainer = findViewById(R.id.list_container);
        chipRow = findViewById(R.id.chip_row);
        countView = findViewById(R.id.count_view);
        searchBox = findViewById(R.id.search_box);
        searchBox.setHint("खबर खोजें...");
        // Each text change stores the new query and re-renders immediately from `all`; no network
        // call is made.
        searchBox.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence c, int a, int b, int d) {}
            public void onTextChanged(CharSequence c, int a, int b, int d) {
                query = c.toString(); renderList();
            }
            public void afterTextChanged(android.text.Editable e) {}
        });
        // The date row has to exist before selectDateMode runs, because that call restyles
        // mDateBtns. If insertion bails out, the buttons stay null and refreshDateBtns skips them.
        insertDateRow();
        // डिफ़ॉल्ट: आज का व्यू (नेट नहीं तो दैनिक-कैश)।
        selectDateMode("today");
    }

    /**
     * Replaces whatever the list showed with one centred placeholder; the counter keeps its
     * previous text.
     */
    private void showLoading() {
        listContainer.removeAllViews();
        TextView t = new TextView(this);
        t.setText("⏳ ताज़ा खबरें लोड हो रही हैं...");
        t.setTextColor(0xFFB0B0B8); t.setTextSize(14);
        t.setGravity(Gravity.CENTER); t.setPadding(0, dp(40), 0, dp(40));
        listContainer.addView(t);
    }

    /**
     * Whole-feed path: show the stored cache if it parses to at least one item, otherwise
     * download. Retry is pointed at a fresh whole-feed download, and the date label is cleared
     * because this list is not tied to one day.
     */
    private void loadData() {
        mDateLabel = ""; mRetry = () -> fetchRemote(true);
        String cached = CurrentAffairsData.loadCache(this);
        boolean fresh = CurrentAffairsData.cacheFresh(this);
        if (cached != null && !cached.isEmpty()) {
            all = CurrentAffairsData.parse(cached);
            if (!all.isEmpty()) {
                // A stale cache is still shown, but flagged offline until a background refresh
                // succeeds.
                offlineNote = !fresh;
                buildChips();
                renderList();
                if (fresh) {
                    // This overwrites the text renderList just wrote, so a fresh cache shows the
                    // total count with an updated-today note, whatever chip or search is active;
                    // the next renderList call restores the normal counter.
                    countView.setText(all.size() + " खबरें • आज अपडेट");
                } else {
                    // Stale cache → चुपचाप बैकग्राउंड में ताज़ा ले आओ। फेल हो तो यही रहने दो।
                    refreshInBackground();
                }
                // Returning here skips the download. A cache that is null, empty or parses to
                // nothing falls through to fetchRemote.
                return;
            }
        }
        fetchRemote(true);
    }

    /** पुराना कैश दिखाते हुए बैकग्राउंड में ताज़ा डेटा लाओ; सफल हो तो चुपचाप बदल दो। */
    private void refreshInBackground() {
        // Acts only on a non-empty parse: it saves the body, swaps `all`, clears the offline flag
        // and redraws. activeCat is left unchanged.
        HttpUtil.get(DATA_URL, new HttpUtil.Callback() {
            @Override public void onOk(byte[] body) {
                String json = HttpUtil.asString(body);
                List<CurrentAffairsData.NewsItem> list = CurrentAffairsData.parse(json);
                if (!list.isEmpty()) {
                    CurrentAffairsData.saveCache(CurrentAffairsActivity.this, json);
                    all = list;
                    offlineNote = false;
                    buildChips();
                    renderList();
                }
            }
            @Override public void onFail(String err) { /* चुप — पुराना कैश ही ठीक है */ }
        });
    }

    /**
     * allowFallback decides whether a failed download may fall back to the stored whole-feed cache
     * before the offline error is shown. Every call in this class passes true.
     */
    private void fetchRemote(boolean allowFallback) {
        HttpUtil.get(DATA_URL, new HttpUtil.Callback() {
            @Override public void onOk(byte[] body) {
                String json = HttpUtil.asString(body);
                List<CurrentAffairsData.NewsItem> list = CurrentAffairsData.parse(json);
                // An empty parse counts as a bad payload: nothing is cached, so an earlier good
                // cache is not overwritten.
                if (list.isEmpty()) { showError("खबरें नहीं मिलीं। दोबारा कोशिश करें।"); return; }
                CurrentAffairsData.saveCache(CurrentAffairsActivity.this, json);
                all = list;
                // Clears any date label left over from a daily view, since this list is the whole
                // feed.
                mDateLabel = ""; // बेस-आज ताज़ा फेच
                offlineNote = false;
                buildChips();
                renderList();
            }
            @Override public void onFail(String err) {
                if (allowFallback) {
                    // The stored whole-feed cache is read again here. A null or unparsable cache
                    // gives an empty list, which leads to the offline error below.
                    String cached = CurrentAffairsData.loadCache(CurrentAffairsActivity.this);
                    List<CurrentAffairsData.NewsItem> parsed = cached == null
                            ? new ArrayList<CurrentAffairsData.NewsItem>()
                            : CurrentAffairsData.parse(cached);
                    if (!parsed.isEmpty()) {
                        // A cache-backed result is marked offline so the counter shows the offline
                        // marker.
                        all = parsed; offlineNote = true; buildChips(); renderList(); return;
                    }
                }
                showError("📴 इंटरनेट नहीं है। कनेक्शन चालू करके दोबारा खोलें।");
            }
        });
    }

    /**
     * Error screen: a message plus a retry button. The counter is not touched and keeps its last
     * text.
     */
    private void showError(String msg) {
        listContainer.removeAllViews();
        TextView t = new TextView(this);
        t.setText(msg); t.setTextColor(0xFFB0B0B8); t.setTextSize(14);
        t.setGravity(Gravity.CENTER); t.setPadding(dp(16), dp(40), dp(16), dp(16));
        listContainer.addView(t);

        android.widget.Button retry = new android.widget.Button(this);
        retry.setText("🔄 दोबारा कोशिश करें");
        retry.setTextColor(0xFFF5F7FF); retry.setBackgroundResource(R.drawable.glow_button_selector);
        // Clearing the tint lets the selector drawable show its own colours instead of the default
        // button tint.
        retry.setBackgroundTintList(null);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rp.gravity = Gravity.CENTER;
        retry.setLayoutParams(rp);
        retry.setOnClickListener(v -> retryLast());
        GlassAnim.pressScale(retry);
        listContainer.addView(retry);
    }

    /** हाल का रिट्राई-एक्शन दुबारा चलाओ (आज/कल/सप्ताह/महीना/तारीख़)। */
    private Runnable mRetry = null;
    /**
     * Shows the loading line, then runs the last recorded load. If none is recorded, or it throws
     * while starting, a whole-feed download is made instead. Failures reported later through a
     * callback do not reach this catch.
     */
    private void retryLast() {
        showLoading();
        if (mRetry != null) { try { mRetry.run(); } catch (Exception e) { fetchRemote(true); } }
        else fetchRemote(true);
    }

    /**
     * Chip order is "all", then "bookmarks", then one chip per category in the map's iteration
     * order. The bookmark count is the size of the whole saved set, so it can include items that
     * are not in the current list.
     */
    private void buildChips() {
        chipRow.removeAllViews();
        Map<String, List<CurrentAffairsData.NewsItem>> g = CurrentAffairsData.groupByCategory(all);
        Set<String> bm = CurrentAffairsData.getBookmarks(this);
        addChip("all", "📰 सब (" + all.size() + ")");
        addChip("bookmarks", "🔖 बुकमार्क (" + bm.size() + ")");
        for (Map.Entry<String, List<CurrentAffairsData.NewsItem>> en : g.entrySet())
            addChip(en.getKey(), CurrentAffairsData.categoryIcon(en.getKey()) + " "
                    + CurrentAffairsData.categoryName(en.getKey()) + " (" + en.getValue().size() + ")");
    }

    /**
     * A chip's active state is fixed when it is built. A click therefore rebuilds the whole row to
     * restyle every chip, then re-renders the list.
     */
    private void addChip(String key, String label) {
        TextView c = new TextView(this);
        c.setText(label); c.setTextSize(13); c.setTypeface(c.getTypeface(), Typeface.BOLD);
        int p = dp(14), vp = dp(8); c.setPadding(p, vp, p, vp);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMarginEnd(dp(8)); c.setLayoutParams(lp);
        boolean active = key.equals(activeCat);
        c.setTextColor(active ? 0xFFF5F7FF : 0xFFD4AF37);
        c.setBackgroundResource(active ? R.drawable.tab_active_glass : R.drawable.chip_glass);
        c.setOnClickListener(v -> { activeCat = key; buildChips(); renderList(); });
        chipRow.addView(c);
    }

    /**
     * Keeps items that pass both the chip filter and the search. For category chips, an item with
     * a null or empty category counts as "samanya". For example, with "bookmarks" active only
     * items whose key is in the saved set survive. A query of "Tax " becomes "tax" and must appear
     * in the title or the detail, ignoring case.
     */
    private List<CurrentAffairsData.NewsItem> filtered() {
        List<CurrentAffairsData.NewsItem> out = new ArrayList<>();
        String q = query.trim().toLowerCase();
        // The saved bookmark set is read once per pass, not once per item.
        Set<String> bm = CurrentAffairsData.getBookmarks(this);
        for (CurrentAffairsData.NewsItem n : all) {
            if ("bookmarks".equals(activeCat) ? !bm.contains(n.key)
                    : !("all".equals(activeCat)
                        || (n.category != null && !n.category.isEmpty() ? n.category : "samanya")
                            .equals(activeCat))) continue;
            if (!q.isEmpty() && !n.title.toLowerCase().contains(q)
                    && !n.detail.toLowerCase().contains(q)) continue;
            out.add(n);
        }
        return out;
    }

    /**
     * The counter is the filtered count, plus the date label if set, plus the offline marker if
     * flagged. For example, 5 matches in a cached daily view show the count, the pretty date and
     * the offline marker, joined by bullets.
     */
    private void renderList() {
        listContainer.removeAllViews();
        List<CurrentAffairsData.NewsItem> show = filtered();
        String counterText = show.size() + " खबरें";
        if (mDateLabel != null && !mDateLabel.isEmpty()) counterText += " • " + mDateLabel;
        if (offlineNote) counterText += " • 📴 ऑफलाइन";
        countView.setText(counterText);
        for (CurrentAffairsData.NewsItem n : show) listContainer.addView(newsCard(n));
        // The empty-state text depends on the chip: the bookmarks view explains how to save an
        // item.
        if (show.isEmpty()) {
            TextView e = new TextView(this);
            e.setText("bookmarks".equals(activeCat) ? "🔖 कोई बुकमार्क नहीं। खबर पर 🔖 दबाकर सेव करें।"
                    : "कोई खबर नहीं मिली।");
            e.setTextColor(0xFFB0B0B8); e.setGravity(Gravity.CENTER);
            e.setPadding(0, dp(30), 0, dp(30));
            listContainer.addView(e);
        }
        // The entrance animation runs over whatever children were just added, including the
        // empty-state line.
        GlassAnim.staggerEntrance(listContainer);
    }

    /**
     * Builds one card: the title, a line with date and category, the detail, then a row with the
     * quiz and bookmark buttons. `ctx` is captured for use inside the bookmark click handler.
     */
    private LinearLayout newsCard(CurrentAffairsData.NewsItem n) {
        Context ctx = this;
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.glass_card_3d);
        int p = dp(14); card.setPadding(p, p, p, p);
        // -1 and -2 are the layout constants MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
        cp.setMargins(0, 0, 0, dp(10)); card.setLayoutParams(cp);

        TextView title = new TextView(this);
        title.setText(n.title); title.setTextSize(15);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setTextColor(0xFFD4AF37);
        card.addView(title);

        TextView meta = new TextView(this);
        meta.setText("📅 " + CurrentAffairsData.prettyDate(n.date) + "  •  "
                + CurrentAffairsData.categoryIcon(n.category) + " " + CurrentAffairsData.categoryName(n.category));
        meta.setTextSize(12); meta.setTextColor(0xFFB0B0B8);
        meta.setPadding(0, dp(6), 0, 0);
        card.addView(meta);

        TextView detail = new TextView(this);
        detail.setText(n.detail); detail.setTextSize(13);
        detail.setTextColor(0xFFE8E8E8);
        detail.setPadding(0, dp(8), 0, 0);
        card.addView(detail);

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setPadding(0, dp(10), 0, 0);

        android.widget.Button mcqBtn = new android.widget.Button(this);
        mcqBtn.setText("❓ MCQ प्रैक्टिस");
        mcqBtn.setTextSize(12); mcqBtn.setTextColor(0xFFF5F7FF);
        mcqBtn.setBackgroundResource(R.drawable.glow_button_selector);
        mcqBtn.setBackgroundTintList(null);
        // Zero width with weight 1 makes the two action buttons split the row equally.
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(0, -2, 1f);
        mp.setMarginEnd(dp(8)); mcqBtn.setLayoutParams(mp);
        mcqBtn.setOnClickListener(v -> showMcqDialog(n));
        GlassAnim.pressScale(mcqBtn);
        actions.addView(mcqBtn);

        android.widget.Button bmBtn = new android.widget.Button(this);
        // The label reflects the saved state when the card is built and is refreshed after each
        // toggle.
        updateBookmarkBtn(bmBtn, n.key);
        bmBtn.setTextSize(12); bmBtn.setTextColor(0xFFD4AF37);
        bmBtn.setBackgroundTintList(ColorStateList.valueOf(0xFF2A2A35));
        bmBtn.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
        bmBtn.setOnClickListener(v -> {
            CurrentAffairsData.toggleBookmark(ctx, n.key);
            updateBookmarkBtn(bmBtn, n.key);
            Toast.makeText(ctx, CurrentAffairsData.isBookmarked(ctx, n.key)
                    ? "🔖 बुकमार्क में सेव हुआ" : "बुकमार्क हटाया गया",
                    Toast.LENGTH_SHORT).show();
            // Only the bookmarks view is rebuilt, so an unsaved card disappears and the chip
            // counts update. In other views the card stays, and the bookmark chip count waits for
            // the next chip rebuild.
            if ("bookmarks".equals(activeCat)) { buildChips(); renderList(); }
        });
        actions.addView(bmBtn);
        card.addView(actions);
        return card;
    }

    /**
     * Reads the saved state on every call, so it must run after toggleBookmark to show the new
     * state.
     */
    private void updateBookmarkBtn(android.widget.Button b, String key) {
        b.setText(CurrentAffairsData.isBookmarked(this, key) ? "📌 सेव है" : "🔖 बुकमार्क");
    }

    // ── MCQ प्रैक्टिस (deterministic — खबर से बने, रैंडम नहीं) ──────────
    private static class Mcq {
        /**
         * correctIndex points into options in their displayed, already shuffled order.
         */
        String question; List<String> options; int correctIndex; String explanation;
    }

    /**
     * Builds up to two questions from the item and the rest of `all`. Every shuffle is seeded from
     * n.key.hashCode(), with offsets 0 to 3 for the different shuffles. So the same item against
     * the same list always gets the same questions and option order. An empty result means neither
     * question had enough distinct options.
     */
    private List<Mcq> buildMcqs(CurrentAffairsData.NewsItem n) {
        List<Mcq> out = new ArrayList<>();
        Random r = new Random(n.key.hashCode());
        // Q1: श्रेणी पहचान (दूसरी श्रेणियाँ विकल्प)
        Map<String, List<CurrentAffairsData.NewsItem>> g = CurrentAffairsData.groupByCategory(all);
        List<String> otherCats = new ArrayList<>();
        // Candidate wrong answers are every other category key present in `all`.
        for (String c : g.keySet()) if (!c.equals(n.category)) otherCats.add(c);
        Collections.shuffle(otherCats, new Random(n.key.hashCode() + 1));
        if (!otherCats.isEmpty()) {
            Mcq q = new Mcq();
            q.question = "📰 \"" + trim(n.title, 80) + "\"\nयह खबर किस श्रेणी से संबंधित है?";
            List<String> opts = new ArrayList<>();
            opts.add(CurrentAffairsData.categoryName(n.category));
            // At most three distractors are used. For example, five categories in `all` give the
            // correct name plus three of the other four, four options in total.
            for (int i = 0; i < Math.min(3, otherCats.size()); i++)
                opts.add(CurrentAffairsData.categoryName(otherCats.get(i)));
            // डुप्लिकेट नाम हटाओ, फिर 2+ जगह हों तो शफल
            List<String> uniq = new ArrayList<>();
            // Two keys can map to the same display name. The dedupe keeps the first occurrence, so
            // the correct name, added first, always survives.
            for (String o : opts) if (!uniq.contains(o)) uniq.add(o);
            // The question needs the correct answer plus at least one distinct distractor;
            // otherwise question one is skipped.
            if (uniq.size() >= 2) {
                String correct = CurrentAffairsData.categoryName(n.category);
                Collections.shuffle(uniq, r);
                // correctIndex is looked up after the shuffle, so it follows the correct name to
                // its new position.
                q.options = uniq; q.correctIndex = uniq.indexOf(correct);
                q.explanation = "✅ सही उत्तर: " + correct;
                out.add(q);
            }
        }
        // Q2: शीर्षक पहचान
        List<CurrentAffairsData.NewsItem> others = new ArrayList<>();
        // Question two needs two other items by key, so with fewer than three items in `all` it is
        // skipped.
        for (CurrentAffairsData.NewsItem x : all) if (!x.key.equals(n.key)) others.add(x);
        Collections.shuffle(others, new Random(n.key.hashCode() + 2));
        if (others.size() >= 2) {
            Mcq q = new Mcq();
            // The prompt shows up to 90 characters of the detail. The two distractor headlines are
            // the first two items after a seeded shuffle.
            q.question = "इस समाचार की सही हेडलाइन चुनें:\n\"" + trim(n.detail, 90) + "...\"";
            List<String> opts = new ArrayList<>();
            opts.add(n.title); opts.add(others.get(0).title); opts.add(others.get(1).title);
            Collections.shuffle(opts, new Random(n.key.hashCode() + 3));
            q.options = opts; q.correctIndex = opts.indexOf(n.title);
            q.explanation = "✅ सही उत्तर: " + trim(n.title, 100);
            out.add(q);
        }
        return out;
    }

    /**
     * Null becomes an empty string. Otherwise the text is trimmed and cut to max characters plus
     * an ellipsis: a 120-character title with max 80 becomes its first 80 characters followed by
     * "…". Text of max characters or fewer is returned as is.
     */
    private static String trim(String s, int max) {
        if (s == null) return "";
        String t = s.trim();
        return t.length() > max ? t.substring(0, max) + "…" : t;
    }

    /**
     * Questions are rebuilt on every tap. If there are none, only a toast is shown.
     */
    private void showMcqDialog(CurrentAffairsData.NewsItem n) {
        List<Mcq> qs = buildMcqs(n);
        if (qs.isEmpty()) {
            Toast.makeText(this, "इस खबर पर MCQ उपलब्ध नहीं", Toast.LENGTH_SHORT).show();
            return;
        }
        showMcqQuestion(qs, 0, 0);
    }

    /**
     * Each question gets its own dialog, and score carries the correct answers so far. Picking an
     * option locks all options, colours the pick and the correct one, and shows the explanation.
     * It then reveals Next, tagged with 1 or 0. Next dismisses this dialog and opens the following
     * question with the updated score, or the result after the last one.
     */
    private void showMcqQuestion(List<Mcq> qs, int idx, int score) {
        final Mcq q = qs.get(idx);
        ScrollView sv = new ScrollView(this);
        LinearLayout lay = new LinearLayout(this);
        lay.setOrientation(LinearLayout.VERTICAL);
        int p = dp(18); lay.setPadding(p, p, p, p);

        TextView prog = new TextView(this);
        prog.setText("प्रश्न " + (idx + 1) + " / " + qs.size());
        prog.setTextSize(12); prog.setTextColor(0xFFB0B0B8); lay.addView(prog);

        TextView qt = new TextView(this);
        qt.setText("\n" + q.question); qt.setTextSize(15);
        qt.setTypeface(qt.getTypeface(), Typeface.BOLD);
        qt.setTextColor(0xFFE8E8E8); qt.setPadding(0, 0, 0, dp(12));
        lay.addView(qt);

        final TextView expl = new TextView(this);
        expl.setTextSize(13); expl.setPadding(0, dp(10), 0, 0);
        final android.widget.Button next = new android.widget.Button(this);
        next.setVisibility(View.GONE);
        // The last question's button leads to the result instead of another question.
        next.setText(idx + 1 < qs.size() ? "अगला प्रश्न →" : "रिजल्ट देखें 🏁");
        next.setTextColor(0xFFF5F7FF); next.setBackgroundResource(R.drawable.glow_button_selector);
        next.setBackgroundTintList(null);
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(-1, -2);
        np.setMargins(0, dp(8), 0, 0); next.setLayoutParams(np);

        final List<android.widget.Button> btns = new ArrayList<>();
        for (int i = 0; i < q.options.size(); i++) {
            final int pos = i;
            android.widget.Button b = new android.widget.Button(this);
            // Letters A, B, C… follow the option index, so they match the order after shuffling.
            b.setText((char) ('A' + i) + ". " + q.options.get(i));
            b.setTextSize(13); b.setAllCaps(false);
            b.setTextColor(0xFFE8E8E8); b.setBackgroundTintList(ColorStateList.valueOf(0xFF2A2A35));
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
            bp.setMargins(0, 0, 0, dp(8)); b.setLayoutParams(bp);
            b.setOnClickListener(v -> {
                // Disabling every option makes each question answerable once, so the tag cannot
                // change after it is set.
                for (android.widget.Button x : btns) x.setEnabled(false);
                boolean right = (pos == q.correctIndex);
                b.setBackgroundTintList(ColorStateList.valueOf(right ? 0xFF2E7D32 : 0xFFC62828));
                // The correct option always turns green, so a wrong pick shows red beside green.
                btns.get(q.correctIndex).setBackgroundTintList(ColorStateList.valueOf(0xFF2E7D32));
                expl.setText((right ? "🎉 सही! " : "❌ गलत। ") + q.explanation);
                expl.setTextColor(right ? 0xFF81C784 : 0xFFE57373);
                next.setVisibility(View.VISIBLE);
                // The tag carries this question's point to the Next handler. Next stays hidden
                // until this line runs, so its tag is always set before it can be clicked.
                next.setTag(right ? 1 : 0);
            });
            btns.add(b); lay.addView(b);
        }
        lay.addView(expl); lay.addView(next);
        sv.addView(lay);

        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle("❓ करंट अफेयर्स MCQ").setView(sv).setCancelable(true).create();
        GlassAnim.pressScale(next);
        next.setOnClickListener(v -> {
            // The unboxing depends on the Integer tag set in the option handler.
            int gained = (Integer) next.getTag();
            // Cancelling the dialog with back or an outside tap skips this handler, so the quiz
            // ends with no result dialog.
            dlg.dismiss();
            if (idx + 1 < qs.size()) showMcqQuestion(qs, idx + 1, score + gained);
            else showMcqResult(score + gained, qs.size());
        });
        dlg.show();
            TapSparkle.install(dlg);
    }

    /**
     * The message has three tiers: all correct, at least half (integer division), or below. With 2
     * questions, 2 correct earns full marks, 1 meets 1 >= 1, and 0 gets the advice to reread. With
     * 1 question and 0 correct, 0 >= 0 holds, so the middle message shows.
     */
    private void showMcqResult(int score, int total) {
        String msg = score == total ? "🏆 शानदार! पूरे अंक!"
                : score >= total / 2 ? "👍 अच्छा प्रयास! और प्रैक्टिस करें।"
                : "📚 खबर दोबारा पढ़ें और फिर कोशिश करें।";
        new AlertDialog.Builder(this)
                .setTitle("🎯 स्कोर: " + score + " / " + total)
                .setMessage(msg)
                .setPositiveButton("बंद करें", (d, w) -> d.dismiss())
                .show();
    }

    // ── तारीख़-मोड (आज / कल / सप्ताह / महीना) ────────────────────────
    private static final String DAILY_BASE = "https://ca-content.example/current-affairs/";
    /**
     * This index lists the available daily dates and serves both the week and month modes.
     */
    private static final String INDEX_URL = DAILY_BASE + "index.json";
    /**
     * SharedPreferences file whose keys are ISO dates and whose values are the raw JSON bodies for
     * those days.
     */
    private static final String PREFS_DAILY = "psc_ca_daily"; // तारीख़ → JSON
    private LinearLayout dateRow;
    /**
     * Static ADM_DATE_MODES is initialised at class load, before this instance field, so its
     * length is ready here. The buttons follow the mode order, and the entries stay null if
     * insertDateRow bails out.
     */
    private final TextView[] mDateBtns = new TextView[ADM_DATE_MODES.length];
    private static final String[] ADM_DATE_MODES = {"today", "yesterday", "week", "month"};
    /**
     * These labels pair with ADM_DATE_MODES by index.
     */
    private static final String[] ADM_DATE_LABELS = {"📅 आज", "कल", "🗓️ सप्ताह", "📆 महीना"};
    private String mDateMode = "today";
    /**
     * Pretty date appended to the counter in daily views. Whole-feed loads clear it.
     */
    private String mDateLabel = "";
    /**
     * Load generation number. Each daily or index load increments it and captures the new value,
     * and a callback whose value no longer matches was overtaken and is ignored. Whole-feed loads
     * and the background refresh do not take part in this check.
     */
    private int mLoadSeq = 0;

    /**
     * Any failed lookup returns early and any exception is swallowed, leaving the list usable
     * without date modes.
     */
    private void insertDateRow() {
        try {
            // चिप-स्ट्रिप का पैरेंट और उसका कॉलम ढूँढ़ो; तारीख़-पंक्ति उसके ठीक ऊपर जुड़ती है।
            View chipHsv = (View) chipRow.getParent();
            if (chipHsv == null) return;
            View outer = (View) chipHsv.getParent();
            // The parent must be a LinearLayout because the row is inserted by child index into
            // its column order.
            if (outer == null || !(outer instanceof LinearLayout)) return;
            LinearLayout contentCol = (LinearLayout) outer;

            dateRow = new LinearLayout(this);
            dateRow.setOrientation(LinearLayout.HORIZONTAL);
            dateRow.setPadding(dp(12), dp(4), dp(12), dp(4));
            for (int i = 0; i < ADM_DATE_MODES.length; i++) {
                final String mode = ADM_DATE_MODES[i];
                TextView t = new TextView(this);
                t.setText(ADM_DATE_LABELS[i]);
                t.setTextSize(13); t.setTypeface(t.getTypeface(), Typeface.BOLD);
                t.setGravity(Gravity.CENTER);
                t.setPadding(dp(8), dp(8), dp(8), dp(8));
                LinearLayout.LayoutParams lp =
                        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                if (i > 0) lp.setMarginStart(dp(8));
                t.setLayoutParams(lp);
                t.setOnClickListener(v -> selectDateMode(mode));
                mDateBtns[i] = t;
                dateRow.addView(t);
            }
            int chipIdx = contentCol.indexOfChild(chipHsv);
            // Inserting at the strip's own index pushes the strip down. If the strip is not found
            // (index -1), position 2 is used.
            contentCol.addView(dateRow, chipIdx >= 0 ? chipIdx : 2);
            refreshDateBtns();
        } catch (Exception ignore) { /* दृश्य न जुड़े — सामान्य सूची चलती रहे */ }
    }

    /**
     * Styling comes from mDateMode, so this must run after every change to it.
     */
    private void refreshDateBtns() {
        for (int i = 0; i < ADM_DATE_MODES.length; i++) {
            TextView t = mDateBtns[i];
            if (t == null) continue;
            boolean active = ADM_DATE_MODES[i].equals(mDateMode);
            t.setTextColor(active ? 0xFFF5F7FF : 0xFFD4AF37);
            t.setBackgroundResource(active ? R.drawable.tab_active_glass : R.drawable.chip_glass);
        }
    }

    /**
     * Today and yesterday load one day's file directly. Week and month both load the index and
     * differ only in how many dates showDateList keeps.
     */
    private void selectDateMode(String mode) {
        mDateMode = mode;
        refreshDateBtns();
        if ("today".equals(mode)) {
            loadDaily(istDate(0));
        } else if ("yesterday".equals(mode)) {
            loadDaily(istDate(1));
        } else {
            loadIndex("week".equals(mode));
        }
    }

    /** IST के आज से `daysAgo` दिन पहले की तारीख़ "YYYY-MM-DD"। */
    private static String istDate(int daysAgo) {
        // The formatter and the calendar both use Asia/Kolkata, so the day boundary follows IST
        // whatever the device's zone. At 00:30 IST with daysAgo 0, the result is already the new
        // IST date, while a device clock set to UTC still shows the previous day.
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
            c.add(Calendar.DATE, -daysAgo);
            return f.format(c.getTime());
        } catch (Exception e) { return ""; }
    }

    /** एक तारीख़ की दैनिक JSON लाओ (आज/कल या सूची से चुनी तारीख़)। */
    private void loadDaily(final String dateIso) {
        // Registers itself for retry, takes a new generation, and shows the loading line before
        // the request starts.
        mRetry = () -> loadDaily(dateIso);
        final int seq = ++mLoadSeq;
        showLoading();
        // The day's file name is the ISO date plus ".json", appended to DAILY_BASE.
        HttpUtil.get(DAILY_BASE + dateIso + ".json", 25000, new HttpUtil.Callback() {
            @Override public void onOk(byte[] body) {
                final String raw = HttpUtil.asString(body);
                // पार्स बैकग्राउंड थ्रेड में; UI अपडेट UI थ्रेड पर।
                new Thread(() -> {
                    final List<CurrentAffairsData.NewsItem> items = parseDaily(raw, dateIso);
                    runOnUiThread(() -> {
                        // The generation check runs on the UI thread just before views are
                        // touched, so a slow parse for an abandoned date cannot overwrite a newer
                        // view.
                        if (seq != mLoadSeq) return;
                        // Only a non-empty parse is cached, so a bad body never replaces a good
                        // saved day. Fresh items are shown with the offline flag off and the
                        // pretty date as the label.
                        if (!items.isEmpty()) { saveDailyCache(dateIso, raw); applyItems(items, false, CurrentAffairsData.prettyDate(dateIso)); }
                        else fallbackDaily(dateIso);
                    });
                }).start();
            }
            // An overtaken failure is dropped entirely; a current one goes to the saved-day
            // fallback.
            @Override public void onFail(String err) { if (seq == mLoadSeq) fallbackDaily(dateIso); }
        });
    }

    /**
     * Accepts either an object holding an "items" array or a bare array. If that yields nothing,
     * JSON errors included, the whole raw text goes through parse as a second attempt. The method
     * is static and touches no activity state, so it can run on the worker thread.
     */
    private static List<CurrentAffairsData.NewsItem> parseDaily(String raw, String dateIso) {
        List<CurrentAffairsData.NewsItem> items = new ArrayList<>();
        try {
            // Null or empty input returns at once, and a null raw also skips the second attempt.
            if (raw == null || raw.isEmpty()) return items;
            String trimmed = raw.trim();
            if (trimmed.startsWith("{")) {
                JSONObject obj = new JSONObject(trimmed);
                JSONArray arr = obj.optJSONArray("items");
                if (arr != null) items = CurrentAffairsData.parse(arr.toString());
            } else {
                items = CurrentAffairsData.parse(trimmed);
            }
        } catch (Exception ignore) { /* नीचे कच्चे टेक्स्ट से दोबारा कोशिश */ }
        if (items.isEmpty() && raw != null) items = CurrentAffairsData.parse(raw);
        // तारीख़ खाली हो तो दिनांक डाल दो (श्रेणी/कार्ड में दिखे)।
        for (CurrentAffairsData.NewsItem it : items) {
            if ((it.date == null || it.date.isEmpty()) && dateIso != null) it.date = dateIso;
        }
        return items;
    }

    /**
     * Stores the raw body rather than parsed items; parseDaily rebuilds them when the fallback
     * reads it back. Errors are ignored.
     */
    private void saveDailyCache(String dateIso, String raw) {
        try { SharedPreferences p = getSharedPreferences(PREFS_DAILY, MODE_PRIVATE);
            p.edit().putString(dateIso, raw).apply(); } catch (Exception ignore) {}
    }
    /**
     * Shows the saved copy of this day as offline, with its date label. Failing that, it calls
     * loadData, which tries the whole-feed cache and then a download, and replaces mRetry and the
     * date label.
     */
    private void fallbackDaily(String dateIso) {
        // पिछला दैनिक कैश; वह भी न हो तो पूरा कैश।
        List<CurrentAffairsData.NewsItem> items = new ArrayList<>();
        try {
            SharedPreferences p = getSharedPreferences(PREFS_DAILY, MODE_PRIVATE);
            items = parseDaily(p.getString(dateIso, null), dateIso);
        } catch (Exception ignore) {}
        if (!items.isEmpty()) applyItems(items, true, CurrentAffairsData.prettyDate(dateIso));
        else loadData(); // पूरा कैश / रिमोट
    }
    /**
     * Resetting activeCat to "all" stops a category chosen in the previous list from filtering the
     * new one down to nothing.
     */
    private void applyItems(List<CurrentAffairsData.NewsItem> items, boolean offline, String datePretty) {
        all = items; activeCat = "all"; offlineNote = offline;
        mDateLabel = (datePretty != null) ? datePretty : "";
        buildChips(); renderList();
    }

    /** हाल/इस महीने की इंडेक्स-तारीख़ें लाओ, फिर सूची दिखाओ। */
    private void loadIndex(final boolean weekOnly) {
        // Week and month share this request; weekOnly is captured both in the retry closure and
        // for showDateList.
        mRetry = () -> loadIndex(weekOnly);
        final int seq = ++mLoadSeq;
        showLoading();
        HttpUtil.get(INDEX_URL, 25000, new HttpUtil.Callback() {
            @Override public void onOk(byte[] body) {
                final String raw = HttpUtil.asString(body);
                new Thread(() -> {
                    // Parsing runs off the UI thread, and the result is applied only if this is
                    // still the latest load.
                    final List<String> dates = parseIndexDates(raw);
                    runOnUiThread(() -> {
                        if (seq != mLoadSeq) return;
                        if (!dates.isEmpty()) showDateList(dates, weekOnly);
                        else { showError("तारीख़ों की सूची नहीं मिली। दोबारा कोशिश करें।"); }
                    });
                }).start();
            }
            @Override public void onFail(String err) {
                if (seq == mLoadSeq) showError("📴 इंटरनेट नहीं है। कनेक्शन चालू करके दोबारा खोलें।");
            }
        });
    }

    /** index.json → {"dates":["YYYY-MM-DD", ...]} या साधा ["YYYY-MM-DD", ...]। */
    private static List<String> parseIndexDates(String raw) {
        // Entries are trimmed, blanks and repeats are dropped, and the original order is kept. A
        // JSON error returns whatever was collected before it, usually nothing.
        List<String> out = new ArrayList<>();
        try {
            if (raw == null || raw.isEmpty()) return out;
            String t = raw.trim();
            JSONArray arr;
            if (t.startsWith("{")) {
                JSONObject o = new JSONObject(t);
                arr = o.optJSONArray("dates");
            } else {
                arr = new JSONArray(t);
            }
            if (arr == null) return out;
            for (int i = 0; i < arr.length(); i++) {
                String d = arr.optString(i, "").trim();
                if (!d.isEmpty() && !out.contains(d)) out.add(d);
            }
        } catch (Exception ignore) {}
        return out;
    }

    /** तारीख़-सूची दिखाओ — हर तारीख़ पर क्लिक = उस दिन की दैनिक JSON खोलो। */
    private void showDateList(List<String> dates, boolean weekOnly) {
        listContainer.removeAllViews();
        // उलटा क्रम: सबसे नई तारीख़ ऊपर।
        dates = new ArrayList<>(dates);
        java.util.Collections.reverse(dates);
        // Week keeps the first seven after reversal, which are the last seven entries of the
        // index; month shows every date the index lists. For example, 30 dates give 7 rows for
        // week and 30 for month.
        if (weekOnly && dates.size() > 7) dates = dates.subList(0, 7);
        // The counter shows the mode and the number of listed days; the date label is not used
        // here.
        countView.setText((weekOnly ? "🗓️ इस सप्ताह" : "📆 इस महीने")
                + " • " + dates.size() + " दिन");
        for (final String iso : dates) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackgroundResource(R.drawable.glass_card_3d);
            int pp = dp(14); row.setPadding(pp, pp, pp, pp);
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
            rp.setMargins(0, 0, 0, dp(10)); row.setLayoutParams(rp);

            TextView dt = new TextView(this);
            dt.setText("📅 " + CurrentAffairsData.prettyDate(iso));
            dt.setTextSize(15); dt.setTypeface(dt.getTypeface(), Typeface.BOLD);
            dt.setTextColor(0xFFD4AF37);
            dt.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
            row.addView(dt);

            TextView open = new TextView(this);
            open.setText("खबरें देखें ›");
            open.setTextSize(13); open.setTextColor(0xFFB0B0B8);
            row.addView(open);

            // Tapping a row loads that day as a daily view, replacing the date list and mRetry;
            // the highlighted mode button stays on week or month.
            row.setOnClickListener(v -> loadDaily(iso));
            listContainer.addView(row);
        }
        if (dates.isEmpty()) {
            TextView e = new TextView(this);
            e.setText("कोई तारीख़ उपलब्ध नहीं।");
            e.setTextColor(0xFFB0B0B8); e.setGravity(Gravity.CENTER);
            e.setPadding(0, dp(30), 0, dp(30));
            listContainer.addView(e);
        }
        GlassAnim.staggerEntrance(listContainer);
    }

    /**
     * Converts dp to pixels by multiplying by the screen density and truncating: 14 dp at density
     * 2.75 is 38.5, which becomes 38 px.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }
}
