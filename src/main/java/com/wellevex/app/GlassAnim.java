package com.wellevex.app;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;
import android.widget.AdapterView;
import android.widget.ProgressBar;

/**
 * GlassAnim — small animation helpers to give screens a "glass-3D" feel.
 *
 * <p>All helpers are defensive (a failure must never crash a
 * screen). A smooth cubic-bezier interpolator is used so transitions feel
 * fluid rather than linear/step-like.</p>
 */
public final class GlassAnim {

    private GlassAnim() {
    }

    /** Shared smooth ease-out cubic-bezier interpolator. */
    private static volatile Interpolator sSmooth;

    /**
     * This is double-checked lazy init. Because sSmooth is volatile, the unlocked read sees a
     * fully built interpolator, and the lock makes a single instance win. Once set, every caller
     * shares that instance.
     */
    public static Interpolator smoothInterpolator() {
        Interpolator i = sSmooth;
        if (i == null) {
            synchronized (GlassAnim.class) {
                i = sSmooth;
                if (i == null) {
                    try {
                        // cubic-bezier(0.22, 1, 0.36, 1) — fast start, gentle settle
                        i = new PathInterpolator(0.22f, 1f, 0.36f, 1f);
                    } catch (Throwable t) {
                        // If PathInterpolator cannot be built, a plain decelerate curve still
                        // gives callers an ease-out.
                        i = new DecelerateInterpolator();
                    }
                    sSmooth = i;
                }
            }
        }
        return i;
    }

    private static volatile Boolean sLowRam;

