/*
 * Robolectric tests that the exam picker lists three exams, stores the tapped one and names it in
 * the hint, and that a screen built after ThemeHelper and LanguageManager settings change uses the
 * chosen language and a light or dark theme. Theme colors are read from the activity's attributes
 * and compared by luminance.
 */
package com.wellevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExamSelectActivityTest {

    /**
     * Each grid child is a row of cards; the first row's third child is the UPSC card, whose
     * second child is its label.
     */
    @Test
    public void listsExamsAndStoresTappedChoice() {
        ExamSelectActivity a = Robolectric.buildActivity(ExamSelectActivity.class).setup().get();
        LinearLayout grid = a.findViewById(R.id.exam_grid);
        assertEquals(3, grid.getChildCount());
        LinearLayout upsc = (LinearLayout) ((LinearLayout) grid.getChildAt(0)).getChildAt(2);
        assertEquals("यूपीएससी", ((TextView) upsc.getChildAt(1)).getText().toString());

        upsc.performClick();
        // The click's work is posted, so the looper runs before the stored choice and hint are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("upsc", ExamSelectActivity.getSelectedExam(a));
        TextView hint = a.findViewById(R.id.exam_hint);
        assertTrue(hint.getText().toString().contains("यूपीएससी"));
    }

    @Test
    public void followsChosenThemeAndLanguage() {
        Context app = RuntimeEnvironment.getApplication();
        ThemeHelper.setDarkMode(app, false);
        LanguageManager.setLang(app, "en");
        ExamSelectActivity light = Robolectric.buildActivity(ExamSelectActivity.class).setup().get();
        assertEquals("en", light.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("WelleVex", light.getString(R.string.app_name));
        // A light background reads above 0.8 and its primary text below 0.3; the dark theme
        // reverses this.
        assertTrue(luminance(themeColor(light, android.R.attr.windowBackground)) > 0.8);
        assertTrue(luminance(themeColor(light, R.attr.primaryText)) < 0.3);

        ThemeHelper.setDarkMode(app, true);
        ExamSelectActivity dark = Robolectric.buildActivity(ExamSelectActivity.class).setup().get();
        assertTrue(luminance(themeColor(dark, android.R.attr.windowBackground)) < 0.2);
        assertTrue(luminance(themeColor(dark, R.attr.primaryText)) > 0.8);
    }

    /**
     * Reads a color attribute from the activity's theme, 0 if it does not resolve, and recycles
     * the TypedArray.
     */
    private static int themeColor(Context c, int attr) {
        TypedArray ta = c.obtainStyledAttributes(new int[]{attr});
        try { return ta.getColor(0, 0); } finally { ta.recycle(); }
    }

    /**
     * Weights red, green and blue by 0.299, 0.587 and 0.114 and divides by 255, giving 0 to 1 with
     * alpha ignored; white gives 1.0 and black 0.
     */
    private static double luminance(int c) {
        return (0.299 * ((c >> 16) & 255) + 0.587 * ((c >> 8) & 255) + 0.114 * (c & 255)) / 255;
    }
}
