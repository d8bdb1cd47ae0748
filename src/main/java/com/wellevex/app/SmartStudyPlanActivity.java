/*
 * Stores one study plan setup in private preferences and turns it into a daily checklist of
 * subjects with minutes. onCreate calls render, which reads the saved exam, exam date and daily
 * hours. If any of these is missing, render draws the setup form; otherwise it regenerates the
 * item list whenever the stored plan date differs from today, then draws today's checklist. The
 * setup button saves the three values, generates a plan and calls render again. Each tick writes
 * the whole list back as JSON, and the field setupExamDate carries the picked date from the date
 * dialog to the setup button.
 */
package com.wellevex.app;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SmartStudyPlanActivity — स्मार्ट स्टडी प्लानर.
 *
 * prefs "psc_smartplan" (key: exam, exam_date, hours, plan_date, items_json).
 * CountdownHelper का exam date सिर्फ default तारीख के लिए पढ़ा जाता है.
 *
 * सेटअप न हो → सेटअप (परीक्षा, तारीख→exam_date, घंटे).
 * सेटअप हो → आज का प्लान (exam+hours के वज़न से time-split), checkbox टिक के साथ.
 */
public class SmartStudyPlanActivity extends Activity {

    /**
     * All keys live in one private preferences file; render treats setup as complete only when
     * exam is non-empty, exam_date is positive and hours is positive.
     */
    private static final String PREFS      = "psc_smartplan";
    private static final String K_EXAM     = "exam";
    private static final String K_EXAM_DATE = "exam_date";
    private static final String K_HOURS    = "hours";
    /**
     * plan_date holds the yyyy-MM-dd string of the day items_json was generated for; render
     * compares it with today, so a new day starts with a fresh, unticked list.
     */
    private static final String K_PLAN_DATE = "plan_date";
    private static final String K_ITEMS    = "items_json";

    /**
     * The array order sets the exam spinner positions; every entry except "Other" matches a branch
     * in baseWeights, and "Other" falls through to the generic four-item split.
     */
    private static final String[] EXAMS = new String[]{
            "SSC CGL", "SSC GD", "UPSC", "Banking", "Railway",
            "NEET", "JEE", "Rajasthan Exams", "Other"
    };

    // आज का एक आइटम — नाम + मिनट + टिक स्थिति.
    static final class Item {
        /**
         * name, mins and done are written under the JSON keys n, m and d by saveItems and read
         * back from the same keys by loadItems.
         */
        String name;
        int mins;
        boolean done;

        /**
         * Items are created only inside this activity, by generatePlan and loadItems.
         */
        private Item() {}
    }

    // परीक्षा-के-हिसाब-से बेस वेटेज (नाम, वज़न). इन्हीं वज़नों से घंटे बँटेंगे.
    private static String[][] baseWeights(String exam) {
        // A null exam becomes empty and matches no branch, so it gets the same generic split as
        // "Other".
        if (exam == null) exam = "";
        // Weights are relative shares, not minutes; most lists sum to 180, so at 3 hours (180
        // minutes) each weight equals its minutes, and generatePlan scales them for other hour
        // counts.
        if (exam.equals("SSC CGL") || exam.equals("SSC GD")) {
            return new String[][]{{"Maths","45"},{"Reasoning","30"},{"GK","30"},{"English","30"},{"Current Affairs","15"},{"Mock Test","30"}};
        }
        if (exam.equals("UPSC"))            return new String[][]{{"इतिहास","45"},{"राजव्यवस्था","40"},{"भूगोल","35"},{"अर्थव्यवस्था","30"},{"CSAT अभ्यास","30"}};
        if (exam.equals("Banking"))         return new String[][]{{"Quant","45"},{"Reasoning","40"},{"English","35"},{"General Awareness","30"},{"Mock Test","30"}};
        // This list sums to 175; with 2 hours (120 minutes) Maths gets round(30.86)=31, Reasoning
        // and GK get 24 each, Science gets 21, and Mock Test takes the remaining 20.
        if (exam.equals("Railway"))         return new String[][]{{"Maths","45"},{"Reasoning","35"},{"GK","35"},{"Science","30"},{"Mock Test","30"}};
        if (exam.equals("NEET"))            return new String[][]{{"Physics","60"},{"Chemistry","55"},{"Biology","65"}};
        if (exam.equals("JEE"))             return new String[][]{{"Physics","60"},{"Chemistry","55"},{"Maths","65"}};
        if (exam.equals("Rajasthan Exams")) return new String[][]{{"राजस्थान GK","60"},{"हिंदी","40"},{"Maths","40"},{"Reasoning","40"}};
        return new String[][]{{"पढ़ाई","45"},{"अभ्यास प्रश्न","45"},{"रिवीज़न","45"},{"Mock Test","45"}};
    }