    /**
     * True on low-RAM devices. On those, the heavy rotation-based 3D effects
     * are SKIPPED and replaced with a plain fade so lists/tabs stay smooth.
     * Cached after the first call.
     */
    public static boolean isLowRam(Context c) {
        // The first answer is cached for the life of the process. That includes the false produced
        // when the lookup throws or c is null. Two threads racing here may both query, but they
        // store the same value.
        Boolean lr = sLowRam;
        if (lr != null) return lr;
        boolean low = false;
        try {
            ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) low = am.isLowRamDevice();
        } catch (Throwable ignored) {
            // treat as not-low-RAM -> 3D on
        }
        sLowRam = low;
        return low;
    }

    /**
     * Staggered fade-up entrance for the children of a container.
     * Each child runs the fade_up animation with an increasing startOffset.
     */
    public static void staggerEntrance(ViewGroup container) {
        if (container == null) return;
        try {
            if (isLowRam(container.getContext())) {
                // No heavy 3D: just a quick whole-container fade-in.
                container.setAlpha(0f);
                container.animate().alpha(1f).setDuration(200).start();
                return;
            }
            // Each child gets its own Animation instance because the start offset belongs to the
            // instance. With 60 ms per index, child 5 starts at 300 ms.
            int count = container.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = container.getChildAt(i);
                if (child == null) continue;
                Animation anim = AnimationUtils.loadAnimation(container.getContext(),
                        R.anim.fade_up);
                anim.setStartOffset(60L * i);
                child.startAnimation(anim);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Press-scale: on touch DOWN of a clickable view scaleX/Y -> 0.96, on UP/CANCEL back to 1.
     * Touch events are NEVER consumed; any exception is swallowed.
     *
     * <p>The view's layer is promoted to a hardware layer only for the
     * duration of the gesture and dropped back on UP/CANCEL.</p>
     */
    public static void pressScale(View v) {
        if (v == null) return;
        // This replaces any touch listener already set on the view.
        v.setOnTouchListener((view, event) -> {
            try {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A view that does not take the press never receives UP/CANCEL, so it is
                        // left unscaled.
                        if (!view.isClickable() && !view.isLongClickable()) break;
                        // The hardware layer lasts only for the press and is dropped in the end
                        // action of the release animation.
                        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                        view.animate()
                                .scaleX(0.96f).scaleY(0.96f)
                                .setDuration(120)
                                .setInterpolator(smoothInterpolator())
                                .start();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        view.animate()
                                .scaleX(1f).scaleY(1f)
                                .setDuration(160)
                                .setInterpolator(smoothInterpolator())
                                .withEndAction(() -> {
                                    try {
                                        view.setLayerType(View.LAYER_TYPE_NONE, null);
                                    } catch (Exception ignored) {
                                        // ignore
                                    }
                                })
                                .start();
                        break;
                    default:
                        break;
                }
            } catch (Exception ignored) {
            }
            // Returning false lets the view's own click and long-press handling still run.
            return false; // never consume touch
        });
    }

    /** Animate a ProgressBar's progress 0 -> target with a smooth interpolator. */
    public static void animateProgress(ProgressBar bar, int target) {
        if (bar == null) return;
        try {
            // Resetting first makes every call animate from zero, even when the bar already shows
            // the target.
            bar.setProgress(0);
            ObjectAnimator anim = ObjectAnimator.ofInt(bar, "progress", 0, target);
            anim.setDuration(1400);
            anim.setInterpolator(smoothInterpolator());
            anim.start();
        } catch (Exception ignored) {
        }
    }

    /** Slow continuous translationY float (0 -> -14 -> 0) on a repeat-forever loop. */
    public static void floatLoop(View v) {
        if (v == null) return;
        try {
            // Skip this ambient loop on low-RAM devices.
            if (isLowRam(v.getContext())) return;
            // The -14 offset is in pixels, not dp, so the float distance on screen varies with
            // density. Each cycle takes 6 s and repeats indefinitely.
            ObjectAnimator anim = ObjectAnimator.ofFloat(v, "translationY", 0f, -14f, 0f);
            anim.setDuration(6000);
            anim.setInterpolator(smoothInterpolator());
            anim.setRepeatCount(ValueAnimator.INFINITE);
            anim.start();
        } catch (Exception ignored) {
        }
    }

    /**
     * Cinematic 3D swing tab/content switch.
     *
     * <p>Animates the incoming content view from a tilted, perspective origin
     * (rotationY -9°, slight scale, low alpha) into its normal pose, so every
     * switch carries a fluid "3D" motion instead of a flat cut.
     * The view gets a HARDWARE layer only for the duration of the
     * animation and is dropped on end. Defensive: never throws.</p>
     */
    public static void cinematicTabSwitch(View view) {
        if (view == null) return;
        try {
            // Reduced motion: no heavy 3D, just a quick fade on low-RAM devices.
            if (isLowRam(view.getContext())) {
                // The low-RAM path starts at 0.35 rather than 0, so the content stays partly
                // visible during the 200 ms fade.
                view.setAlpha(0.35f);
                view.animate().alpha(1f).setDuration(200).start();
                return;
            }
            float w = view.getWidth();
            // Before the first layout the width is 0, so the screen width is used for the pivot
            // and the camera distance.
            if (w <= 0) w = view.getResources().getDisplayMetrics().widthPixels;

            // Pivot around the centre with a deep perspective so the rotation
            // reads as a real 3D swing, not a flat skew.
            view.setPivotX(w / 2f);
            view.setPivotY(view.getHeight() / 2f);
            // Camera distance scales with width so the perspective stays proportional to the view.
            // For example, a 1080 px view gets 10800.
            view.setCameraDistance(w * 10f);

            // The layer is set before the start pose so the whole swing draws from the hardware
            // layer. It is reset to NONE in the end action.
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            // Start tilted one way…
            view.setRotationY(-9f);
            view.setScaleX(0.94f);
            view.setScaleY(0.94f);
            view.setAlpha(0.55f);

            // …then swing back to flat with a smooth, fluid ease.
            view.animate()
                    .rotationY(0f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .alpha(1f)
                    .setDuration(360)
                    .setInterpolator(smoothInterpolator())
                    .withEndAction(() -> {
                        try {
                            view.setLayerType(View.LAYER_TYPE_NONE, null);
                        } catch (Exception ignored) {
                            // ignore
                        }
                    })
                    .start();
        } catch (Exception ignored) {
        }
    }

    /**
     * Glass-morph entrance for a single card/container: starts at rotationX 4°,
     * scale 0.94, alpha 0 and animates to identity with a smooth ease-out.
     */
    public static void glassMorphIn(View v) {
        if (v == null) return;
        try {
            if (isLowRam(v.getContext())) {
                v.setAlpha(0f);
                v.animate().alpha(1f).setDuration(220).start();
                return;
            }
            float w = v.getWidth();
            if (w <= 0) w = v.getResources().getDisplayMetrics().widthPixels;
            // Same width fallback as cinematicTabSwitch.
            v.setPivotX(w / 2f);
            v.setPivotY(v.getHeight() / 2f);
            // The 12x factor gives a deeper camera than the tab switch's 10x, keeping the 4° tilt
            // shallow. For example, a 1080 px view gets 12960.
            v.setCameraDistance(w * 12f);

            v.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            v.setRotationX(4f);
            v.setScaleX(0.94f);
            v.setScaleY(0.94f);
            v.setAlpha(0f);

            v.animate()
                    .rotationX(0f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .alpha(1f)
                    .setDuration(380)
                    .setInterpolator(smoothInterpolator())
                    .withEndAction(() -> {
                        try {
                            v.setLayerType(View.LAYER_TYPE_NONE, null);
                        } catch (Exception ignored) {
                            // ignore
                        }
                    })
                    .start();
        } catch (Exception ignored) {
        }
    }

    /**
     * Staggered glass-morph (mini 3D) entrance for a ViewGroup's first
     * {@code max} children, each delayed by {@code delayStep} ms. No-op on
     * low-RAM devices (no heavy 3D). Safe on null/empty containers.
     */
    public static void glassMorphStagger(ViewGroup container, int max, long delayStep) {
        if (container == null) return;
        try {
            if (isLowRam(container.getContext())) return;
            // A max of zero or less animates nothing. Each child waits delayStep times its index,
            // so with 40 ms child 3 starts at 120 ms.
            int count = Math.min(container.getChildCount(), max);
            for (int i = 0; i < count; i++) {
                View child = container.getChildAt(i);
                if (child == null) continue;
                final long delay = (long) i * delayStep;
                child.postDelayed(() -> glassMorphIn(child), delay);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Smooth crossfade: fade the newly selected page IN while the old page
     * fades OUT. Null-safe on both args.
     */
    public static void crossfade(View oldView, View newView, long duration) {
        // With no new view, the old one is hidden at once without animation.
        if (newView == null) {
            if (oldView != null) oldView.setVisibility(View.GONE);
            return;
        }
        // Zero or negative durations fall back to 200 ms.
        long dur = duration > 0 ? duration : 200L;
        try {
            newView.setAlpha(0f);
            newView.setVisibility(View.VISIBLE);
            newView.animate().alpha(1f).setDuration(dur)
                    .setInterpolator(smoothInterpolator()).start();

            // Passing the same view twice only fades it in, because fading it out as well would
            // hide the page just shown.
            if (oldView != null && oldView != newView) {
                oldView.animate().alpha(0f).setDuration(dur)
                        .withEndAction(() -> {
                            try {
                                oldView.setVisibility(View.GONE);
                                // Alpha is restored after hiding so the view is opaque the next
                                // time it is made visible without a fade.
                                oldView.setAlpha(1f);
                            } catch (Exception ignored) {
                                // ignore
                            }
                        })
                        .start();
            }
        } catch (Exception e) {
            // Never crash the caller — fall back to an instant swap.
            try {
                if (oldView != null && oldView != newView) {
                    oldView.setVisibility(View.GONE);
                }
                newView.setAlpha(1f);
                newView.setVisibility(View.VISIBLE);
            } catch (Exception ignored) {
            }
        }
    }

    /** Convenience overload with a 200ms default. */
    public static void crossfade(View oldView, View newView) {
        crossfade(oldView, newView, 200L);
    }

    /**
     * Staggered entrance for list items: each of the first 8 visible items runs
     * {@link #glassMorphIn(View)} with a 55ms index offset.
     * No recycling-heavy scroll listeners — works off the current children.
     * Any failure is swallowed silently.
     */
    public static void listEntranceStagger(AdapterView<?> list) {
        if (list == null) return;
        try {
            // Wait until children are laid out so width/height are valid.
            list.post(() -> {
                try {
                    int count = list.getChildCount();
                    if (count <= 0) return;
                    // The low-RAM check runs inside the post, after layout, and an empty list has
                    // already returned before it.
                    if (isLowRam(list.getContext())) {
                        // Reduced motion: simple whole-list fade only.
                        list.setAlpha(0f);
                        list.animate().alpha(1f).setDuration(220).start();
                        return;
                    }
                    // Only the first 8 rows animate, and the last one starts at 7 × 55 = 385 ms.
                    // AdapterView children are the rows currently laid out, so index 0 is the top
                    // visible row, not adapter position 0.
                    int max = Math.min(count, 8);
                    for (int i = 0; i < max; i++) {
                        View item = list.getChildAt(i);
                        if (item == null) continue;
                        final long delay = 55L * i;
                        item.postDelayed(() -> glassMorphIn(item), delay);
                    }
                } catch (Exception ignored) {
                    // ignore
                }
            });
        } catch (Exception ignored) {
        }
    }
}
