/*
 * Takes MistakeBookActivity through one scenario: entries saved with MistakeBook's calls are
 * listed, filtered by tab, bookmarked, marked difficult, deleted, practised and finally cleared.
 * Two wrong answers and one unattempted question are saved first. The default list shows the two
 * wrong ones, and the unattempted one appears only under its own tab.
 */
package com.wellevex.app;

import static com.wellevex.app.QuizUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MistakeBookActivityTest {

    @Test public void tabsBookmarkDifficultDeletePracticeAndClear() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String[] o = {"1757", "1764", "1857", "1526"};
        MistakeBook.saveWrongEn(app, "प्लासी का युद्ध कब हुआ?", o, 0, "", "इतिहास", "आधुनिक", "Quiz: x",
                "When was the Battle of Plassey?", o, "");
        MistakeBook.saveWrong(app, "बल का मात्रक?", new String[]{"जूल", "न्यूटन", "वाट", "पास्कल"}, 1, "", "विज्ञान", "भौतिकी", "Quiz: y");
        MistakeBook.saveUnattempted(app, "80 का 25%?", new String[]{"15", "20", "25", "30"}, 1, "", "गणित", "प्रतिशत", "Mock: SSC");

        MistakeBookActivity a = Robolectric.buildActivity(MistakeBookActivity.class).setup().get();
        LinearLayout list = a.findViewById(R.id.mb_list);
        // Only the two wrong answers show at first; the unattempted one is not in this list.
        assertEquals(2, list.getChildCount());
        View plassey = list.getChildAt(0), force = list.getChildAt(1);
        // Switching to English shows the English text that saveWrongEn stored for the first row.
        tap(a, "English");
        assertTrue(text(plassey).contains("When was the Battle of Plassey?"));
        click(button(plassey, "🔖"));
        click(button(force, "🔥"));

        tap(a, "कठिन");
        assertEquals(1, list.getChildCount());
        assertTrue(text(list).contains("बल का मात्रक?"));
        tap(a, "बुकमार्क");
        assertTrue(text(list).contains("Plassey"));
        tap(a, "छूटे");
        assertTrue(text(list).contains("80 का 25%?") && text(list).contains("छूटा हुआ"));
        // Deleting the only unattempted entry empties that tab, so the empty view becomes visible.
        click(button(list, "🗑"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.mb_empty).getVisibility());

        tap(a, "गलत");
        click(button(list.getChildAt(0), "Practice Again"));
        LinearLayout opts = a.findViewById(R.id.mb_practice_opts);
        // Practice runs over the two wrong answers with an "n / 2" counter; the first option is
        // picked each time, whichever is right.
        for (int i = 0; i < 2; i++) {
            assertTrue(text(a.findViewById(R.id.mb_practice_head)).contains((i + 1) + " / 2"));
            click(opts.getChildAt(0));
            click(a.findViewById(R.id.mb_practice_next));
        }
        assertTrue(text(a).contains("प्रैक्टिस पूरी!"));
        // Pressing next on the finish screen returns to the list, which still holds both entries.
        click(a.findViewById(R.id.mb_practice_next));
        assertEquals(2, list.getChildCount());

        tap(a, "साफ़ करें");
        assertEquals(0, MistakeBook.count(app));
        assertEquals(View.VISIBLE, a.findViewById(R.id.mb_empty).getVisibility());
    }
}