    /**
     * Every dynamic view of both screens is added here, and the box is cleared before each screen
     * is built.
     */
    private LinearLayout contentBox;
    private ScrollView scroll;
    // सेटअप स्टेट के दौरान चुनी तारीख (ms) — date-picker इसे बदलता है
    private long setupExamDate = 0;

    @Override protected void attachBaseContext(Context newBase) {
        // Hands super the context returned by LanguageManager.wrap instead of newBase, so later
        // lookups through this activity use the wrapped context.
        super.attachBaseContext(LanguageManager.wrap(newBase));
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_study_plan);

        findViewById(android.R.id.content).startAnimation(AnimationUtils.loadAnimation(this, R.anim.screen_in));
        EdgeToEdgeFix.apply(this);
        // Failures in the banner or tap effect are swallowed so they cannot stop the screen from
        // opening.
        try { AdManager.attachBanner(this); } catch (Exception ignored) {}
        try { TapSparkle.install(this); } catch (Exception ignored) {}

        ImageButton back = findViewById(R.id.btn_back);
        // The back button is optional; without it in the layout no listener is set.
        if (back != null) back.setOnClickListener(v -> finish());

        contentBox = findViewById(R.id.content_box);

        render();
    }

    // ─── helpers ─────────────────────────────────────────────────────────
    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    /**
     * Locale.US keeps ASCII digits, so the string compares equal to the stored plan_date whatever
     * the device language.
     */
    private String todayStr() {
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        } catch (Exception e) { return ""; }
    }

    // दिन की तारीख का मध्यरात्रि (00:00) — diff गणना के लिए
    private long midnight(long ms) {
        // Uses the device's default time zone; for example, 15:40 on a day becomes 00:00:00.000 of
        // that same day, and on failure the input is returned unchanged.
        try {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(ms);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            return c.getTimeInMillis();
        } catch (Exception e) { return ms; }
    }

    // ─── मुख्य router — स्टेट तय कर के रेंडर ───────────────────────────
    private void render() {
        try {
            // Clearing before either branch means switching between setup and checklist never
            // stacks old views under new ones.
            contentBox.removeAllViews();
            String exam = prefs().getString(K_EXAM, "");
            long examDate = prefs().getLong(K_EXAM_DATE, 0L);
            int hours = prefs().getInt(K_HOURS, 0);
            String planDate = prefs().getString(K_PLAN_DATE, "");

            boolean configured = !exam.isEmpty() && examDate > 0 && hours > 0;
            if (!configured) {
                buildSetup(exam, examDate, hours);
                return;
            }

            // आज का प्लान अभी बना नहीं → अपने-आप बनाएँ
            String today = todayStr();
            // generatePlan overwrites items_json and plan_date, so ticks from an earlier day are
            // discarded; it must run before buildToday, which reads the list back from prefs.
            if (!today.equals(planDate)) {
                generatePlan(exam, examDate, hours, today);
            }
            buildToday();
        } catch (Exception e) {
            // Any failure while building shows a short toast and closes the activity rather than
            // leaving a half-drawn screen.
            try { Toast.makeText(this, "स्क्रीन नहीं खुली 😕", Toast.LENGTH_SHORT).show(); finish(); } catch (Exception ex) {}
        }
    }

    // ─── सेटअप ────────────────────────────────────────────────────────
    private void buildSetup(String exam, long examDate, int hours) {
        // default तारीख = aaj + 60 दिन या CountdownHelper का exam date
        setupExamDate = (examDate > 0) ? examDate : defaultExamDate();

        // Views are appended, so callers must clear contentBox first; render and the edit button
        // both do.
        TextView head = new TextView(this);
        head.setText("⚙️ स्मार्ट प्लान सेटअप");
        head.setTextSize(20);
        head.setTypeface(null, Typeface.BOLD);
        head.setTextColor(Color.WHITE);
        contentBox.addView(head);

        TextView sub = new TextView(this);
        sub.setText("परीक्षा, तारीख और रोज़ के घंटे चुनो — बाकी time-split प्लान अपने आप बनेगा 📚");
        sub.setTextSize(14);
        sub.setTextColor(0xFFCCCCCC);
        LinearLayout.LayoutParams subLp = wrapLp();
        subLp.topMargin = dp(6);
        subLp.bottomMargin = dp(16);
        contentBox.addView(sub, subLp);

        // परीक्षा spinner
        contentBox.addView(sectionHead("🎯 परीक्षा"));
        final Spinner examSpin = new Spinner(this);
        ArrayAdapter<String> eAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, EXAMS);
        eAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        examSpin.setAdapter(eAdapter);
        // If the saved exam is empty or not in EXAMS, no selection is made and the spinner stays
        // on its first entry.
        for (int i = 0; i < EXAMS.length; i++) {
            if (EXAMS[i].equals(exam)) { examSpin.setSelection(i); break; }
        }
        LinearLayout.LayoutParams sLp = wrapLp();
        sLp.topMargin = dp(6);
        sLp.bottomMargin = dp(16);
        contentBox.addView(examSpin, sLp);

        // तारीख — android DatePickerDialog
        contentBox.addView(sectionHead("📅 परीक्षा की तारीख"));
        final TextView dateLabel = new TextView(this);
        dateLabel.setTextSize(16);
        dateLabel.setTypeface(null, Typeface.BOLD);
        dateLabel.setTextColor(0xFFD4AF37);
        LinearLayout.LayoutParams dLp = wrapLp();
        dLp.topMargin = dp(6);
        contentBox.addView(dateLabel, dLp);
        // The label shows setupExamDate as of this build; showDatePicker updates both the field
        // and this label.
        refreshDateLabel(dateLabel);

        Button pickBtn = new Button(this);
        pickBtn.setAllCaps(false);
        pickBtn.setText("📅 तारीख चुनें");
        pickBtn.setOnClickListener(v -> showDatePicker(dateLabel));
        LinearLayout.LayoutParams pbLp = wrapLp();
        pbLp.topMargin = dp(6);
        pbLp.bottomMargin = dp(16);
        contentBox.addView(pickBtn, pbLp);

        // रोज़ के घंटे spinner (1-8)
        contentBox.addView(sectionHead("⏰ रोज़ कितने घंटे पढ़ोगे?"));
        final Spinner hourSpin = new Spinner(this);
        String[] hourOpts = new String[8];
        // Labels run from 1 to 8 hours, so spinner position p means p+1 hours, which the generate
        // button relies on.
        for (int i = 0; i < 8; i++) hourOpts[i] = (i + 1) + " घंटे";
        ArrayAdapter<String> hAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, hourOpts);
        hAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        hourSpin.setAdapter(hAdapter);
        int defaultHours = (hours > 0) ? hours : 3;
        // Clamps the default into positions 0 to 7: a saved 0 becomes 3 hours at position 2, and a
        // saved value above 8 selects position 7.
        hourSpin.setSelection(Math.max(0, Math.min(7, defaultHours - 1)));
        LinearLayout.LayoutParams hLp = wrapLp();
        hLp.topMargin = dp(6);
        hLp.bottomMargin = dp(16);
        contentBox.addView(hourSpin, hLp);

        // Generate button — glow
        Button genBtn = new Button(this);
        genBtn.setAllCaps(false);
        genBtn.setText("✅ प्लान बनाओ");
        genBtn.setTextSize(16);
        genBtn.setTextColor(0xFFF5F7FF);
        genBtn.setBackgroundResource(R.drawable.glow_button_selector);
        LinearLayout.LayoutParams gLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gLp.topMargin = dp(12);
        genBtn.setLayoutParams(gLp);
        genBtn.setOnClickListener(v -> {
            try {
                String chosenExam = (String) examSpin.getSelectedItem();
                int chosenHours = hourSpin.getSelectedItemPosition() + 1;
                // Normalising to midnight makes a default taken from CountdownHelper, which may
                // carry a time of day, compare like a picked date.
                long chosenDate = midnight(setupExamDate);
                // परीक्षा आज/आगे होनी चाहिए
                if (chosenDate < midnight(System.currentTimeMillis())) {
                    Toast.makeText(this, "तारीख आज या आगे की चुनें ⏳", Toast.LENGTH_LONG).show();
                    return;
                }
                // A null selection is stored as "Other" while generatePlan receives null;
                // baseWeights maps both to the same generic split.
                prefs().edit()
                        .putString(K_EXAM, chosenExam == null ? "Other" : chosenExam)
                        .putLong(K_EXAM_DATE, chosenDate)
                        .putInt(K_HOURS, chosenHours)
                        .apply();
                // Generating before render stamps plan_date with today, so render finds it current
                // and goes straight to the checklist.
                generatePlan(chosenExam, chosenDate, chosenHours, todayStr());
                Toast.makeText(this, "स्मार्ट प्लान तैयार! 🎉", Toast.LENGTH_LONG).show();
                render();
            } catch (Exception e) {}
        });
        GlassAnim.pressScale(genBtn);
        contentBox.addView(genBtn);
        // Called only after every setup view is in the box, so the entrance covers all of them.
        GlassAnim.staggerEntrance(contentBox);
    }

    private long defaultExamDate() {
        try {
            // CountdownHelper से पहले से सेट exam date हो तो वही
            if (CountdownHelper.isSet(this)) return CountdownHelper.getExamDate(this);
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_YEAR, 60);
            // Example: opened at 21:00 on some day, this returns local midnight sixty calendar
            // days later.
            return midnight(c.getTimeInMillis());
        } catch (Exception e) { return midnight(System.currentTimeMillis()); }
    }

    private void refreshDateLabel(TextView label) {
        try {
            // Hindi-India month names in dd MMM yyyy form; if formatting fails, the raw
            // millisecond value is shown.
            SimpleDateFormat fmt = new SimpleDateFormat("dd MMM yyyy", new Locale("hi", "IN"));
            label.setText(fmt.format(new Date(setupExamDate)));
        } catch (Exception e) { label.setText(String.valueOf(setupExamDate)); }
    }

    // android.app.DatePickerDialog — चुनी तारीख setupExamDate में
    private void showDatePicker(final TextView label) {
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(setupExamDate);
            // The dialog opens on setupExamDate's day; month is 0-based in both Calendar and the
            // listener, so it passes through unchanged.
            DatePickerDialog dlg = new DatePickerDialog(this,
                    new DatePickerDialog.OnDateSetListener() {
                        @Override public void onDateSet(DatePicker view, int y, int m, int d) {
                            try {
                                Calendar chosen = Calendar.getInstance();
                                // Sets local midnight, matching what midnight() returns, so the
                                // date check and the stored exam_date compare whole days.
                                chosen.set(y, m, d, 0, 0, 0);
                                chosen.set(Calendar.MILLISECOND, 0);
                                setupExamDate = chosen.getTimeInMillis();
                                refreshDateLabel(label);
                            } catch (Exception e) {}
                        }
                    },
                    cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            dlg.show();
        } catch (Exception e) {}
    }

    // ─── प्लान जेनेरेट (time-split): हर कार्य = hours×60 × (वज़न/कुल वज़न) ───
    private void generatePlan(String exam, long examDate, int hours, String today) {
        try {
            // Each item gets hours×60 scaled by its weight over the sum of all weights in the
            // list.
            String[][] weights = baseWeights(exam);
            int totalWeight = 0;
            for (String[] w : weights) {
                try { totalWeight += Integer.parseInt(w[1]); } catch (Exception e) {}
            }
            // Guards the division below; a list whose weights all fail to parse gets a total of
            // 180 instead of zero.
            if (totalWeight <= 0) totalWeight = 180;

            int totalMins = hours * 60;
            List<Item> items = new ArrayList<Item>();
            int assigned = 0;
            for (int i = 0; i < weights.length; i++) {
                Item it = new Item();
                it.name = weights[i][0];
                int w = 0;
                try { w = Integer.parseInt(weights[i][1]); } catch (Exception e) {}
                if (i < weights.length - 1) {
                    // Example: SSC CGL at 1 hour gives 60×45/180=15 for Maths, then 10, 10, 10 and
                    // 5, so 50 minutes are assigned before the last item.
                    it.mins = Math.round((float) totalMins * ((float) w / (float) totalWeight));
                    assigned += it.mins;
                } else {
                    // आखिरी आइटम को बचा हुआ बकाया (rounding drift मिटे)
                    it.mins = Math.max(5, totalMins - assigned);
                }
                it.done = false;
                items.add(it);
            }
            // saveItems also stamps plan_date, which is what stops render from regenerating the
            // list on the same day.
            saveItems(items, today);
        } catch (Exception e) {}
    }

    // ─── items list पढ़ो/लिखो (JSON) ───
    private List<Item> loadItems() {
        List<Item> out = new ArrayList<Item>();
        try {
            String json = prefs().getString(K_ITEMS, "");
            // A missing or empty list yields no items, and buildToday then shows the empty-plan
            // message.
            if (json == null || json.isEmpty()) return out;
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                // Entries that are not objects, or that have an empty name, are skipped rather
                // than shown as blank rows.
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                Item it = new Item();
                it.name = o.optString("n", "");
                it.mins = o.optInt("m", 0);
                it.done = o.optBoolean("d", false);
                if (!it.name.isEmpty()) out.add(it);
            }
        } catch (Exception e) {}
        return out;
    }

    /**
     * Rewrites the whole list and the plan date together in one edit; apply commits without
     * blocking the UI thread.
     */
    private void saveItems(List<Item> items, String planDate) {
        try {
            JSONArray arr = new JSONArray();
            for (Item it : items) {
                JSONObject o = new JSONObject();
                o.put("n", it.name);
                o.put("m", it.mins);
                o.put("d", it.done);
                arr.put(o);
            }
            prefs().edit()
                    .putString(K_ITEMS, arr.toString())
                    .putString(K_PLAN_DATE, planDate == null ? todayStr() : planDate)
                    .apply();
        } catch (Exception e) {}
    }

    // ─── आज का प्लान ─────────────────────────────────────────────────
    private void buildToday() {
        String exam = prefs().getString(K_EXAM, "");
        long examDate = prefs().getLong(K_EXAM_DATE, 0L);
        int hours = prefs().getInt(K_HOURS, 0);
        // This single list is shared by every checkbox listener; each tick mutates one item in it,
        // and saveItems then writes the full list.
        final List<Item> items = loadItems();

        TextView head = new TextView(this);
        head.setText("📅 आज का स्मार्ट प्लान");
        head.setTextSize(20);
        head.setTypeface(null, Typeface.BOLD);
        head.setTextColor(Color.WHITE);
        contentBox.addView(head);

        // exam summary line
        TextView summary = new TextView(this);
        // examDate is stored as a local midnight, so rounding gives a whole number of days even
        // when a daylight-saving change makes the gap an hour short or long. Example: an
        // exam three days ahead gives 3, today gives 0, and a past exam gives a negative number.
        long daysLeft = Math.round((double) (examDate - midnight(System.currentTimeMillis())) / (1000L * 60 * 60 * 24));
        StringBuilder sb = new StringBuilder();
        sb.append("🎯 ").append(exam).append("  •  ⏰ ").append(hours).append(" घंटे/दिन");
        if (daysLeft > 0) sb.append("  •  🗓️ ").append(daysLeft).append(" दिन बचे");
        else if (daysLeft == 0) sb.append("  •  🔥 परीक्षा आज है!");
        else sb.append("  •  परीक्षा हो चुकी");
        summary.setText(sb.toString());
        summary.setTextSize(13);
        summary.setTextColor(0xFFCCCCCC);
        LinearLayout.LayoutParams sumLp = wrapLp();
        sumLp.topMargin = dp(6);
        sumLp.bottomMargin = dp(12);
        contentBox.addView(summary, sumLp);

        // The progress bar and edit button are still added below, so an empty plan can be rebuilt
        // through setup.
        if (items.isEmpty()) {
            // खाली प्लान का संदेश
            TextView emptyMsg = new TextView(this);
            emptyMsg.setText("प्लान खाली है — दोबारा बनाओ 📝");
            emptyMsg.setTextSize(14);
            emptyMsg.setTextColor(0xFFCCCCCC);
            contentBox.addView(emptyMsg);
        }

        // Progress
        final ProgressBar prog = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        prog.setMax(100);
        LinearLayout.LayoutParams pLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(10));
        pLp.bottomMargin = dp(4);
        prog.setLayoutParams(pLp);
        contentBox.addView(prog);
        final TextView progLabel = new TextView(this);
        progLabel.setTextSize(13);
        progLabel.setTextColor(0xFFD4AF37);
        LinearLayout.LayoutParams plLp = wrapLp();
        plLp.bottomMargin = dp(12);
        contentBox.addView(progLabel, plLp);

        // Checkbox लिस्ट — tick/untick → SharedPreferences
        LinearLayout itemsBox = new LinearLayout(this);
        itemsBox.setOrientation(LinearLayout.VERTICAL);
        contentBox.addView(itemsBox);
        for (final Item it : items) {
            CheckBox cb = new CheckBox(this);
            cb.setText("📘 " + it.name + " — " + it.mins + " मिनट");
            // Restoring the saved state before attaching the listener keeps a redraw from
            // triggering a save or the completion toast.
            cb.setChecked(it.done);
            cb.setTextSize(16);
            cb.setTextColor(Color.WHITE);
            cb.setPadding(0, dp(4), 0, dp(4));
            cb.setOnCheckedChangeListener((b, checked) -> {
                it.done = checked;
                // Reuses the stored plan_date so that ticking never changes which day the list
                // belongs to.
                saveItems(items, prefs().getString(K_PLAN_DATE, ""));
                updateProgress(prog, progLabel, items);
                // Runs on every change that leaves all items done, including re-ticking an item
                // after unticking it.
                if (allDone(items)) onAllComplete();
            });
            itemsBox.addView(cb);
        }
        // Sets the initial bar and label from the restored ticks before any user change.
        updateProgress(prog, progLabel, items);

        // "प्लान बदलें" — सेटअप पर लौटाओ
        Button editBtn = new Button(this);
        editBtn.setAllCaps(false);
        editBtn.setText("✏️ प्लान बदलें");
        LinearLayout.LayoutParams eLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        eLp.topMargin = dp(16);
        editBtn.setLayoutParams(eLp);
        editBtn.setOnClickListener(v -> {
            try {
                // exam मिटाओ नहीं — सिर्फ सेटअप स्क्रीन पर लौटो
                contentBox.removeAllViews();
                buildSetup(prefs().getString(K_EXAM, ""), prefs().getLong(K_EXAM_DATE, 0L),
                        prefs().getInt(K_HOURS, 0));
            } catch (Exception e) {}
        });
        contentBox.addView(editBtn);

        GlassAnim.staggerEntrance(contentBox);
    }

    private void updateProgress(ProgressBar prog, TextView progLabel, List<Item> items) {
        try {
            int done = 0;
            for (Item it : items) if (it.done) done++;
            int total = items.size();
            // Integer division floors the result: 1 of 3 gives 33, 2 of 3 gives 66, and an empty
            // list gives 0 instead of dividing by zero.
            int pct = (total > 0) ? (done * 100 / total) : 0;
            prog.setProgress(pct);
            progLabel.setText("✅ " + done + " / " + total + " पूरे  •  " + pct + "%");
        } catch (Exception e) {}
    }

    private boolean allDone(List<Item> items) {
        // An empty or null list never counts as complete, so an empty plan cannot trigger the
        // completion step.
        if (items == null || items.isEmpty()) return false;
        for (Item it : items) if (!it.done) return false;
        return true;
    }

    private void onAllComplete() {
        // Each call has its own guard, so a failure in StreakManager still lets the toast show.
        try { StreakManager.recordOpen(this); } catch (Exception e) {}
        try {
            Toast.makeText(this, "🎉 आज का पूरा प्लान complete! Streak जारी 🔥", Toast.LENGTH_LONG).show();
        } catch (Exception e) {}
    }

    // ─── छोटे builder helpers ───────────────────────────────────────────
    private TextView sectionHead(String t) {
        // Used for the bold white section titles above each setup control.
        TextView tv = new TextView(this);
        tv.setText(t);
        tv.setTextSize(16);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setTextColor(Color.WHITE);
        return tv;
    }

    /**
     * Each call returns a new params object, so callers can set margins without affecting other
     * views.
     */
    private LinearLayout.LayoutParams wrapLp() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private int dp(int v) {
        // Converts dp to pixels using the display density; for example, 6 dp at density 2.75 is
        // 16.5, which rounds to 17 px.
        float d = getResources().getDisplayMetrics().density;
        return Math.round(v * d);
    }
}
