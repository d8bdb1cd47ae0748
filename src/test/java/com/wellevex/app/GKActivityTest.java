/*
 * GKActivity lays its question bank out as cards in detail_container, each showing the question,
 * the answer and an explanation line. The test reads the cards through GuidesViews and bookmarks a
 * card through its label, which BookmarkManager then holds. It then switches BilingualQ to English
 * and builds a new instance to check the answer language and that the bookmark carries over.
 */
package com.wellevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GKActivityTest {

    @Test
    public void showsBankQuestionsWithAnswersAndTogglesBookmarks() {
        Context app = RuntimeEnvironment.getApplication();
        GKActivity a = Robolectric.buildActivity(GKActivity.class).setup().get();
        LinearLayout list = a.findViewById(R.id.detail_container);
        // Ten cards, one per question.
        assertEquals(10, list.getChildCount());
        String first = GuidesViews.all(list.getChildAt(0));
        assertTrue(first.contains("1. भारत की राजधानी क्या है?"));
        assertTrue(first.contains("✅ नई दिल्ली"));
        assertTrue(first.contains("💡 नई दिल्ली 1931 से"));

        // Bookmarks the second card; its question text is what BookmarkManager keeps as detail.
        GuidesViews.find(list.getChildAt(1), "🔖 बुकमार्क").performClick();
        assertEquals(1, BookmarkManager.getGkBookmarks(app).size());
        assertEquals("राजस्थान का राज्य पक्षी कौन सा है?", BookmarkManager.getGkBookmarks(app).get(0).detail);

        // The language choice is read when an activity is built, so a new GKActivity is needed to
        // see it.
        BilingualQ.setEnglish(app, true);
        GKActivity again = Robolectric.buildActivity(GKActivity.class).setup().get();
        LinearLayout card = (LinearLayout) ((LinearLayout) again.findViewById(R.id.detail_container)).getChildAt(1);
        assertTrue(GuidesViews.all(card).contains("✅ Great Indian Bustard"));
        // The card bookmarked on the first instance shows the saved label here. Clicking removes
        // the bookmark, and the same card switches back to the bookmark label in place.
        GuidesViews.find(card, "📌 सेव है").performClick();
        assertEquals(0, BookmarkManager.getGkBookmarks(app).size());
        assertTrue(GuidesViews.all(card).contains("🔖 बुकमार्क"));
    }
}
