/*
 * Tests the PIN gate of ParentDashboardActivity and the seven-day report it shows. The first
 * launch asks for a new PIN twice: a mismatch is refused with a toast, and a match saves the PIN
 * and shows the report. Later launches ask for that PIN once: a wrong one finishes the activity
 * and the right one keeps it open. enter fills the latest dialog's EditTexts in order, presses its
 * positive button and drains the looper.
 */
package com.wellevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Parent dashboard: PIN set, wrong PIN refused, the 7-day report. */
@RunWith(RobolectricTestRunner.class)
public class ParentDashboardTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Types the PINs into the shown dialog's fields and presses its positive button. */
    private static void enter(String... pins) {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ViewGroup box = (ViewGroup) shadowOf(d).getView();
        int k = 0;
        for (int i = 0; i < box.getChildCount(); i++)
            if (box.getChildAt(i) instanceof EditText) ((EditText) box.getChildAt(i)).setText(pins[k++]);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String daysAgo(int n) {
        // Subtracts whole 24-hour periods from now and formats the result as a yyyy-MM-dd date.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() - n * 86400000L));
    }

    @Test public void pinSetWrongPinRefusedAndSevenDayReport() throws Exception {
        JSONArray h = new JSONArray();
        // Eight days ago is outside the seven-day window, so this 10 / 10 must not count.
        h.put(new JSONObject().put("date", daysAgo(8)).put("score", 10).put("total", 10));
        h.put(new JSONObject().put("date", daysAgo(1)).put("score", 1).put("total", 2));
        ctx.getSharedPreferences("psc_quiz", Context.MODE_PRIVATE).edit().putString("quiz_history", h.toString()).apply();
        // Adds a 9 / 10 quiz through the app's own recorder, beside yesterday's raw 1 / 2 entry.
        QuizHistory.record(ctx, "gk", "GK", "", 9, 10);

        Activity a = Robolectric.buildActivity(ParentDashboardActivity.class).setup().get();
        enter("1234", "4321");
        assertEquals("दोनों PIN एक जैसे नहीं — फिर से डालें", ShadowToast.getTextOfLatestToast());
        assertFalse(ParentPinManager.isPinSet(ctx));
        enter("1234", "1234");
        assertTrue(ParentPinManager.isPinSet(ctx));
        String shown = Eng.text(a.findViewById(android.R.id.content));
        // Two days studied and two quizzes. Accuracy is total correct over total asked, (1 + 9) /
        // (2 + 10) = 10 / 12, about 83%, not the mean of 50% and 90%.
        assertTrue(shown, shown.contains("📅 पढ़े हुए दिन : 2 / 7") && shown.contains("📝 कुल क्विज़ : 2"));
        assertTrue(shown, shown.contains("🎯 औसत सटीकता : 83%") && shown.contains("░░░░░░░░  — आराम"));
        // Bars have eight cells: 50% fills 4, and 90% fills 7, since 7.2 is cut down. A day with
        // no quiz shows an empty bar.
        assertTrue(shown, shown.contains("████░░░░ 50% (1 क्विज़)") && shown.contains("███████░ 90% (1 क्विज़)"));

        Activity wrong = Robolectric.buildActivity(ParentDashboardActivity.class).setup().get();
        enter("9999");
        assertEquals("❌ गलत PIN", ShadowToast.getTextOfLatestToast());
        assertTrue(wrong.isFinishing());

        Activity right = Robolectric.buildActivity(ParentDashboardActivity.class).setup().get();
        enter("1234");
        assertFalse(right.isFinishing());
        assertTrue(Eng.text(right.findViewById(android.R.id.content)).contains("पिछले 7 दिन की रिपोर्ट"));
    }
}
