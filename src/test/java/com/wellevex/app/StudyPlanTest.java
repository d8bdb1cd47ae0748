/*
 * Tests the study plan flows under Robolectric. The home card, built in a plain activity, has no
 * plan at first, and its button opens the setup screen. The setup refuses an empty subject set and
 * a date in the past, then accepts a custom subject and a date three days ahead. The plan it saves
 * shows up on a rebuilt card. The smart plan splits the chosen daily time across the subjects of
 * an exam, ticks its items, records the streak, and keeps the ticks when reopened.
 */
package com.wellevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Study plan setup with the home plan card, and the smart study plan. */
@RunWith(RobolectricTestRunner.class)
public class StudyPlanTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Picks the date n days ahead in the date picker the tapped button opened. */
    private static void pickDaysAhead(int n) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, n);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog takes the month zero-based, as Calendar gives it, so the value is
        // passed unchanged.
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling delivers the date-set callback that the positive button posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void planSetUpFromTheHomeCardShowsTodaysTasks() {
        // A bare Activity serves only as the context and start point for the card's intent.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        View card = StudyPlanCard.build(home);
        assertTrue(Eng.text(card).contains("अभी कोई स्टडी प्लान नहीं बना है"));
        Eng.tap(card, TextView.class, "📋 प्लान बनाओ");
        Intent i = shadowOf(home).getNextStartedActivity();

        Activity setup = Robolectric.buildActivity(StudyPlanSetupActivity.class, i).setup().get();
        View root = setup.findViewById(android.R.id.content);
        for (String s : new String[]{"इतिहास", "राजनीति विज्ञान", "समाजशास्त्र", "हिंदी", "English"})
            Eng.tap(root, CheckBox.class, s);
        Eng.tap(root, Button.class, "प्लान बनाओ");
        assertEquals("कम से कम एक विषय चुनें 📚", ShadowToast.getTextOfLatestToast());

        Eng.tap(root, Button.class, "तारीख चुनें");
        // A date two days back is refused at submit, even after हिंदी is selected again.
        pickDaysAhead(-2);
        Eng.tap(root, CheckBox.class, "हिंदी");
        Eng.tap(root, Button.class, "प्लान बनाओ");
        assertEquals("तारीख आज से आगे की चुनें ⏳", ShadowToast.getTextOfLatestToast());

        ((EditText) Eng.find(root, EditText.class, "").get(0)).setText("भूगोल");
        Eng.tap(root, Button.class, "जोड़ें");
        Eng.tap(root, Button.class, "तारीख चुनें");
        pickDaysAhead(3);
        Eng.tap(root, Button.class, "प्लान बनाओ");
        assertEquals("स्टडी प्लान तैयार! 🎉", ShadowToast.getTextOfLatestToast());
        assertTrue(setup.isFinishing());

        String shown = Eng.text(StudyPlanCard.build(home));
        assertTrue(shown, shown.contains("📌 हिंदी") && shown.contains("☐  ✍️ 20 quiz questions (हिंदी)"));
        // A date three days ahead gives a plan of 3 days, and today is day 1.
        assertTrue(shown, shown.contains("🗓️ दिन 1 / 3"));
        // Day 2 gets the custom subject, after हिंदी on day 1.
        assertEquals("भूगोल", StudyPlanManager.loadPlan(ctx).days.get(1).subject);
    }

    @Test public void smartPlanItemsTickedAndStreakRecorded() {
        Activity a = Robolectric.buildActivity(SmartStudyPlanActivity.class).setup().get();
        View root = a.findViewById(android.R.id.content);
        ViewGroup box = a.findViewById(R.id.content_box);
        // The two spinners are collected in layout order, so index 0 is the exam and index 1 is
        // the daily time.
        List<Spinner> spinners = new ArrayList<>();
        for (int i = 0; i < box.getChildCount(); i++)
            if (box.getChildAt(i) instanceof Spinner) spinners.add((Spinner) box.getChildAt(i));
        spinners.get(0).setSelection(5);   // NEET
        spinners.get(1).setSelection(1);   // 2 hours
        Eng.tap(root, Button.class, "प्लान बनाओ");
        String shown = Eng.text(root);
        assertTrue(shown, shown.contains("🎯 NEET  •  ⏰ 2 घंटे/दिन") && shown.contains("✅ 0 / 3 पूरे  •  0%"));
        // The three durations, 40 + 37 + 43, add up to the 120 minutes of 2 hours.
        assertTrue(shown, shown.contains("Physics — 40 मिनट") && shown.contains("Chemistry — 37 मिनट")
                && shown.contains("Biology — 43 मिनट"));

        Eng.tap(root, CheckBox.class, "Physics");
        // One of three done shows as 33%, so the percentage is rounded down.
        assertTrue(Eng.text(root).contains("✅ 1 / 3 पूरे  •  33%"));
        Eng.tap(root, CheckBox.class, "Chemistry");
        Eng.tap(root, CheckBox.class, "Biology");
        assertTrue(Eng.text(root).contains("✅ 3 / 3 पूरे  •  100%"));
        // Ticking the last item records the day in the streak, which becomes 1, and shows the
        // toast.
        assertEquals(1, StreakManager.getStreak(ctx));
        assertEquals("🎉 आज का पूरा प्लान complete! Streak जारी 🔥", ShadowToast.getTextOfLatestToast());

        // A new instance shows the same ticks, so they are stored, not kept in the activity.
        View again = Robolectric.buildActivity(SmartStudyPlanActivity.class).setup().get().findViewById(android.R.id.content);
        assertTrue(Eng.text(again).contains("✅ 3 / 3 पूरे  •  100%"));
    }
}
