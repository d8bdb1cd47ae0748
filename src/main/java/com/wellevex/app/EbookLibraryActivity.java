/*
 * Shows a library of book guides split into Business and Motivation, filtered by an English/Hindi
 * toggle and a title/author search, and downloads and opens a guide PDF for the chosen language.
 * The catalog is loaded in stages: the cached JSON in SharedPreferences is rendered at once, then
 * a network fetch replaces it and refreshes the cache, and a JSON asset is used only when the
 * fetch fails and nothing is loaded yet. Every source goes through parseBooks into allBooks.
 * renderList rebuilds the visible rows from allBooks plus the current category, language and
 * query, and every filter change calls it again. Download ids are kept in pendingDownloads until
 * the completion broadcast opens the saved file in PdfViewerActivity.
 */
package com.wellevex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * eBook Library — JSON-driven library with category tabs
 * (Business / Motivation), EN/HI language filter and a search box.
 * Books come from a remote catalog; offline copies are cached.
 * Opening a book offers each available language guide to download
 * (via system DownloadManager) and open the saved PDF in PdfViewerActivity.
 */
public class EbookLibraryActivity extends Activity {

    /** Remote catalog JSON. */
    private static final String CATALOG_URL = "https://ebooks.example/ebook_library.json";
    /**
     * Internal category values stored in Book.category; parseOne only ever assigns one of these
     * two.
     */
    private static final String CAT_BUSINESS = "business";
    private static final String CAT_MOTIVATION = "motivation";
    /**
     * Public values callers put in EXTRA_INITIAL_TAB. onCreate maps each one to the category with
     * the same text.
     */
    public static final String TAB_BUSINESS = "business";
    public static final String TAB_MOTIVATION = "motivation";

    /**
     * SharedPreferences file and key for the last catalog JSON that parsed into at least one book.
     */
    private static final String PREFS = "ebook_lib_cache";
    private static final String KEY_JSON = "cached_json";

    // ---------------- Book model ----------------
    private static final class Book {
        /**
         * An empty URL means no guide for that language. The *Available flags can still be true
         * from the "languages" array when there is no URL.
         */
        String id = "";
        String title = "";
        String author = "";
        String category = "";          // CAT_*
        String description = "";
        boolean guideAvailable = false;
        boolean englishAvailable = false;
        boolean hindiAvailable = false;
        String englishUrl = "";
        String hindiUrl = "";
    }

    /**
     * The whole parsed catalog. Each load replaces it entirely and never merges. The list shown on
     * screen is always a filtered copy built in renderList.
     */
    private final List<Book> allBooks = new ArrayList<>();

    // ---------------- UI refs ----------------
    private LinearLayout listContainer;
    private TextView emptyView;
    private ProgressBar loader;
    private EditText etSearch;
    private Button tabBusiness, tabMotivation;
    private Button langEn, langHi;
    private TextView countView;

    // ---------------- state ----------------
    private String activeCategory = CAT_BUSINESS;
    /**
     * Holds "", "en" or "hi". The language buttons toggle it, so tapping the active language again
     * clears the filter.
     */
    private String activeLang = ""; // "" = all, "en", "hi"
    private String query = "";

    private BroadcastReceiver downloadReceiver;
    /**
     * Maps each DownloadManager id enqueued by readGuide to its target file name. An entry is
     * removed only when that id's completion broadcast arrives.
     */
    private final Map<Long, String> pendingDownloads = new HashMap<>();

    @Override
    protected void attachBaseContext(Context base) {
        // Runs LanguageManager.wrap on the base context before the activity uses it for anything.
        super.attachBaseContext(LanguageManager.wrap(base));
    }

    /** Extra (optional) to force the initial tab: "business" or "motivation". */
    public static final String EXTRA_INITIAL_TAB = "initial_tab";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, so whatever it applies is in place before
        // the layout is inflated.
        ThemeHelper.apply(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ebook_library);
        findViewById(android.R.id.content).startAnimation(AnimationUtils.loadAnimation(this, R.anim.screen_in));
        EdgeToEdgeFix.apply(this);
        // A failure to attach the banner is swallowed, so the library still opens.
        try { AdManager.attachBanner(this); } catch (Exception ignored) {}
        TapSparkle.install(this);

        ((ImageButton) findViewById(R.id.btn_back)).setOnClickListener(v -> finish());

