/*
 * Checks DoubtSolverActivity on screen and DoubtEngine directly. On screen, an empty question
 * shows nothing, and a typed percentage question gets worked steps with the result in bold. A
 * question the app cannot answer gets the no-answer line, and every sample question fills the box
 * and gets an answer. The direct calls check the arithmetic for percent, discount, speed and
 * simple interest. They also check that a topic needs enough matching words, with null returned
 * when nothing fits.
 */
package com.wellevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DoubtSolverActivityTest {

    /**
     * The line shown when the engine has no answer; the tests check for its presence or absence.
     */
    private static final String NONE = "जवाब अभी ऐप में नहीं";

    @Test
    public void answersTypedSumsAndEverySampleQuestion() {
        DoubtSolverActivity a = Robolectric.buildActivity(DoubtSolverActivity.class).setup().get();
        LinearLayout c = a.findViewById(R.id.detail_container);
        // The container's children are, by index, the question box, the ask button and the answer
        // card.
        EditText box = (EditText) c.getChildAt(0);
        View ask = c.getChildAt(1);
        LinearLayout card = (LinearLayout) c.getChildAt(2);

        ask.performClick();                       // empty question: nothing shown
        assertEquals(View.GONE, card.getVisibility());

        box.setText("200 का 15% कितना होगा?");
        ask.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, card.getVisibility());
        TextView body = (TextView) card.getChildAt(1);
        // 200 × 15 = 3000 and 3000 ÷ 100 = 30; the first StyleSpan must be bold and cover only the
        // 30, which the engine marks with ** in its body.
        assertTrue(body.getText().toString().contains("3000 ÷ 100 = 30"));
        Spanned sp = (Spanned) body.getText();
        StyleSpan bold = sp.getSpans(0, sp.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals("30", sp.subSequence(sp.getSpanStart(bold), sp.getSpanEnd(bold)).toString());

        box.setText("ब्लैक होल कैसे बनता है?");
        ask.performClick();
        assertTrue(GuidesViews.all(card).contains(NONE));

        for (String q : DoubtEngine.sampleQuestions()) {
            GuidesViews.find(c, "❓ " + q).performClick();
            assertEquals(q, box.getText().toString());
            assertFalse(q, GuidesViews.all(card).contains(NONE));
        }
        assertTrue(GuidesViews.all(card).contains("नीट यूजी"));   // NEET: from doctor.json
    }

    /**
     * Calls the engine with the application context and no activity, returning its Answer, or null
     * when it has none.
     */
    private static DoubtEngine.Answer solve(String q) {
        Context ctx = RuntimeEnvironment.getApplication();
        return DoubtEngine.solve(ctx, q);
    }

    @Test
    public void worksOutPercentDiscountSpeedAndInterest() {
        assertTrue(solve("15% of 200").body.contains("**30**"));
        // 7 × 2.5 ÷ 100 = 0.175, shown rounded to two places as 0.18.
        assertTrue(solve("7 का 2.5%").body.contains("**0.18**"));
        DoubtEngine.Answer d = solve("MRP 1000 पर 20% छूट");
        // 20% of 1000 is 200, and 1000 − 200 leaves the ₹800 price.
        assertTrue(d.body.contains("= 200\n") && d.body.contains("**₹800**"));
        // 120 ÷ 2 gives a whole 60, while 7.5 ÷ 3 = 2.5 is shown with two places as 2.50.
        assertTrue(solve("120 km दूरी 2 घंटे में").body.contains("**60 km/h**"));
        assertTrue(solve("7.5 km, 3 घंटे").body.contains("**2.50 km/h**"));
        DoubtEngine.Answer si = solve("5000 रुपये पर 10% दर से 2 साल का ब्याज");
        assertEquals("🏦 साधारण ब्याज — हल सहित", si.title);
        // 5000 × 10 × 2 ÷ 100 = 1000 interest, and 5000 + 1000 is the ₹6000 total.
        assertTrue(si.body.contains("**₹1000**") && si.body.contains("₹6000"));
        assertTrue(solve("5000 पर 10% ब्याज 2 साल").body.contains("**₹1000**"));   // interest, not 10% of 2
        assertNull(solve("20% discount on 1000"));   // no price before the percent: not read as 2 and 0
    }

    @Test
    public void picksTheBestTopicAndNeedsEnoughMatch() {
        // Two matching keys pick the profit-and-loss topic, while one short key alone is not
        // enough.
        assertEquals("💰 लाभ और हानि", solve("लाभ हानि").title);
        assertNull(solve("लाभ"));                        // one short key is not enough
        assertNull(solve("?"));
        // A null question gives null instead of an exception.
        assertNull(DoubtEngine.solve(RuntimeEnvironment.getApplication(), null));
        // A bare number such as 1857 still finds an answer.
        assertNotNull(solve("1857"));
    }
}
