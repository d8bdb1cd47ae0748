package com.wellevex.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Test helper: finds text views in a screen's view tree. */
final class GuidesViews {
    private GuidesViews() {}

    static List<TextView> texts(View v) {
        List<TextView> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** All visible text of the tree, one view per line. */
    static String all(View v) {
        StringBuilder sb = new StringBuilder();
        for (TextView t : texts(v)) if (t.isShown() || t.getVisibility() == View.VISIBLE) sb.append(t.getText()).append('\n');
        return sb.toString();
    }

    /** The first text view whose text contains s. */
    static TextView find(View v, String s) {
        for (TextView t : texts(v)) if (t.getText().toString().contains(s)) return t;
        throw new AssertionError("no view with text: " + s);
    }
}
