/*
 * Builds the home dashboard screen. It inflates a fixed layout, inserts code-built cards at fixed
 * indices in the column that holds the welcome text, fills in the greeting and catalog stats, and
 * binds two grids: categories sorted by exam count, and a fixed 25-tile quick-access grid. Both
 * grids are grown to full height once the first layout pass is done. The countdown, study-plan,
 * suggestion and checklist views are kept in fields so onResume can rebuild them in place.
 */
package com.wellevex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * होम डैशबोर्ड — हिंदी स्वागत + त्वरित आँकड़े + श्रेणी/क्विज़ त्वरित-पहुँच।
 */
public class HomeFragment extends Fragment {

  // quick-access grid (emoji + label)
  private static final String[] QUICK_EMOJI = {"🏫", "📑", "📝", "📥", "▶️", "🛒", "🎓", "🩺", "📰", "🎯", "🤖", "👩‍🏫", "🪖", "🏦", "🚂", "📋", "👮", "⚙️", "🏛️", "🏰", "💼", "📊", "🌍", "🚀", "⚕️"};
  /**
   * Index-aligned with QUICK_EMOJI, QUICK_ICON_BG_3D and the switch in the quick grid's click
   * listener. The adapter counts from this array, so adding a tile means extending all three
   * arrays and adding a matching switch case.
   */
  private static final String[] QUICK_LABEL = {"स्कूल", "CET", "क्विज़ शुरू करें", "मेरे डाउनलोड्स", "नए वीडियो", "ई-बुक स्टोर", "कॉलेज", "डॉक्टर", "करंट अफेयर्स", "मॉक टेस्ट", "AI डाउट", "टीचर", "डिफेंस", "बैंकिंग", "रेलवे", "SSC", "पुलिस", "इंजीनियरिंग", "UPSC", "राज्य PSC", "कॉमर्स", "रिजल्ट्स", "GK", "करियर", "मेडिकल"};
  // icon-pod background per quick-access tile
  private static final int[] QUICK_ICON_BG_3D = {R.drawable.icon_3d_blue, R.drawable.icon_3d_gold,
      R.drawable.icon_3d_coral, R.drawable.icon_3d_pink, R.drawable.icon_3d_coral, R.drawable.icon_3d_blue,
      R.drawable.icon_3d_blue, R.drawable.icon_3d_green, R.drawable.icon_3d_cyan, R.drawable.icon_3d_violet,
      R.drawable.icon_3d_blue, R.drawable.icon_3d_blue, R.drawable.icon_3d_coral, R.drawable.icon_3d_cyan,
      R.drawable.icon_3d_coral, R.drawable.icon_3d_gold, R.drawable.icon_3d_coral, R.drawable.icon_3d_cyan,
      R.drawable.icon_3d_violet, R.drawable.icon_3d_violet, R.drawable.icon_3d_blue, R.drawable.icon_3d_violet,
      R.drawable.icon_3d_cyan, R.drawable.icon_3d_blue, R.drawable.icon_3d_green};

