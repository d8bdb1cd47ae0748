/*
 * Follows one path through the college screens: the list with its district chips and search box,
 * then CollegeDetailActivity for the tapped college, with its degree link, admission-alerts link
 * and subscribe toggle, then DegreeDetailActivity with its semesters, subjects, topics and a PDF
 * link. Each screen is built from the Intent the previous one started, read back from
 * Robolectric's record of started activities. This also checks the ids passed along the way.
 */
package com.wellevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CollegeListActivityTest {

    @Test
    public void districtChipsSearchDetailDegreeAlertsAndSubscribe() {
        CollegeListActivity a = Robolectric.buildActivity(CollegeListActivity.class).setup().get();
        LinearLayout list = a.findViewById(R.id.list_container);
        TextView count = a.findViewById(R.id.count_view);
        LinearLayout chips = a.findViewById(R.id.chip_row);
        // The list starts unfiltered, so all five colleges are counted; there are four chips, one
        // more than the three districts.
        assertEquals("5 कॉलेज", count.getText().toString());
        assertEquals(4, chips.getChildCount());
        // Each chip's label carries its district's college count, and tapping it narrows the list
        // to that district.
        GuidesViews.find(chips, "जयपुर (3)").performClick();
        assertEquals("3 कॉलेज", count.getText().toString());
        ((EditText) a.findViewById(R.id.search_box)).setText("महारानी");
        assertEquals("1 कॉलेज", count.getText().toString());
        list.getChildAt(0).performClick();
        // The started activity is not actually launched; its Intent is captured and used to build
        // the detail screen by hand.
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals("maharani-jaipur", open.getStringExtra("college_id"));

        CollegeDetailActivity d = Robolectric.buildActivity(CollegeDetailActivity.class, open).setup().get();
        View root = d.findViewById(R.id.detail_container);
        assertEquals("महारानी कॉलेज", ((TextView) d.findViewById(R.id.college_title)).getText().toString());
        assertTrue(GuidesViews.all(root).contains("🗺️ जिला: जयपुर"));
        // The degree row opens the degree screen and passes the degree's id.
        GuidesViews.find(root, "📘 B.Sc. — 3 वर्ष").performClick();
        Intent deg = shadowOf(d).getNextStartedActivity();
        assertEquals("bsc", deg.getStringExtra("degree_id"));
        // The alerts row opens JobAlertsActivity.
        GuidesViews.find(root, "🔔 प्रवेश अलर्ट देखें").performClick();
        assertEquals(JobAlertsActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
        TextView sub = GuidesViews.find(root, "🔔 इस कॉलेज के अपडेट पाएँ");
        // Subscribing stores true under sub_ plus the college id in psc_college_subs and changes
        // the label; a second tap stores false, and reading it with a default of true shows that
        // false was really written.
        sub.performClick();
        assertTrue(d.getSharedPreferences("psc_college_subs", 0).getBoolean("sub_maharani-jaipur", false));
        assertEquals("🔕 सूचनाएँ बंद करें", sub.getText().toString());
        sub.performClick();
        assertFalse(d.getSharedPreferences("psc_college_subs", 0).getBoolean("sub_maharani-jaipur", true));

        // The degree screen is built straight from an Intent carrying the id ba, not reached
        // through the list.
        Intent ba = new Intent(a, DegreeDetailActivity.class).putExtra("degree_id", "ba");
        DegreeDetailActivity g = Robolectric.buildActivity(DegreeDetailActivity.class, ba).setup().get();
        View body = g.findViewById(R.id.detail_container);
        String shown = GuidesViews.all(body);
        assertTrue(shown.contains("📊 स्तर: स्नातक") && shown.contains("⏳ अवधि: 3 वर्ष"));
        assertTrue(shown.contains("📘 सेमेस्टर 2") && shown.contains("• राजनीति विज्ञान") && shown.contains("◦ सिंधु सभ्यता"));
        // The PDF row opens PdfDetailActivity and passes the file's address in the link extra.
        GuidesViews.find(body, "📄 PDF देखें").performClick();
        Intent pdf = shadowOf(g).getNextStartedActivity();
        assertEquals(PdfDetailActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals("https://study-center.example/college-pdfs/ba-history-sem1.pdf", pdf.getStringExtra("link"));
    }
}
