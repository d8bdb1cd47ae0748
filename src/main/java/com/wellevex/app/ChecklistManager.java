package com.wellevex.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * ★ CHECKLIST MANAGER ★ — "Quick Start Checklist"
 *
 * नए यूज़र के लिए 3 छोटे-छोटे steps ट्रैक करता है:
 *   1. पहली e-book खोलो
 *   2. पहला quiz दो
 *   3. पहली video देखो
 *
 * SharedPreferences "psc_checklist" में store होता है।
 */
public final class ChecklistManager {

    private ChecklistManager() {}

    private static final String PREFS = "psc_checklist";

    public static final String STEP_EBOOK = "ebook";
    public static final String STEP_QUIZ  = "quiz";
    public static final String STEP_VIDEO = "video";

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Stored under "done_" + step. A missing key or any read failure counts as not done.
     */
    public static boolean isDone(Context ctx, String step) {
        try { return prefs(ctx).getBoolean("done_" + step, false); }
        catch (Exception e) { return false; }
    }

    public static void markDone(Context ctx, String step) {
        // apply() writes to disk in the background, but a later isDone in the same process already
        // sees true.
        try { prefs(ctx).edit().putBoolean("done_" + step, true).apply(); }
        catch (Exception ignored) {}
    }

    /** तीनों steps पूरे हो गए हों तो true। */
    public static boolean allDone(Context ctx) {
        return isDone(ctx, STEP_EBOOK)
            && isDone(ctx, STEP_QUIZ)
            && isDone(ctx, STEP_VIDEO);
    }

    /**
     * Returns 0 to 3 and checks the same three steps as allDone, so 3 means allDone is true.
     */
    public static int doneCount(Context ctx) {
        int n = 0;
        if (isDone(ctx, STEP_EBOOK)) n++;
        if (isDone(ctx, STEP_QUIZ))  n++;
        if (isDone(ctx, STEP_VIDEO)) n++;
        return n;
    }
}