  /**
   * The fragment may be detached when this runs. In that case the bare inflated layout comes back
   * with no cards, stats or grid adapters.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle s) {
    View v = inflater.inflate(R.layout.fragment_home, container, false);
    Activity act = getActivity();
    if (act == null) return v;
    CatalogStore c = CatalogStore.get(act);

    // ---- Build Exam Countdown card + Feature row programmatically ----
    ViewGroup mainCol = (ViewGroup) v.findViewById(R.id.home_welcome).getParent();
    // Runs before the feature row, so the countdown card ends up above it. The checklist,
    // study-plan and suggestion cards inserted later at index 1 to 3 then push the feature row
    // further down.
    buildCountdownCard(act, mainCol);  // inserts at top (index 0)
    buildFeatureRow(act, mainCol);     // inserts after countdown (index 1)
    // Each optional card is built in its own try block. A failing builder, or an index past the
    // column's current child count, only leaves that one card out and does not abort the rest of
    // the screen.
    try { // रोज़ की चेकलिस्ट (सभी पूरे होने पर नहीं दिखती)
      if (!ChecklistManager.allDone(act)) {
        // Kept in a field so onResume can rebuild it in the same slot, or remove it once every
        // checklist item is done.
        checklistCard = ChecklistCard.build(act);
        LinearLayout.LayoutParams clLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clLp.bottomMargin = dp(12);
        mainCol.addView(checklistCard, 1, clLp);
      }
    } catch (Exception ignored) {}
    try { // माय स्टडी प्लान
      // The FrameLayout stays in the column and only its content is swapped in onResume, so the
      // study-plan card keeps its position without any index lookups.
      spCardSlot = new FrameLayout(act);
      LinearLayout.LayoutParams spLp = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      spCardSlot.setLayoutParams(spLp);
      spCardSlot.addView(StudyPlanCard.build(act));
      mainCol.addView(spCardSlot, 2);
    } catch (Exception ignored) {}
    try { // आज का सुझाव
      // Kept in a field for the same reason: onResume replaces it at whatever index it then holds.
      suggestCard = SuggestCard.build(act);
      LinearLayout.LayoutParams scLp = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      scLp.bottomMargin = dp(12);
      mainCol.addView(suggestCard, 3, scLp);
    } catch (Exception ignored) {}
    try { // पर्सनल नोटिफ़िकेशन विजेट (बेल)
      // The widget is attached asynchronously at index 4, so it may appear after the synchronous
      // inserts below have already changed what sits at that index.
      NotificationsWidget.attachAsync(act, mainCol, 4);
    } catch (Exception ignored) {}
    try { // होम सेक्शन कार्ड
      if (act instanceof MainActivity) {
        mainCol.addView(HomeSectionCards.build((MainActivity) act), 5);
      }
    } catch (Exception ignored) {}
    try { // त्वरित-पहुँच कार्ड
      mainCol.addView(QuickLaunchCards.build(act), 6);
    } catch (Exception ignored) {}

    TextView welcome = v.<TextView>findViewById(R.id.home_welcome);
    TextView target = v.<TextView>findViewById(R.id.home_target);

    // स्वागत — लॉग-इन उपयोगकर्ता का नाम + लक्ष्य परीक्षा
    try {
      // The logged-in user's "name" wins. If that is missing or empty, the name saved during
      // onboarding is used instead.
      org.json.JSONObject u = new AuthManager(act).currentUser();
      String nm = u != null ? u.optString("name", "") : "";
      if (nm == null || nm.isEmpty()) nm = OnboardingManager.getUserName(act);
      // Any exception while reading the user or onboarding data falls through to the generic
      // greeting in the catch block.
      welcome.setText("नमस्ते, " + nm + "!");
      String tgt = OnboardingManager.getTargetExam(act);
      if (tgt != null && !tgt.isEmpty()) target.setText("🎯 Target: " + tgt);
    } catch (Exception ignored) {
      welcome.setText("नमस्ते विद्यार्थी 🙏");
    }

    // ऐप कॉन्फ़िग द्वारा ओवरराइड (स्वागत शीर्षक / उप-शीर्षक)
    try {
      // Runs after the user-based greeting, so a non-blank configured title or subtitle overrides
      // it. Blank or whitespace-only values keep the personal text.
      String cfgTitle = AppConfigCheck.getWelcomeTitle(act);
      if (cfgTitle != null && !cfgTitle.trim().isEmpty()) welcome.setText(cfgTitle);
      String cfgSub = AppConfigCheck.getWelcomeSubtitle(act);
      if (cfgSub != null && !cfgSub.trim().isEmpty()) target.setText(cfgSub);
    } catch (Exception ignored) {}

    // एडमिन बैनर (सबसे ऊपर)
    try {
      // Inserted at index 0 after every other card, so the banner always sits above the countdown
      // card. Its text is trimmed and the colours come from the app config.
      String banner = AppConfigCheck.getBannerText(act);
      if (banner != null && !banner.trim().isEmpty()) {
        TextView bt = new TextView(act);
        bt.setText(banner.trim());
        bt.setTextColor(AppConfigCheck.getBannerFg(act));
        bt.setTextSize(14f);
        bt.setGravity(Gravity.CENTER);
        int pad = dp(12);
        bt.setPadding(pad, dp(10), pad, dp(10));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(AppConfigCheck.getBannerBg(act));
        bg.setCornerRadius(dp(10));
        bt.setBackground(bg);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        blp.topMargin = dp(4); blp.bottomMargin = dp(12);
        mainCol.addView(bt, 0, blp);
      }
    } catch (Exception ignored) {}

    // community stats: total exams / free exams / ebooks
    ((TextView) v.findViewById(R.id.stat_exams)).setText(String.valueOf(c.totalExams));
    ((TextView) v.findViewById(R.id.stat_free)).setText(String.valueOf(c.freeExams));
    ((TextView) v.findViewById(R.id.stat_ebooks)).setText(String.valueOf(c.ebooks.size()));
    // fixed stat number colors in dark mode
    if (ThemeHelper.isDarkMode(act)) {
      ((TextView) v.findViewById(R.id.stat_exams)).setTextColor(0xFF7BA2FF);
      ((TextView) v.findViewById(R.id.stat_free)).setTextColor(0xFF4ADE80);
      ((TextView) v.findViewById(R.id.stat_ebooks)).setTextColor(0xFFA78BFA);
    }

    // categories sorted by exam count (largest first)
    final List<CatalogStore.ExamCategory> top = new ArrayList<>(c.categories);
    // Sorts in descending order of exam count. The sort is stable, so ties keep catalog order:
    // counts 3, 10, 10 become 10, 10, 3 with the two 10s in their original order. The sorted copy
    // also backs the click listener, so positions match the grid.
    Collections.sort(top, (a, b) -> Integer.compare(b.exams.size(), a.exams.size()));
    GridView grid = v.findViewById(R.id.home_cat_grid);
    // Uses the view-holder pattern: cell views are inflated once, then reused through the tag.
    // That is why every bind resets the background, colour and tone instead of relying on the
    // inflated state.
    grid.setAdapter(new BaseAdapter() {
      @Override public int getCount() { return top.size(); }
      @Override public Object getItem(int p) { return top.get(p); }
      @Override public long getItemId(int p) { return p; }
      @Override public View getView(int p, View cv, ViewGroup par) {
        CatVH h; if (cv == null) {
          cv = LayoutInflater.from(par.getContext()).inflate(R.layout.item_home_cat, par, false);
          h = new CatVH(); h.name = cv.findViewById(R.id.cat_name); h.count = cv.findViewById(R.id.cat_count);
          h.iconBg = cv.findViewById(R.id.cat_icon_bg); h.arrow = cv.findViewById(R.id.cat_arrow);
          cv.setTag(h);
        } else h = (CatVH) cv.getTag();
        CatalogStore.ExamCategory cat = top.get(p);
        h.name.setText(cat.name);
        // card chrome from the 3D depth card; icon-pod/arrow get a per-category tone
        cv.setBackgroundResource(R.drawable.glass_card_3d);
        // The colour is resolved from the current theme on every bind, falling back to the given
        // constant when the attribute does not resolve.
        h.name.setTextColor(attrColor(par.getContext(), R.attr.primaryText, 0xFFF5F7FF));
        // The icon pod and arrow share one tone chosen from the category name, so a category keeps
        // the same colour wherever it is shown.
        int tone = examToneDrawable(cat.name);
        if (h.iconBg != null) h.iconBg.setBackgroundResource(tone);
        if (h.arrow != null) h.arrow.setBackgroundResource(tone);
        h.count.setText(cat.exams.size() + " PDFs");
        GlassAnim.pressScale(cv);
        return cv;
      }
      class CatVH { TextView name, count; View iconBg, arrow; }
    });
    grid.setOnItemClickListener((p, view, pos, id) -> {
      // Does nothing if the host is not MainActivity. Otherwise it opens the PDF list for the
      // category name at the tapped position in the sorted list.
      Activity a = getActivity(); if (a instanceof MainActivity) ((MainActivity) a).openPdfsForCategory(top.get(pos).name);
    });

    // 25 त्वरित-पहुँच आइकन ग्रिड
    final GridView quick = v.findViewById(R.id.home_quick_grid);
    quick.setAdapter(new BaseAdapter() {
      @Override public int getCount() { return QUICK_LABEL.length; }
      @Override public Object getItem(int p) { return QUICK_LABEL[p]; }
      @Override public long getItemId(int p) { return p; }
      @Override public View getView(int p, View cv, ViewGroup par) {
        QuickVH h; if (cv == null) {
          cv = LayoutInflater.from(par.getContext()).inflate(R.layout.item_home_quick, par, false);
          h = new QuickVH(); h.emoji = cv.findViewById(R.id.quick_emoji); h.label = cv.findViewById(R.id.quick_label);
          h.iconBg = cv.findViewById(R.id.quick_icon_bg); cv.setTag(h);
        } else h = (QuickVH) cv.getTag();
        h.emoji.setText(QUICK_EMOJI[p]); h.label.setText(QUICK_LABEL[p]);
        cv.setBackgroundResource(R.drawable.glass_card_3d);
        // The modulo keeps the lookup in range even if the background array ends up shorter than
        // the label list. With 25 entries each, tile p simply gets entry p.
        int glow = QUICK_ICON_BG_3D[p % QUICK_ICON_BG_3D.length];
        if (h.iconBg != null) h.iconBg.setBackgroundResource(glow);
        GlassAnim.pressScale(cv);
        return cv;
      }
      class QuickVH { TextView emoji, label; View iconBg; }
    });
    // ग्रिड को पूर्ण ऊँचाई दें ताकि सभी आइटम दिखें (अंदर स्क्रॉल न हो)
    quick.getViewTreeObserver().addOnGlobalLayoutListener(
        new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
          @Override public void onGlobalLayout() {
            quick.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            expandGridView(quick);
          }
        });
    grid.getViewTreeObserver().addOnGlobalLayoutListener(
        new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
          @Override public void onGlobalLayout() {
            grid.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            expandGridView(grid);
          }
        });
    quick.setOnItemClickListener((p, view, pos, id) -> {
      // Quick-access actions need MainActivity for tab switching and cinematic navigation, so taps
      // do nothing under any other host.
      Activity a = getActivity(); if (!(a instanceof MainActivity)) return;
      MainActivity ma = (MainActivity) a;
      // Cases follow QUICK_LABEL's order. Some tiles open an activity with CinematicNav, some with
      // a plain startActivity, and tiles 4 and 5 only switch MainActivity's tab (3 and 4) instead
      // of starting a screen.
      switch (pos) {
        case 0: CinematicNav.open(ma, new Intent(ma, SchoolActivity.class)); break;    // स्कूल
        case 1: CinematicNav.open(ma, new Intent(ma, CetActivity.class)); break;       // CET
        case 2: CinematicNav.open(ma, new Intent(ma, QuizActivity.class)); break;      // क्विज़ शुरू करें
        case 3: startActivity(new Intent(ma, DownloadsActivity.class)); break;         // मेरे डाउनलोड्स
        case 4: ma.selectTab(3); break;                                                // नए वीडियो
        case 5: ma.selectTab(4); break;                                                // ई-बुक स्टोर
        case 6: startActivity(new Intent(ma, CollegeListActivity.class)); break;       // कॉलेज
        case 7: startActivity(new Intent(ma, DoctorListActivity.class)); break;        // डॉक्टर
        case 8: CinematicNav.open(ma, new Intent(ma, CurrentAffairsActivity.class)); break; // करंट अफेयर्स
        case 9: CinematicNav.open(ma, new Intent(ma, MockTestActivity.class)); break; // मॉक टेस्ट
        case 10: startActivity(new Intent(ma, DoubtSolverActivity.class)); break; // AI डाउट
        // The sector tiles all share one list screen and differ only in the asset file name and
        // sector key passed through openSector.
        case 11: openSector(ma, "sector_teacher.json", "teacher"); break; // टीचर
        case 12: openSector(ma, "sector_defence.json", "defence"); break; // डिफेंस
        case 13: openSector(ma, "sector_banking.json", "banking"); break; // बैंकिंग
        case 14: openSector(ma, "sector_railway.json", "railway"); break; // रेलवे
        case 15: openSector(ma, "sector_ssc.json", "ssc"); break;         // SSC
        case 16: openSector(ma, "sector_police.json", "police"); break;   // पुलिस
        case 17: openSector(ma, "sector_engineering.json", "engineering"); break; // इंजीनियरिंग
        case 18: openSector(ma, "sector_upsc.json", "upsc"); break;       // UPSC
        case 19: openSector(ma, "sector_statepsc.json", "statepsc"); break; // राज्य PSC
        case 20: openSector(ma, "sector_commerce.json", "commerce"); break; // कॉमर्स
        case 21: startActivity(new Intent(ma, ResultsActivity.class)); break; // रिजल्ट्स
        case 22: startActivity(new Intent(ma, GKActivity.class)); break;       // GK (सामान्य ज्ञान)
        case 23: startActivity(new Intent(ma, CareerActivity.class)); break;  // करियर
        case 24: openSector(ma, "sector_medical.json", "medical"); break;        // मेडिकल
      }
    });
    // stagger the entrance animation of the main column's cards
    try { GlassAnim.glassMorphStagger(mainCol, 6, 70L); } catch (Exception ignored) {}
    return v;
  }

  /** Opens the generic exam-sector activity for a named sector. */
  private void openSector(MainActivity ma, String asset, String sectorName) {
    // The receiving activity reads two string extras: "asset" names the JSON asset to load and
    // "sector" gives the sector key.
    android.content.Intent it = new android.content.Intent(ma, SectorListActivity.class);
    it.putExtra("asset", asset);
    it.putExtra("sector", sectorName);
    startActivity(it);
  }