        listContainer = findViewById(R.id.list_container);
        emptyView = findViewById(R.id.empty_view);
        loader = findViewById(R.id.loader);
        etSearch = findViewById(R.id.et_search);
        tabBusiness = findViewById(R.id.tab_business);
        tabMotivation = findViewById(R.id.tab_motivation);
        langEn = findViewById(R.id.lang_en);
        langHi = findViewById(R.id.lang_hi);

        // count chip above list
        countView = new TextView(this);
        countView.setTextSize(12);
        countView.setTextColor(0xFF9AA7BD);
        countView.setPadding(dp(12), dp(4), dp(12), 0);
        ((LinearLayout) ((LinearLayout) langEn.getParent()).getParent()).addView(countView, 4);

        // Each tab sets the category, restyles both tabs, then re-filters allBooks. The language
        // and search filters are kept.
        tabBusiness.setOnClickListener(v -> {
            activeCategory = CAT_BUSINESS;
            refreshTabs();
            renderList();
        });
        tabMotivation.setOnClickListener(v -> {
            activeCategory = CAT_MOTIVATION;
            refreshTabs();
            renderList();
        });

        // Open directly on the tab requested by the caller (Business vs Motivation).
        try {
            // A missing or unrecognised extra leaves the Business default. This runs before
            // refreshTabs below, so the first styling matches the chosen tab.
            String initial = getIntent().getStringExtra(EXTRA_INITIAL_TAB);
            if (TAB_MOTIVATION.equals(initial)) activeCategory = CAT_MOTIVATION;
            else if (TAB_BUSINESS.equals(initial)) activeCategory = CAT_BUSINESS;
        } catch (Exception ignored) {}

