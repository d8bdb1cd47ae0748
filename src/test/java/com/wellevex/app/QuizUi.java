/*
 * Static helpers shared by the Robolectric quiz tests. They walk a view tree for shown views of a
 * type, find and click buttons by their visible text, collect the screen's text, poll for
 * background work while draining the main looper, and build a map from question text to correct
 * option out of bundled quiz JSON. click idles the main looper right after performClick, so posted
 * UI updates have already run when the caller asserts.
 */
package com.wellevex.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/** Small helpers for driving the quiz screens in Robolectric. */
final class QuizUi {

    /**
     * Runs the tasks queued on the main looper. In Robolectric these do not run until the looper
     * is idled.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Polls (background threads really run) until the condition holds, idling the main looper. */
    static void waitFor(BooleanSupplier c) throws InterruptedException {
        // Polls at most 400 times with 25 ms sleeps, about ten seconds in all, and idles the
        // looper after each sleep. If the condition still fails after that, the test fails with
        // "timed out".
        for (int i = 0; i < 400 && !c.getAsBoolean(); i++) { Thread.sleep(25); idle(); }
        assertTrue("timed out", c.getAsBoolean());
    }

    static <T extends View> List<T> all(View v, Class<T> cls, List<T> out) {
        // Collection is depth-first with parents before children. Only views that are shown are
        // collected, meaning each one and all its ancestors are visible. Hidden containers are
        // still walked, but nothing inside them counts as shown.
        if (cls.isInstance(v) && v.isShown()) out.add(cls.cast(v));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) all(g.getChildAt(i), cls, out);
        }
        return out;
    }

    static <T extends View> List<T> all(Activity a, Class<T> cls) {
        return all(a.getWindow().getDecorView(), cls, new ArrayList<>());
    }

    /** The shown Button whose text contains {@code part}. */
    static Button button(View root, String part) {
        // The first match in tree order wins, so when two buttons share the text part, the one
        // earlier in the hierarchy is returned.
        for (Button b : all(root, Button.class, new ArrayList<>())) {
            if (b.getText().toString().contains(part)) return b;
        }
        throw new AssertionError("no button '" + part + "'");
    }

    static Button button(Activity a, String part) { return button(a.getWindow().getDecorView(), part); }

    static void click(View v) { v.performClick(); idle(); }

    static void tap(Activity a, String part) { click(button(a, part)); }

    /** All shown text of the screen, one view per line. */
    static String text(View root) {
        StringBuilder sb = new StringBuilder();
        // Buttons and EditTexts are TextViews, so their labels and contents appear in this text
        // too.
        for (TextView t : all(root, TextView.class, new ArrayList<>())) sb.append(t.getText()).append('\n');
        return sb.toString();
    }

    static String text(Activity a) { return text(a.getWindow().getDecorView()); }

    static String read(String asset) throws Exception {
        Context c = org.robolectric.RuntimeEnvironment.getApplication();
        // The asset is decoded as UTF-8 so that Devanagari question text compares correctly with
        // the text on screen.
        try (InputStream in = c.getAssets().open(asset)) { return new String(in.readAllBytes(), "UTF-8"); }
    }

    static String readFile(String path) throws Exception {
        // A relative path resolves against the working directory of the test run.
        return new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path)), "UTF-8");
    }

    /** Question text → correct option text, from a bank file ({questions:[{q…}]}) or a mock list ([{question…}]). */
    static Map<String, String> answers(String json) throws Exception {
        // Text that starts with "[" is parsed as a mock list. Anything else is parsed as an object
        // and its "questions" array is used.
        JSONArray arr = json.trim().startsWith("[") ? new JSONArray(json) : new JSONObject(json).optJSONArray("questions");
        if (arr == null) arr = new JSONArray(); // index.json
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            // The key is "q", falling back to "question", and the value is the option at the
            // zero-based "answer" index. When the same question text appears twice, the answer
            // read last is kept.
            m.put(o.optString("q", o.optString("question")), o.getJSONArray("options").getString(o.getInt("answer")));
        }
        return m;
    }
}