  /** Expands a vertical GridView to a fixed height so it shows ALL items
   *  (instead of an inner scrolling list). Needed when it's inside a ScrollView. */
  private void expandGridView(GridView g) {
    // With no adapter or no items there is no cell to measure, so the grid keeps its current
    // height.
    ListAdapter a = g.getAdapter();
    if (a == null || a.getCount() == 0) return;
    // The default of 4 columns is used when reading the private column-count field by reflection
    // fails or gives zero or less.
    int cols = 4;
    try { // read actual column count via reflection (best-effort, falls back to 4)
      java.lang.reflect.Field f = GridView.class.getDeclaredField("mNumColumns");
      f.setAccessible(true); int fc = f.getInt(g); if (fc > 0) cols = fc;
    } catch (Exception ignored) {}
    // Ceiling division. For example, 25 tiles in 4 columns gives (25 + 3) / 4 = 7 rows.
    int rows = (a.getCount() + cols - 1) / cols;
    // measure a single cell to get its height
    View one = a.getView(0, null, g);
    one.measure(View.MeasureSpec.makeMeasureSpec(g.getWidth(), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    int cellH = one.getMeasuredHeight();
    int gapPx = (int) (8 * getResources().getDisplayMetrics().density);
    // Adds a fixed 8dp gap between rows. For example, cellH 100px at density 2 gives a 16px gap,
    // so 7 rows total 700 + 6 × 16 = 796px.
    int total = cellH * rows + gapPx * Math.max(0, rows - 1);
    ViewGroup.LayoutParams lp = g.getLayoutParams();
    lp.height = total;
    g.setLayoutParams(lp);
    g.requestLayout();
  }

  /**
   * Converts dp to pixels, rounding half up. For example, 12dp at density 2.625 gives 31.5 + 0.5,
   * truncated to 32px.
   */
  private int dp(int v) { return (int)(v * getResources().getDisplayMetrics().density + 0.5f); }

  /** Builds the Exam Countdown card in code and inserts it at position 0. */
  private void buildCountdownCard(Activity act, ViewGroup mainCol) {
    // The card is a vertical stack of title, day count and an edit button. The three views are
    // stored in fields and left without text until refreshCountdownCard fills them in at the end.
    LinearLayout card = new LinearLayout(act);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setBackgroundResource(R.drawable.glass_card_3d);
    int p = dp(20); card.setPadding(p, p, p, p);

    cdTitle = new TextView(act); cdTitle.setTextSize(16); cdTitle.setTypeface(null, Typeface.BOLD);
    cdTitle.setTextColor(attrColor(act, R.attr.primaryText, 0xFFFFFFFF)); card.addView(cdTitle);

    cdDays = new TextView(act); cdDays.setTextSize(28); cdDays.setTypeface(null, Typeface.BOLD);
    // primary text semantic color of the current theme
    cdDays.setTextColor(attrColor(act, R.attr.primaryText, 0xFFF5F7FF));
    LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    dlp.topMargin = dp(6); dlp.bottomMargin = dp(10); card.addView(cdDays, dlp);

    cdBtn = new TextView(act); cdBtn.setTextSize(14); cdBtn.setTypeface(null, Typeface.BOLD);
    cdBtn.setTextColor(0xFFD4AF37); cdBtn.setGravity(Gravity.CENTER);
    GradientDrawable bg = new GradientDrawable(); bg.setCornerRadius(dp(10));
    bg.setStroke(dp(1), 0xFFD4AF37); cdBtn.setBackground(bg);
    int bp = dp(10); cdBtn.setPadding(bp, bp, bp, bp);
    cdBtn.setClickable(true); cdBtn.setFocusable(true);
    // Tapping the button opens the date and name dialog. Saving there refreshes this same card
    // through the fields.
    cdBtn.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View vw) { showCountdownDialog(act); }
    });
    GlassAnim.pressScale(cdBtn);
    card.addView(cdBtn);

    LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    cardLp.bottomMargin = dp(12);
    mainCol.addView(card, 0, cardLp);
    refreshCountdownCard(act);
  }

  /** Builds the feature-button row (Daily Quiz / Weak Topics / Challenges) after countdown. */
  private void buildFeatureRow(Activity act, ViewGroup mainCol) {
    // Three equal-weight buttons share the row width. Each starts at width 0 with weight 1, and
    // margins of 6dp leave a gap between the buttons.
    LinearLayout row = new LinearLayout(act);
    row.setOrientation(LinearLayout.HORIZONTAL);
    LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    rlp.bottomMargin = dp(12); row.setLayoutParams(rlp);

    LinearLayout.LayoutParams slp1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    slp1.rightMargin = dp(6);
    TextView btn1 = makeFeatureButton(act, "📝 आज का क्विज़");
    btn1.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View vw) {
        // Only the daily-quiz button uses CinematicNav. The other two start their activity
        // directly.
        CinematicNav.open(act, new Intent(act, DailyQuizActivity.class));
      }
    });
    row.addView(btn1, slp1);

    LinearLayout.LayoutParams slp2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    slp2.leftMargin = dp(6);
    TextView btn2 = makeFeatureButton(act, "📉 कमज़ोर टॉपिक");
    btn2.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View vw) {
        act.startActivity(new Intent(act, WeakTopicsActivity.class));
      }
    });
    row.addView(btn2, slp2);

    LinearLayout.LayoutParams slp3 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    slp3.leftMargin = dp(6);
    TextView btn3 = makeFeatureButton(act, "🎯 चैलेंज");
    btn3.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View vw) {
        act.startActivity(new Intent(act, ChallengesActivity.class));
      }
    });
    row.addView(btn3, slp3);

    // Inserted at index 1, right below the countdown card at the time of the call. The cards
    // inserted later in onCreateView push it further down.
    mainCol.addView(row, 1);
  }

  /**
   * Shared style for the feature-row buttons. Callers attach their own click listener and layout
   * params.
   */
  private TextView makeFeatureButton(Activity act, String text) {
    TextView tv = new TextView(act);
    tv.setText(text);
    tv.setTextColor(attrColor(act, R.attr.primaryText, 0xFFFFFFFF));
    tv.setTextSize(15);
    tv.setTypeface(null, Typeface.BOLD);
    tv.setGravity(Gravity.CENTER);
    int pv = dp(14), ph = dp(8);
    tv.setPadding(ph, pv, ph, pv);
    tv.setBackgroundResource(R.drawable.glass_card_3d);
    tv.setClickable(true); tv.setFocusable(true);
    GlassAnim.pressScale(tv);
    return tv;
  }

  /**
   * Returns early while any countdown view is still null, i.e. before buildCountdownCard has run.
   * onResume can therefore call this without checking.
   */
  private void refreshCountdownCard(Activity act) {
    if (cdTitle == null || cdDays == null || cdBtn == null) return;
    if (!CountdownHelper.isSet(act)) {
      cdTitle.setText("🎯 परीक्षा काउंटडाउन");
      cdDays.setText("तारीख चुनें");
      cdBtn.setText("✏️ सेट करें");
      return;
    }
    long days = CountdownHelper.getDaysLeft(act);
    String name = CountdownHelper.getExamName(act);
    cdTitle.setText("🎯 " + name);
    // The day count from CountdownHelper picks the message: positive means days remaining, zero
    // means the exam is today, and negative means it is already over.
    if (days > 0) {
      cdDays.setText(days + " दिन बाकी");
    } else if (days == 0) {
      cdDays.setText("आज परीक्षा है! 🎉");
    } else {
      cdDays.setText("परीक्षा हो चुकी है");
    }
    cdBtn.setText("✏️ बदलें");
  }

  private void showCountdownDialog(final Activity act) {
    LinearLayout box = new LinearLayout(act);
    box.setOrientation(LinearLayout.VERTICAL);
    int pad = dp(8); box.setPadding(pad, pad, pad, pad);

    final EditText nameInput = new EditText(act);
    nameInput.setHint("परीक्षा का नाम, जैसे SSC CGL");
    nameInput.setTextSize(16);
    // The name field is prefilled with the saved exam name, or, when no countdown is set, with the
    // onboarding target exam if it is not empty.
    if (CountdownHelper.isSet(act)) {
      nameInput.setText(CountdownHelper.getExamName(act));
    } else {
      String target = OnboardingManager.getTargetExam(act);
      if (target != null && !target.isEmpty()) nameInput.setText(target);
    }
    box.addView(nameInput);

    final DatePicker picker = new DatePicker(act);
    picker.setCalendarViewShown(false);
    // The picker starts on today's date unless a countdown is saved, in which case it opens on the
    // saved exam date.
    Calendar cal = Calendar.getInstance();
    if (CountdownHelper.isSet(act)) {
      cal.setTimeInMillis(CountdownHelper.getExamDate(act));
    }
    picker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);
    LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    pl.topMargin = dp(8); box.addView(picker, pl);

    new AlertDialog.Builder(act)
        .setTitle("परीक्षा काउंटडाउन सेट करें")
        .setView(box)
        .setPositiveButton("सहेजें", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dlg, int which) {
            String name = nameInput.getText().toString().trim();
            // An empty or whitespace-only name is saved under the default label, so the countdown
            // title is never blank.
            if (name.isEmpty()) name = "मेरी परीक्षा";
            Calendar c = Calendar.getInstance();
            // The date is stored as local midnight with seconds and milliseconds zeroed. This
            // keeps the stored time independent of when the user pressed save.
            c.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth(), 0, 0, 0);
            c.set(Calendar.MILLISECOND, 0);
            CountdownHelper.save(act, name, c.getTimeInMillis());
            // Updates the card right away so it shows the new exam name and day count without
            // waiting for onResume.
            refreshCountdownCard(act);
          }
        })
        .setNegativeButton("रद्द करें", null)
        .show();
  }

  /**
   * Returns the app semantic color at {@code attr} for {@code ctx}'s CURRENT theme, or {@code fallback}.
   * Resolved at bind/create time so values are theme-correct live.
   */
  private static int attrColor(Context ctx, int attr, int fallback) {
    try {
      TypedValue tv = new TypedValue();
      // With resolveRefs set to true, tv.data holds the resolved value. The fallback is returned
      // when the attribute is not in the theme or the lookup throws.
      if (ctx.getTheme().resolveAttribute(attr, tv, true)) return tv.data;
    } catch (Exception ignored) {}
    return fallback;
  }

  /**
   * Picks a 3D card drawable for an exam by category, matched by exam-name keywords;
   * otherwise a deterministic pick from the palette based on the name's hash.
   */
  private static int examToneDrawable(String name) {
    // Keyword checks run in order and the first match wins. For example, a name containing both
    // "ssc" and "rail" gets the gold tone.
    if (name == null) return R.drawable.icon_3d_blue;
    // Lowercasing with Locale.ROOT keeps the ASCII keyword matches independent of the device
    // locale. The Hindi keywords are unaffected by case.
    String n = name.toLowerCase(java.util.Locale.ROOT);
    if (n.contains("ssc")) return R.drawable.icon_3d_gold;
    if (n.contains("upsc") || n.contains("सिविल") || n.contains("civil")) return R.drawable.icon_3d_violet;
    // "ca", "cs" and "cma" are matched with equals rather than contains, so names such as
    // "medical" or "physics" that merely contain those letters do not pick up this tone.
    if (n.contains("बैंक") || n.contains("bank") || n.contains("sebi") || n.contains("nabard")
        || n.contains("fci") || n.contains("इंश्योरेंस") || n.equals("ca") || n.equals("cs")
        || n.equals("cma") || n.contains("करंट") || n.contains("current")) return R.drawable.icon_3d_cyan;
    if (n.contains("रेल") || n.contains("rail")) return R.drawable.icon_3d_coral;
    if (n.contains("पुलिस") || n.contains("police") || n.contains("डिफेंस") || n.contains("defen")
        || n.contains("cbi") || n.contains("अर्धसैनिक")) return R.drawable.icon_3d_coral;
    if (n.contains("jee") || n.contains("इंजीनियर") || n.contains("engineer")
        || n.contains("drdo") || n.contains("isro")) return R.drawable.icon_3d_cyan;
    if (n.contains("neet") || n.contains("मेडिकल") || n.contains("medic")
        || n.contains("डॉक्टर")) return R.drawable.icon_3d_green;
    if (n.contains("शिक्षक") || n.contains("teach") || n.contains("स्कूल")
        || n.contains("school") || n.contains("छात्रवृत्ति")) return R.drawable.icon_3d_blue;
    if (n.contains("रिजल्ट") || n.contains("result")) return R.drawable.icon_3d_violet;
    if (n.contains("सामान्य ज्ञान") || n.contains("gk")) return R.drawable.icon_3d_cyan;
    // Names that match no keyword get a palette entry chosen by hash. The choice depends only on
    // the name, so the same category keeps the same colour across binds and launches.
    int[] palette = new int[]{
        R.drawable.icon_3d_blue, R.drawable.icon_3d_violet, R.drawable.icon_3d_green,
        R.drawable.icon_3d_pink, R.drawable.icon_3d_cyan, R.drawable.icon_3d_gold,
        R.drawable.icon_3d_coral};
    return palette[Math.abs(name.hashCode()) % palette.length];
  }

  /**
   * Rebuilds the dynamic cards every time the screen comes back, so changes made on other screens
   * (countdown, study plan, suggestion, checklist) show up without recreating the view.
   */
  @Override public void onResume() {
    super.onResume();
    Activity act = getActivity();
    if (act == null) return;
    refreshCountdownCard(act);
    // माय स्टडी प्लान कार्ड रीबिल्ड
    if (spCardSlot != null) {
      try {
        spCardSlot.removeAllViews();
        spCardSlot.addView(StudyPlanCard.build(act));
      } catch (Exception ignored) {}
    }
    // आज का सुझाव कार्ड रीबिल्ड (उसी स्थान पर)
    if (suggestCard != null) {
      try {
        // The suggestion card is removed and rebuilt at the index it currently holds, so its
        // position among the other cards is kept. If it has no parent, it is left untouched.
        android.view.ViewParent vp = suggestCard.getParent();
        if (vp instanceof ViewGroup) {
          ViewGroup parent = (ViewGroup) vp;
          int idx = parent.indexOfChild(suggestCard);
          parent.removeView(suggestCard);
          suggestCard = SuggestCard.build(act);
          LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
          lp.bottomMargin = dp(12);
          parent.addView(suggestCard, idx, lp);
        }
      } catch (Exception ignored) {}
    }
    // रोज़ की चेकलिस्ट कार्ड रीबिल्ड: सभी आइटम पूरे होने पर कार्ड को हटाएँ
    if (checklistCard != null) {
      try {
        // The checklist card follows the same in-place rebuild. Once every item is done the field
        // is set to null, so the card stays gone until onCreateView runs again.
        android.view.ViewParent vp = checklistCard.getParent();
        if (vp instanceof ViewGroup) {
          ViewGroup parent = (ViewGroup) vp;
          int idx = parent.indexOfChild(checklistCard);
          parent.removeView(checklistCard);
          if (ChecklistManager.allDone(act)) {
            checklistCard = null; // सभी पूरे — कार्ड नहीं दिखेगा
          } else {
            checklistCard = ChecklistCard.build(act);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = dp(12);
            parent.addView(checklistCard, idx, lp);
          }
        }
      } catch (Exception ignored) {}
    }
  }

  // ---- Exam Countdown card state ----
  private TextView cdTitle;
  /**
   * Null until buildCountdownCard runs. refreshCountdownCard checks these three views before using
   * them.
   */
  private TextView cdDays;
  private TextView cdBtn;
  /**
   * Null when the checklist card was never added or was removed after all items were done.
   */
  private View checklistCard;
  private ViewGroup spCardSlot;   // माय स्टडी प्लान
  private View suggestCard;       // आज का सुझाव
}
