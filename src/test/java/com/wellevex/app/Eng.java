package com.wellevex.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Engagement tests: wait for the app's background threads, read and find what a screen shows. */
final class Eng {

    /** Idles the main looper until cond holds (background work really runs meanwhile). */
    static void waitFor(BooleanSupplier cond) {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            try { Thread.sleep(25); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("timed out");
    }

    /** Lets the app's started threads finish their work: idles for a while. */
    static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(25); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** All visible text of a view tree, one text per line. */
    static String text(View v) {
        StringBuilder b = new StringBuilder();
        collect(v, b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), b);
    }

    /** The views of type c in the tree whose text contains s. */
    @SuppressWarnings("unchecked")
    static <T extends TextView> List<T> find(View root, Class<T> c, String s) {
        List<T> out = new ArrayList<>();
        find(root, c, s, (List<TextView>) out);
        return out;
    }

    private static void find(View v, Class<?> c, String s, List<TextView> out) {
        if (c.isInstance(v) && ((TextView) v).getText().toString().contains(s)) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), c, s, out);
    }

    /** Taps the one view of type c whose text contains s. */
    static void tap(View root, Class<? extends TextView> c, String s) {
        List<? extends TextView> l = find(root, c, s);
        if (l.size() != 1) fail(l.size() + " views with \"" + s + "\" in\n" + text(root));
        l.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
