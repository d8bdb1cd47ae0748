/*
 * Shows a scrolling form where the user picks an exam date and ticks or adds subjects, then hands
 * both to StudyPlanManager.setPlan. onCreate builds the whole screen in buildUi. The chosen date
 * lives in chosenDate, is updated by the date picker and is shown through refreshDateLabel. The
 * subjects live only as CheckBox children of subjectsBox, which savePlan reads back in order. On
 * success the activity finishes; on failure it stays open and shows a toast.
 */
package com.wellevex.app;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Wizard to pick an exam date and a subject list, then build a day-wise
 * study plan via StudyPlanManager.
 */
public class StudyPlanSetupActivity extends Activity {

    private TextView dateLabel;
    private LinearLayout subjectsBox;
    private EditText customInput;
    /**
     * Exam date in milliseconds; buildUi sets it before the label is first drawn, and the picker
     * replaces it with a local midnight.
     */
    private long chosenDate = 0L;

    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped by LanguageManager before the activity uses it, so resources
        // load through the wrapped context.
        super.attachBaseContext(LanguageManager.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If building the screen throws, a toast is shown and the activity closes instead of
            // staying open half-built.
            buildUi();
        } catch (Exception e) {
            Toast.makeText(this, "स्क्रीन नहीं खुली 😕", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void buildUi() {
        // Default exam date: existing countdown date, else +30 days
        try {
            // The default date is the countdown exam date as returned, or else local midnight 30
            // days ahead; if either step throws, today's midnight is used, which setPlan then
            // rejects because no day is left.
            if (CountdownHelper.isSet(this)) {
                chosenDate = CountdownHelper.getExamDate(this);
            } else {
                Calendar c = Calendar.getInstance();
                c.add(Calendar.DAY_OF_YEAR, 30);
                chosenDate = StudyPlanManager.midnight(c.getTimeInMillis());
            }
        } catch (Exception e) {
            chosenDate = StudyPlanManager.midnight(System.currentTimeMillis());
        }

        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(20);
        root.setPadding(pad, pad, pad, pad);
        scroll.addView(root);
        // The content view must be set before android.R.id.content is looked up for the entry
        // animation.
        setContentView(scroll);
        findViewById(android.R.id.content).startAnimation(AnimationUtils.loadAnimation(this, R.anim.screen_in));
        EdgeToEdgeFix.apply(this);

        // Header
        TextView heading = new TextView(this);
        heading.setText("📅 स्टडी प्लान बनाओ");
        heading.setTextSize(22); heading.setTypeface(null, Typeface.BOLD);
        heading.setTextColor(Color.WHITE);
        root.addView(heading);

        TextView sub = new TextView(this);
        sub.setText("परीक्षा की तारीख और विषय चुनो — बाकी दिन-वार प्लान अपने आप बनेगा 📚");
        sub.setTextSize(14); sub.setTextColor(0xFFCCCCCC);
        LinearLayout.LayoutParams slp = vwrap();
        slp.topMargin = dp(6); slp.bottomMargin = dp(16);
        root.addView(sub, slp);

        // Exam date row
        root.addView(sectionHead("🎯 परीक्षा की तारीख"));
        dateLabel = new TextView(this);
        dateLabel.setTextSize(16); dateLabel.setTypeface(null, Typeface.BOLD);
        dateLabel.setTextColor(0xFFD4AF37);
        // dateLabel exists and chosenDate was set above, so the first label already shows the
        // default date.
        refreshDateLabel();
        LinearLayout.LayoutParams dlp = vwrap();
        dlp.topMargin = dp(6);
        root.addView(dateLabel, dlp);

        Button pickDate = new Button(this);
        GlassAnim.pressScale(pickDate);
        pickDate.setText("📅 तारीख चुनें");
        pickDate.setBackgroundResource(R.drawable.glass_card_3d);
        pickDate.setTextColor(0xFFF5F7FF);
        pickDate.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try { showDatePicker(); } catch (Exception ignored) {}
            }
        });
        LinearLayout.LayoutParams plp = vwrap();
        plp.topMargin = dp(6); plp.bottomMargin = dp(16);
        root.addView(pickDate, plp);

        // Subjects
        root.addView(sectionHead("📚 विषय चुनें"));
        subjectsBox = new LinearLayout(this);
        subjectsBox.setOrientation(LinearLayout.VERTICAL);
        // Every default subject starts ticked, so a plan created without changes rotates through
        // all of them.
        for (String s : StudyPlanManager.DEFAULT_SUBJECTS) {
            subjectsBox.addView(makeCheck(s, true));
        }
        root.addView(subjectsBox);

        // Custom subject row
        LinearLayout customRow = new LinearLayout(this);
        customRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams crlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        crlp.topMargin = dp(10);
        customRow.setLayoutParams(crlp);