        langEn.setOnClickListener(v -> {
            // Example: activeLang "en" and EN tapped gives "" (all books). Tapping HI instead
            // switches straight to "hi", because each button only compares against its own code.
            activeLang = "en".equals(activeLang) ? "" : "en";
            refreshLang();
            renderList();
        });
        langHi.setOnClickListener(v -> {
            activeLang = "hi".equals(activeLang) ? "" : "hi";
            refreshLang();
            renderList();
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Lower-cased with Locale.US to match how renderList lower-cases title and author.
                // Every keystroke triggers a full re-render.
                query = s.toString().trim().toLowerCase(Locale.US);
                renderList();
            }
        });

        // Applies the initial styling once the intent extra has had its chance to change
        // activeCategory.
        refreshTabs();
        refreshLang();

        // May already render the cached catalog synchronously, before the download receiver below
        // is registered.
        loadCatalog();

        // Receiver: when a guide finishes downloading, open it in the PDF reader.
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                try {
                    // Defaults to -1 when the extra is missing. Ids not in pendingDownloads, such
                    // as other downloads, give null and are ignored.
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    // Removing the entry makes sure each finished download opens the reader only
                    // once.
                    String fileName = pendingDownloads.remove(id);
                    if (fileName != null && downloadSucceeded(id)) openPdf(fileName);
                } catch (Exception ignored) {}
            }
        };
        try {
            // The broadcast comes from the system's download service, so the receiver is exported
            // (API 33+ requires the flag).
            IntentFilter done = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            if (android.os.Build.VERSION.SDK_INT >= 33) registerReceiver(downloadReceiver, done, RECEIVER_EXPORTED);
            else registerReceiver(downloadReceiver, done);
        } catch (Exception ignored) {}
    }

    private boolean downloadSucceeded(long id) {
        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        Cursor c = dm.query(new DownloadManager.Query().setFilterById(id));
        if (c == null) return false;
        try {
            return c.moveToFirst() && c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    == DownloadManager.STATUS_SUCCESSFUL;
        } finally {
            c.close();
        }
    }

    @Override
    protected void onDestroy() {
        // Wrapped in try because unregistering a receiver that was never registered throws.
        try { unregisterReceiver(downloadReceiver); } catch (Exception ignored) {}
        super.onDestroy();
    }

    // ================= tabs / filters =================
    private void refreshTabs() {
        // Exactly one tab is styled active at a time, since activeCategory holds one value.
        styleTab(tabBusiness, CAT_BUSINESS.equals(activeCategory));
        styleTab(tabMotivation, CAT_MOTIVATION.equals(activeCategory));
    }

    /**
     * Shared by the category tabs and the language buttons: active ones get the glow background
     * and dark text, inactive ones the card background and light text.
     */
    private void styleTab(Button b, boolean active) {
        try {
            if (active) {
                b.setBackgroundResource(R.drawable.glow_button_selector);
                b.setTextColor(0xFF1A2332);
            } else {
                b.setBackgroundResource(R.drawable.glass_card_3d);
                b.setTextColor(0xFFF5F7FF);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Both buttons are styled inactive when activeLang is "", which means no language filter.
     */
    private void refreshLang() {
        styleTab(langEn, "en".equals(activeLang));
        styleTab(langHi, "hi".equals(activeLang));
    }

    // ================= catalog load =================
    private void loadCatalog() {
        // 1) instant cache (shown immediately)
        String cached = getCache();
        // The cache is shown only if it still parses into at least one book. Otherwise the list
        // stays as it is until the network answers.
        if (cached != null) {
            List<Book> b = parseBooks(cached);
            if (!b.isEmpty()) {
                allBooks.clear();
                allBooks.addAll(b);
                renderList();
            }
        }
        // 2) refresh from network
        loader.setVisibility(View.VISIBLE);
        // These callbacks update views directly, which Android only allows on the main thread.
        HttpUtil.get(CATALOG_URL, new HttpUtil.Callback() {
            @Override
            public void onOk(byte[] bytes) {
                loader.setVisibility(View.GONE);
                final String raw = HttpUtil.asString(bytes);
                List<Book> books = parseBooks(raw);
                // Only a non-empty parse replaces the list and overwrites the cache. A reply that
                // parses to nothing never wipes a catalog that is already shown.
                if (!books.isEmpty()) {
                    saveCache(raw);
                    allBooks.clear();
                    allBooks.addAll(books);
                    renderList();
                } else if (allBooks.isEmpty()) {
                    showEmpty("📚 लाइब्रेरी जल्द आ रही है।\nइंटरनेट चालू करके पुनः खोलें।");
                }
            }
            @Override
            public void onFail(String error) {
                loader.setVisibility(View.GONE);
                // The bundled asset is tried only when neither cache nor network produced books.
                // With books already showing, the user just gets the offline toast.
                if (allBooks.isEmpty()) {
                    // last resort: bundled offline catalog
                    if (!loadBundledFallback()) {
                        showEmpty("📚 लाइब्रेरी लोड नहीं हुई।\nइंटरनेट चालू करके पुनः खोलें।");
                    }
                } else {
                    Toast.makeText(EbookLibraryActivity.this,
                            "ऑफलाइन — पुरानी सूची दिख रही है", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /** Load the bundled offline catalog from assets (last resort). */
    private boolean loadBundledFallback() {
        try {
            // Reads the asset in 16 KB chunks until read returns -1, then decodes the whole buffer
            // as UTF-8.
            InputStream is = getAssets().open("ebook_library.json");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = is.read(buf)) >= 0) bos.write(buf, 0, n);
            is.close();
            String json = new String(bos.toByteArray(), "UTF-8");
            List<Book> b = parseBooks(json);
            // Returns true only when the asset parsed into at least one book. Any I/O or decode
            // error, or an empty parse, returns false so the caller shows the empty message.
            if (!b.isEmpty()) {
                allBooks.clear();
                allBooks.addAll(b);
                renderList();
                Toast.makeText(this, "ऑफलाइन — सेव की हुई सूची दिख रही है",
                        Toast.LENGTH_SHORT).show();
                return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    private String getCache() {
        try {
            // Returns null when nothing has been saved yet or the read fails, and loadCatalog then
            // skips the cache step.
            return getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_JSON, null);
        } catch (Exception e) { return null; }
    }

    private void saveCache(String json) {
        try {
            // apply() writes asynchronously, so a read straight afterwards still sees the new
            // value through the same SharedPreferences object.
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_JSON, json).apply();
        } catch (Exception ignored) {}
    }

    /** Parse the catalog JSON (root object with "books" or "items" array, OR a bare array). */
    private List<Book> parseBooks(String raw) {
        // Accepts a root object holding "books", or "items" when "books" is absent, or a bare
        // array. An object with neither, unparsable text or a null raw value all give an empty
        // list.
        List<Book> out = new ArrayList<>();
        try {
            String s = raw.trim();
            JSONArray arr;
            if (s.startsWith("{")) {
                JSONObject root = new JSONObject(s);
                if (root.has("books")) arr = root.getJSONArray("books");
                else if (root.has("items")) arr = root.getJSONArray("items");
                else return out;
            } else {
                arr = new JSONArray(s);
            }
            // Each entry is parsed on its own, so one malformed or rejected entry is skipped
            // without losing the rest. Example: three entries with one missing its title gives two
            // books.
            for (int i = 0; i < arr.length(); i++) {
                try {
                    JSONObject o = arr.getJSONObject(i);
                    Book b = parseOne(o);
                    if (b != null) out.add(b);
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        return out;
    }

    private Book parseOne(JSONObject o) {
        // Category is matched by substring. "Business & Startup" becomes business,
        // "self-motivation" becomes motivation, and "Finance" or a missing category drops the
        // book.
        String cat = o.optString("category", "").toLowerCase(Locale.US);
        if (!cat.contains("busi") && !cat.contains("moti")) return null;
        Book b = new Book();
        // Without an "id" the id is built from a hash of the title and author, and it later
        // becomes part of the download file name.
        b.id = o.optString("id", "book-" + Integer.toHexString(
                (o.optString("title", "").trim() + "|" + o.optString("author", "").trim()).hashCode()));
        b.title = o.optString("title", "").trim();
        // Books with a missing or blank title are dropped.
        if (b.title.isEmpty()) return null;
        b.author = o.optString("author", "—").trim();
        // When a category contains both "busi" and "moti", business wins.
        b.category = cat.contains("busi") ? CAT_BUSINESS : CAT_MOTIVATION;
        // Falls back to the short key "d" when "description" is absent.
        b.description = o.optString("description", o.optString("d", "")).trim();

        // The first non-blank key in this order wins. For example, an entry with only "en_url"
        // still gets an English URL.
        b.englishUrl = firstNonEmpty(
                o.optString("english_guide_url", ""),
                o.optString("english_url", ""),
                o.optString("en_guide_url", ""),
                o.optString("en_url", ""));
        b.hindiUrl = firstNonEmpty(
                o.optString("hindi_guide_url", ""),
                o.optString("hindi_url", ""),
                o.optString("hi_guide_url", ""),
                o.optString("hi_url", ""));

        try {
            JSONArray langs = o.optJSONArray("languages");
            if (langs != null) {
                for (int i = 0; i < langs.length(); i++) {
                    // Matched by prefix, so "en", "english" and "EN-US" all mark English, and "hi"
                    // and "hindi" mark Hindi.
                    String l = langs.optString(i, "").toLowerCase(Locale.US);
                    if (l.startsWith("en")) b.englishAvailable = true;
                    if (l.startsWith("hi")) b.hindiAvailable = true;
                }
            }
        } catch (Exception ignored) {}

        // A guide URL always marks its language as available, even when the "languages" array
        // leaves it out.
        if (!b.englishUrl.isEmpty()) b.englishAvailable = true;
        if (!b.hindiUrl.isEmpty()) b.hindiAvailable = true;
        // An explicit "guide_available" overrides the derived value. Without it, guides count as
        // available when either language is.
        b.guideAvailable = o.optBoolean("guide_available",
                b.englishAvailable || b.hindiAvailable);
        return b;
    }

    private String firstNonEmpty(String... vals) {
        // Whitespace-only values are skipped, and the winner comes back trimmed. All blank gives
        // "".
        for (String v : vals) if (v != null && !v.trim().isEmpty()) return v.trim();
        return "";
    }

    // ================= list rendering =================
    private void showEmpty(String msg) {
        // Clears the rows and the count label so no stale results remain under the message.
        listContainer.removeAllViews();
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setText(msg);
        countView.setText("");
    }

    private void renderList() {
        List<Book> shown = new ArrayList<>();
        for (Book b : allBooks) {
            // All filters must pass. Example: on Motivation with "hi" active and query "habit", a
            // Motivation book with a Hindi guide whose title or author contains "habit" is kept.
            // An English-only book is dropped.
            if (!b.category.equals(activeCategory)) continue;
            if ("en".equals(activeLang) && !b.englishAvailable) continue;
            if ("hi".equals(activeLang) && !b.hindiAvailable) continue;
            if (!query.isEmpty()) {
                String hay = (b.title + " " + b.author).toLowerCase(Locale.US);
                if (!hay.contains(query)) continue;
            }
            shown.add(b);
        }

        // The list is rebuilt from scratch on every call, so rows never carry state between
        // renders.
        listContainer.removeAllViews();
        if (shown.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText("🔎 कोई किताब नहीं मिली।\nखोज या फ़िल्टर बदलकर देखें।");
            countView.setText("");
            return;
        }
        emptyView.setVisibility(View.GONE);
        // The count label names the active tab and the number of books that passed the filters.
        String cat = CAT_BUSINESS.equals(activeCategory) ? "Business" : "Motivation";
        countView.setText("📚 " + cat + ": " + shown.size() + " किताबें");

        for (Book b : shown) listContainer.addView(bookRow(b));
    }

    /**
     * Builds one card with title, author and badges. Tapping the card opens showDetail for the
     * book captured in the lambda.
     */
    private View bookRow(Book b) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        try { row.setBackgroundResource(R.drawable.glass_card_3d); } catch (Exception ignored) {}
        row.setPadding(dp(14), dp(12), dp(14), dp(12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(8);
        row.setLayoutParams(lp);

        TextView title = new TextView(this);
        title.setText("📖 " + b.title);
        title.setTextColor(0xFFF5F7FF);
        title.setTextSize(15);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        row.addView(title);

        TextView author = new TextView(this);
        author.setText("✍️ " + b.author);
        author.setTextColor(0xFF9AA7BD);
        author.setTextSize(13);
        author.setPadding(0, dp(2), 0, dp(2));
        row.addView(author);

        LinearLayout badges = new LinearLayout(this);
        badges.setOrientation(LinearLayout.HORIZONTAL);
        // The Learning Guide badge is added to every row. The language badge shows both, one or
        // neither language, based on the availability flags.
        badges.addView(badge("📖 Learning Guide"));
        if (b.englishAvailable && b.hindiAvailable) {
            badges.addView(badge("🇬🇧 EN • 🇮🇳 हिंदी"));
        } else if (b.englishAvailable) {
            badges.addView(badge("🇬🇧 EN"));
        } else if (b.hindiAvailable) {
            badges.addView(badge("🇮🇳 हिंदी"));
        }
        // The coming-soon badge depends only on guideAvailable, which "guide_available" in the
        // JSON can force to false.
        if (!b.guideAvailable) badges.addView(badge("⏳ जल्द आ रहा है"));
        row.addView(badges);

        row.setOnClickListener(v -> showDetail(b));
        try { com.wellevex.app.GlassAnim.pressScale(row); } catch (Exception ignored) {}
        return row;
    }

    /**
     * Builds one small gold label with right and top margins so consecutive badges don't touch.
     */
    private TextView badge(String s) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(11);
        t.setTextColor(0xFFF5B83D);
        t.setPadding(dp(8), dp(2), dp(8), dp(2));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = dp(6);
        lp.topMargin = dp(4);
        t.setLayoutParams(lp);
        return t;
    }

    // ================= book detail + guide picker =================
    private void showDetail(Book b) {
        // Builds the detail dialog content by hand: title, author with a category line, an
        // optional description, and one button per language.
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(16), dp(20), dp(16));

        TextView title = new TextView(this);
        title.setText(b.title);
        title.setTextColor(0xFFF5B83D);
        title.setTextSize(17);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        box.addView(title);

        TextView author = new TextView(this);
        author.setText("✍️ " + b.author + "\n"
                + (CAT_BUSINESS.equals(b.category) ? "💼 Business & Startup" : "🌟 Motivation & Growth"));
        author.setTextColor(0xFF9AA7BD);
        author.setTextSize(13);
        author.setPadding(0, dp(6), 0, dp(6));
        box.addView(author);

        if (!b.description.isEmpty()) {
            TextView desc = new TextView(this);
            // Long descriptions are cut to 400 characters plus an ellipsis. A 650-character text
            // shows its first 400.
            desc.setText(b.description.length() > 400
                    ? b.description.substring(0, 400) + "…" : b.description);
            desc.setTextColor(0xFFF5F7FF);
            desc.setTextSize(13);
            desc.setPadding(0, 0, 0, dp(8));
            box.addView(desc);
        }

        Button en = new Button(this);
        // The label checks only the flags, but enabling also needs a URL. A book marked English
        // through "languages" with no URL shows the read label on a disabled, half-transparent
        // button.
        en.setText(b.englishAvailable && b.guideAvailable
                ? "📖 Read English Guide"
                : "📖 English Guide — जल्द आ रहा है");
        en.setAllCaps(false);
        en.setEnabled(b.englishAvailable && b.guideAvailable && !b.englishUrl.isEmpty());
        en.setAlpha(en.isEnabled() ? 1f : 0.5f);
        styleDialogButton(en);
        en.setOnClickListener(v -> readGuide(b, "en"));
        box.addView(en);

        Button hi = new Button(this);
        hi.setText(b.hindiAvailable && b.guideAvailable
                ? "📖 हिंदी गाइड पढ़ें"
                : "📖 हिंदी गाइड — जल्द आ रहा है");
        hi.setAllCaps(false);
        hi.setEnabled(b.hindiAvailable && b.guideAvailable && !b.hindiUrl.isEmpty());
        hi.setAlpha(hi.isEnabled() ? 1f : 0.5f);
        styleDialogButton(hi);
        // The dialog stays open after a tap, so both guides can be requested from it.
        hi.setOnClickListener(v -> readGuide(b, "hi"));
        box.addView(hi);

        // Wrapped in a ScrollView so long descriptions and both buttons stay reachable on short
        // screens.
        ScrollView sv = new ScrollView(this);
        sv.addView(box);
        new AlertDialog.Builder(this)
                .setView(sv)
                .setNegativeButton("बंद करें", null)
                .show();
    }

    /**
     * Dialog buttons take the full width, with a top margin between them, and use the same glow
     * background as an active tab.
     */
    private void styleDialogButton(Button b) {
        try { b.setBackgroundResource(R.drawable.glow_button_selector); }
        catch (Exception ignored) {}
        b.setTextColor(0xFFF5F7FF);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(8);
        b.setLayoutParams(lp);
        try { com.wellevex.app.GlassAnim.pressScale(b); } catch (Exception ignored) {}
    }

    /** Downloads (if needed) the chosen guide's PDF, then opens it in the reader. */
    private void readGuide(Book b, String lang) {
        // Any lang other than "en" selects the Hindi URL. The empty-URL toast covers calls where
        // the button's enabled check was bypassed.
        String url = "en".equals(lang) ? b.englishUrl : b.hindiUrl;
        if (url.isEmpty()) {
            Toast.makeText(this, "गाइड जल्द आ रहा है ⏳", Toast.LENGTH_SHORT).show();
            return;
        }
        // The file name comes from the sanitized id and the language. Example: id "bk 7/a" with
        // "hi" gives "ebook_bk_7_a_hi.pdf".
        String fileName = "ebook_" + sanitize(b.id) + "_" + lang + ".pdf";
        File existing = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
        // Any file already saved under that name in public Downloads is opened as is, without
        // downloading again.
        if (existing.isFile()) {
            openPdf(fileName);
            return;
        }
        try {
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(HttpUtil.url(url)));
            req.setTitle("📚 " + b.title);
            req.setDescription("en".equals(lang) ? "English guide" : "हिंदी गाइड");
            req.setNotificationVisibility(DownloadManager.Request
                    .VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Saves to the same public Downloads name checked above, so a later tap finds it and
            // skips the download.
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            long id = dm.enqueue(req);
            // Recorded right after enqueue so the completion broadcast can match the id and open
            // the file.
            pendingDownloads.put(id, fileName);
            Toast.makeText(this, "📥 डाउनलोड हो रहा है...", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "डाउनलोड शुरू नहीं हुआ", Toast.LENGTH_SHORT).show();
        }
    }

    private String sanitize(String s) {
        // Every character outside letters, digits, underscore and hyphen becomes "_". A null id
        // throws and falls back to "book".
        try { return s.replaceAll("[^a-zA-Z0-9_-]", "_"); } catch (Exception e) { return "book"; }
    }

    /** Opens the downloaded PDF in this app's own reader. */
    private void openPdf(String fileName) {
        try {
            // Passes only the bare file name under the "file_name" extra, not a path or URI.
            Intent viewer = new Intent(this, PdfViewerActivity.class);
            viewer.putExtra("file_name", fileName);
            startActivity(viewer);
        } catch (Exception e) {
            Toast.makeText(this, "PDF नहीं खुल पाई", Toast.LENGTH_SHORT).show();
        }
    }

    private int dp(int dp) {
        try {
            // Converts dp to pixels by multiplying by screen density and truncating. 12 dp at
            // density 2.75 gives 33 px. If the metrics can't be read, the raw value is returned.
            return (int) (dp * getResources().getDisplayMetrics().density);
        } catch (Exception e) { return dp; }
    }
}
