/*
 * Starts activities and then picks their transition animation. `open` and `openForResult` use the
 * cinematic pair, while `openDepth` and `applyExit` use the depth slide. Low-RAM devices, as
 * judged by GlassAnim.isLowRam, get the platform fade instead. overridePendingTransition only
 * affects the transition just requested, so it is called right after startActivity, and
 * `applyExit` belongs right after a finish or start call. A null activity or intent makes each
 * call a no-op, and exceptions are swallowed.
 */
package com.wellevex.app;

import android.app.Activity;
import android.content.Intent;

public final class CinematicNav {

    private CinematicNav() {}

    private static void applyOpen(final Activity a, final int enterRes, final int exitRes) {
        try {
            if (GlassAnim.isLowRam(a)) {
                a.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            } else {
                a.overridePendingTransition(enterRes, exitRes);
            }
        } catch (Exception ignored) {}
    }

    public static void open(Activity a, Intent intent) {
        if (a == null || intent == null) return;
        try {
            a.startActivity(intent);
            applyOpen(a, R.anim.cinematic_in, R.anim.cinematic_out);
        } catch (Exception ignored) {}
    }

    public static void openForResult(Activity a, Intent intent, int requestCode) {
        if (a == null || intent == null) return;
        try {
            a.startActivityForResult(intent, requestCode);
            applyOpen(a, R.anim.cinematic_in, R.anim.cinematic_out);
        } catch (Exception ignored) {}
    }

    public static void openDepth(Activity a, Intent intent) {
        if (a == null || intent == null) return;
        try {
            a.startActivity(intent);
            applyOpen(a, R.anim.slide_depth_in, R.anim.slide_depth_out);
        } catch (Exception ignored) {}
    }

    /**
     * The low-RAM check is repeated here because this path does not go through `applyOpen`.
     */
    public static void applyExit(Activity a) {
        if (a == null) return;
        try {
            if (GlassAnim.isLowRam(a)) {
                a.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            } else {
                a.overridePendingTransition(R.anim.slide_depth_in, R.anim.slide_depth_out);
            }
        } catch (Exception ignored) {}
    }
}