        customInput = new EditText(this);
        customInput.setHint("अपना विषय लिखें…");
        customInput.setTextSize(15);
        customInput.setTextColor(Color.WHITE);
        customInput.setHintTextColor(0xFF888888);
        LinearLayout.LayoutParams cilp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        customRow.addView(customInput, cilp);

        Button addBtn = new Button(this);
        GlassAnim.pressScale(addBtn);
        addBtn.setText("＋ जोड़ें");
        addBtn.setBackgroundResource(R.drawable.glass_card_3d);
        addBtn.setTextColor(0xFFF5F7FF);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        alp.leftMargin = dp(8);
        customRow.addView(addBtn, alp);
        root.addView(customRow);

        // Added subjects are appended as ticked boxes after the defaults, so they come later in
        // the rotation; the same name can be added more than once.
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    String text = customInput.getText().toString().trim();
                    if (text.isEmpty()) {
                        Toast.makeText(StudyPlanSetupActivity.this,
                                "पहले विषय का नाम लिखें ✍️", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    subjectsBox.addView(makeCheck(text, true));
                    customInput.setText("");
                    Toast.makeText(StudyPlanSetupActivity.this, "जुड़ गया ✅", Toast.LENGTH_SHORT).show();
                } catch (Exception ignored) {}
            }
        });

        // Create button
        Button create = new Button(this);
        GlassAnim.pressScale(create);
        create.setText("✅ प्लान बनाओ");
        create.setTextSize(16);
        create.setBackgroundResource(R.drawable.glow_button_selector);
        create.setTextColor(0xFFF5F7FF);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.topMargin = dp(24);
        create.setLayoutParams(clp);
        create.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    savePlan();
                } catch (Exception e) {
                    Toast.makeText(StudyPlanSetupActivity.this, "प्लान नहीं बन पाया 😕", Toast.LENGTH_SHORT).show();
                }
            }
        });
        root.addView(create);
        // This is called last so that every child of root, including the create button, is already
        // present.
        GlassAnim.staggerEntrance(root);
    }

    private LinearLayout.LayoutParams vwrap() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private TextView sectionHead(String txt) {
        TextView t = new TextView(this);
        t.setText(txt);
        t.setTextSize(16); t.setTypeface(null, Typeface.BOLD);
        t.setTextColor(Color.WHITE);
        return t;
    }

    private CheckBox makeCheck(String label, boolean checked) {
        CheckBox cb = new CheckBox(this);
        cb.setText(label);
        cb.setChecked(checked);
        cb.setTextSize(16);
        cb.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams lp = vwrap();
        lp.topMargin = dp(4);
        cb.setLayoutParams(lp);
        return cb;
    }

    private void refreshDateLabel() {
        try {
            // Formats with a Hindi-India locale as day, abbreviated month name and year; if
            // formatting fails, the raw milliseconds are shown instead.
            SimpleDateFormat f = new SimpleDateFormat("dd MMM yyyy", new Locale("hi", "IN"));
            dateLabel.setText(f.format(new Date(chosenDate)));
        } catch (Exception e) {
            dateLabel.setText(String.valueOf(chosenDate));
        }
    }

    private void showDatePicker() {
        Calendar base = Calendar.getInstance();
        // The picker opens on the current choice; its month is zero-based like Calendar's, so the
        // values pass through unchanged.
        base.setTimeInMillis(chosenDate);
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override public void onDateSet(DatePicker view, int year, int month, int day) {
                try {
                    Calendar c = Calendar.getInstance();
                    // The time fields are set to zero so the stored value is local midnight of the
                    // picked day.
                    c.set(year, month, day, 0, 0, 0);
                    c.set(Calendar.MILLISECOND, 0);
                    chosenDate = c.getTimeInMillis();
                    refreshDateLabel();
                } catch (Exception ignored) {}
            }
        }, base.get(Calendar.YEAR), base.get(Calendar.MONTH), base.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void savePlan() {
        List<String> picked = new ArrayList<>();
        // Only CheckBox children are read, in display order, and only ticked ones become subjects;
        // their order sets the day rotation.
        for (int i = 0; i < subjectsBox.getChildCount(); i++) {
            View v = subjectsBox.getChildAt(i);
            if (v instanceof CheckBox) {
                CheckBox cb = (CheckBox) v;
                if (cb.isChecked()) picked.add(cb.getText().toString());
            }
        }
        if (picked.isEmpty()) {
            Toast.makeText(this, "कम से कम एक विषय चुनें 📚", Toast.LENGTH_SHORT).show();
            return;
        }
        // setPlan returns false when no day is left before the exam, for example for a date of
        // today or earlier, or when saving fails; both cases show the same toast asking for a
        // later date.
        if (StudyPlanManager.setPlan(this, chosenDate, picked)) {
            Toast.makeText(this, "स्टडी प्लान तैयार! 🎉", Toast.LENGTH_LONG).show();
            finish();
        } else {
            Toast.makeText(this, "तारीख आज से आगे की चुनें ⏳", Toast.LENGTH_LONG).show();
        }
    }
}
