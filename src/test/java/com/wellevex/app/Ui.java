package com.wellevex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

/** What a user sees and taps: visible text of a screen, tap on a text, wait for background work. */
final class Ui {

    private Ui() {}

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Visible text of a view tree, one view a line. */
    static String text(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    static String text(Activity a) { return text(a.getWindow().getDecorView()); }

    /** The first shown view holding the words (a TextView, or a view whose text children hold them). */
    static View find(View v, String words) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(words)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), words);
            if (f != null) return f;
        }
        return null;
    }

    /** Taps the text, or the nearest clickable view around it. */
    static void tap(View root, String words) {
        View t = find(root, words);
        if (t == null) throw new AssertionError("not on screen: " + words);
        while (!t.isClickable() && t.getParent() instanceof View) t = (View) t.getParent();
        t.performClick();
        idle();
    }

    static void tap(Activity a, String words) { tap(a.getWindow().getDecorView(), words); }

    /** Waits (up to 10 s) for background work, idling the main looper for its callbacks. */
    static void await(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
            idle();
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }
}
