/*
 * Drives the app's custom views in a plain Robolectric activity, moving the main looper forward by
 * fixed times so their animations run without real waiting. SignatureButton is checked for its
 * press scale and its loading, success and error states. FloatingInputLayout is checked for its
 * error line, trimmed text, floating label and password eye. The cursor tour's overlay must be
 * added to the window and removed when it ends. HeroSceneView's drawing is measured by the
 * weighted centre of its coloured pixels, as it follows a drag and eases back after release.
 */
package com.wellevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Arrays;

/** The app's own controls: SignatureButton, FloatingInputLayout, the cursor tour, HeroSceneView. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own host activity and
     * content view.
     */
    private final Activity act = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Runs queued main-looper work and animations as if ms milliseconds had passed.
     */
    private static void run(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * Builds a single-pointer event stamped with the current uptime, sends it through
     * dispatchTouchEvent so the view's own touch handling runs, then returns it to the pool.
     */
    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test public void signatureButtonLoadingSuccessAndErrorStates() {
        SignatureButton b = new SignatureButton(act, null);
        act.setContentView(b, new ViewGroup.LayoutParams(400, 120));
        b.setText("लॉगिन");
        // The label is the button's first child; its alpha shows whether the text is hidden.
        TextView label = (TextView) b.getChildAt(0);
        touch(b, MotionEvent.ACTION_DOWN, 10, 10);
        run(200);
        // A press scales the button down to 0.96; the release that follows restores it before
        // loading begins.
        assertEquals(0.96f, b.getScaleX(), 0.001f);
        touch(b, MotionEvent.ACTION_UP, 10, 10);
        run(200);

        b.setLoading();
        run(300);
        // Loading disables the button and fades the label to zero.
        assertFalse(b.isEnabled());
        assertEquals(0f, label.getAlpha(), 0.001f);
        touch(b, MotionEvent.ACTION_DOWN, 10, 10);   // no press feedback while loading
        run(200);
        // A press during loading leaves the scale at 1, so press feedback depends on state.
        assertEquals(1f, b.getScaleX(), 0.001f);

        int[] done = {0};
        b.setSuccess(() -> done[0]++);
        b.setSuccess(() -> done[0]++);   // already succeeding: ignored
        run(4000);   // check, then burst, then onDone
        assertEquals(1, done[0]);
        // After success the button stays disabled.
        assertFalse(b.isEnabled());

        // showError brings back both the enabled state and the label.
        b.showError();
        run(300);
        assertTrue(b.isEnabled());
        assertEquals(1f, label.getAlpha(), 0.001f);
    }

    @Test public void floatingInputErrorAndPasswordToggle() {
        FloatingInputLayout f = new FloatingInputLayout(act, null);
        act.setContentView(f);
        f.setHint("पासवर्ड");
        f.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The second call must not add a second eye: the box keeps three children, with the label
        // at index 1 and the eye at index 2.
        f.enablePasswordToggle();
        f.enablePasswordToggle();
        FrameLayout box = (FrameLayout) f.getChildAt(0);
        assertEquals(3, box.getChildCount());
        ImageButton eye = (ImageButton) box.getChildAt(2);
        assertEquals(act.getString(R.string.toggle_password), eye.getContentDescription());
        TextView label = (TextView) box.getChildAt(1), error = (TextView) f.getChildAt(1);

        f.setError("पासवर्ड कम से कम 6 अक्षर");
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("पासवर्ड कम से कम 6 अक्षर", error.getText().toString());
        // Typing hides a shown error, getText returns the text trimmed, and the label shrinks to
        // 0.72 scale as it floats over a filled field.
        f.getEditText().setText(" abc123 ");
        run(300);
        assertEquals(View.GONE, error.getVisibility());
        assertEquals("abc123", f.getText());
        assertEquals(0.72f, label.getScaleX(), 0.01f);

        // Each tap of the eye switches between the password and visible-password variations, and
        // TYPE_CLASS_TEXT stays set.
        eye.performClick();
        run(400);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, f.getEditText().getInputType());
        eye.performClick();
        run(400);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, f.getEditText().getInputType());
    }

    @Test public void cursorTourRunsToItsEnd() {
        ViewGroup decor = (ViewGroup) act.getWindow().getDecorView();
        // The decor's child count is taken first, so the overlay's adding and removal show up as a
        // difference of one.
        int before = decor.getChildCount();
        int[] done = {0};
        CursorOverlayView.playTour(act, Arrays.asList(new PointF(50, 50), new PointF(200, 300), new PointF(100, 500)),
                Arrays.asList("होम", "क्विज़", "प्रोफ़ाइल"), () -> done[0]++);
        assertEquals(before + 1, decor.getChildCount());
        run(2000);
        // The tour takes 350 + 3 × 1400 + 300 = 4850 ms, so onDone has not run at 2000 ms and has
        // run by 6000 ms.
        assertEquals(0, done[0]);
        run(4000);   // 350 ms fade-in, 3 stops of 1400 ms, 300 ms fade-out
        assertEquals(1, done[0]);
        // Once finished, the overlay has removed itself from the decor.
        assertEquals(before, decor.getChildCount());
    }

    /** Horizontal centre of the view's coloured pixels. */
    private static double centreX(View v) {
        // Renders the view into a bitmap and averages x weighted by alpha times r + g + b, so
        // clear or black pixels count for nothing; two equal pixels at x 10 and 30 give 20. The
        // check below guards against dividing by zero when nothing was drawn.
        Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bm));
        double sum = 0, n = 0;
        for (int y = 0; y < bm.getHeight(); y++) for (int x = 0; x < bm.getWidth(); x++) {
            int c = bm.getPixel(x, y);
            double w = Color.alpha(c) * (Color.red(c) + Color.green(c) + Color.blue(c));
            sum += w * x; n += w;
        }
        assertTrue("nothing drawn", n > 0);
        return sum / n;
    }

    /**
     * Robolectric plays an endless animator twice over and ends it, so the scene's clock, which
     * eases the picture toward the drag, is started again by attaching the view again.
     */
    private static void restartClock(FrameLayout parent, View v) {
        parent.removeView(v);
        // The view is re-attached at 400 by 400, then measured and laid out by hand, so it has a
        // size to draw at without a layout pass; the one-second run lets the picture settle.
        parent.addView(v, new FrameLayout.LayoutParams(400, 400));
        v.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 400, 400);
        run(1000);
    }

    /**
     * NATIVE graphics mode makes Canvas drawing produce real pixels, which centreX needs.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void heroSceneDrawsAndFollowsADrag() {
        FrameLayout parent = new FrameLayout(act);
        act.setContentView(parent);
        HeroSceneView hero = new HeroSceneView(act, null);
        restartClock(parent, hero);
        double rest = centreX(hero);
        // A drag from x 100 to x 300 must move the drawn centre more than 5 pixels to the right.
        touch(hero, MotionEvent.ACTION_DOWN, 100, 200);
        touch(hero, MotionEvent.ACTION_MOVE, 300, 200);
        restartClock(parent, hero);
        double dragged = centreX(hero);
        assertTrue(rest + " → " + dragged, dragged > rest + 5);
        touch(hero, MotionEvent.ACTION_UP, 300, 200);
        run(1000);   // eases back
        restartClock(parent, hero);
        // After release, the centre must return to within one pixel of its resting place.
        assertEquals(rest, centreX(hero), 1);
    }
}
