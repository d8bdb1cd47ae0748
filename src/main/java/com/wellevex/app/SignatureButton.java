/*
 * Builds a pill-shaped custom button from a FrameLayout holding a centered bold label and a
 * full-size overlay view that paints animated effects. The public state methods flip the state
 * field, enable or disable the button, fade the label, and hand the overlay a drawing mode plus an
 * optional completion callback. The overlay keeps one ValueAnimator per mode, cancels them all on
 * each mode switch, and redraws from one progress field per mode in onDraw. Success chains two
 * overlay modes: the check animation's end callback switches into the particle burst, whose end
 * runs the caller's callback.
 */
package com.wellevex.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * "Signature" hero button — purposely NOT a standard button.
 *
 * Idle: diagonal light sweep across the pill.
 * Loading: a ring orbits the pill, label fades out.
 * Success: animated checkmark draws itself, then a burst of particles.
 *
 * Calling reset() mid-animation cancels running animations and returns to idle.
 */
public class SignatureButton extends FrameLayout {

    /**
     * Only IDLE allows the press-scale touch feedback; setLoading and setSuccess each ignore a
     * call made while already in their own state.
     */
    public enum State { IDLE, LOADING, SUCCESS }

    private FxView fx;
    private TextView label;
    /**
     * Starts as IDLE to match the overlay's initial sweep mode; only reset returns it to IDLE.
     */
    private State state = State.IDLE;

    /**
     * The only constructor takes an attribute set, the form used when the view is inflated from
     * layout XML.
     */
    public SignatureButton(Context c, AttributeSet a) {
        super(c, a);
        init(c);
    }

    private void init(Context c) {
        // keep the XML drawable background; add label + fx overlay on top
        setBackgroundResource(R.drawable.btn_signature_bg);
        setClickable(true);
        setFocusable(true);

        // The label is added before the overlay, so the overlay, later in child order, draws above
        // the text.
        label = new TextView(c);
        label.setTextColor(Color.WHITE);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        label.setTypeface(label.getTypeface(), android.graphics.Typeface.BOLD);
        label.setLetterSpacing(0.12f);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        label.setLayoutParams(lp);
        addView(label);

        // animation overlay on top
        fx = new FxView(c);
        // MATCH_PARENT gives the overlay the button's full size, which onSizeChanged uses for the
        // pill clip and the check geometry.
        addView(fx, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // press feedback — scale 0.96
        setOnTouchListener((v, e) -> {
            // Every branch returns false, so the event is never consumed and normal click handling
            // still runs; outside IDLE or when disabled the scale is simply skipped.
            if (state != State.IDLE || !isEnabled()) return false;
            if (e.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                // Press shrinks the whole button to 96% in 90 ms; release or cancel brings it back
                // to 1.0 in 140 ms.
                animate().scaleX(0.96f).scaleY(0.96f).setDuration(90)
                    .setInterpolator(new AccelerateDecelerateInterpolator()).start();
            } else if (e.getAction() == android.view.MotionEvent.ACTION_UP
                    || e.getAction() == android.view.MotionEvent.ACTION_CANCEL) {
                animate().scaleX(1f).scaleY(1f).setDuration(140)
                    .setInterpolator(new AccelerateDecelerateInterpolator()).start();
            }
            return false;
        });
    }

    /** Set the button's static label. */
    public void setText(String t) { label.setText(t); }

    /** Loading — the label fades, a ring orbits the pill. */
    public void setLoading() {
        if (state == State.LOADING) return;
        state = State.LOADING;
        // Disabling blocks further clicks and, together with the state change, turns off the
        // press-scale feedback.
        setEnabled(false);
        label.animate().alpha(0f).setDuration(180).start();
        fx.setMode(FxView.MODE_RING, null);
    }

    /** Success — check draws, burst fires, then onDone (if provided) runs after burst completes. */
    public void setSuccess(Runnable onDone) {
        if (state == State.SUCCESS) return;
        state = State.SUCCESS;
        setEnabled(false);
        // The lambda is the check's completion callback: after the 450 ms check the overlay
        // switches to the 650 ms burst and forwards onDone, so onDone runs about 1.1 s after this
        // call. The label alpha is not changed here.
        fx.setMode(FxView.MODE_CHECK, () -> fx.setMode(FxView.MODE_BURST, onDone));
    }

    /** Error — returns to idle. */
    public void showError() {
        reset();
    }

    /** Resets any in-flight animations and reactivates the button. */
    public void reset() {
        // No state guard, so reset always applies, whatever state the button is in.
        state = State.IDLE;
        setEnabled(true);
        // Restores full scale in case a press animation left the button shrunk.
        animate().scaleX(1f).scaleY(1f).setDuration(120).start();
        label.animate().alpha(1f).setDuration(200).start();
        // Switching to sweep cancels whichever ring, check or burst animator is running.
        fx.setMode(FxView.MODE_SWEEP, null);
    }

    /* ────────────────────────────── fx overlay ────────────────────────────── */

    static class FxView extends View {
        static final int MODE_SWEEP  = 0;  // periodic light sweep across the pill
        static final int MODE_RING   = 1;  // orbiting arc
        static final int MODE_CHECK  = 2;  // animated check mark stroke
        static final int MODE_BURST  = 3;  // particles explode outward
        /**
         * Hidden starts no animator and onDraw paints nothing in it.
         */
        static final int MODE_HIDDEN = 4;

        private int mode = MODE_SWEEP;
        /**
         * One animator per mode; cancelAll stops and nulls all four on every mode change.
         */
        private ValueAnimator sweepAnim, ringAnim, checkAnim, burstAnim;
        /**
         * Progress values written by the update listeners and read by onDraw: sweep, check and
         * burst run 0 to 1, ring holds degrees 0 to 360.
         */
        private float sweepFrac, ringRot, checkFrac, burstFrac;
        /**
         * Cleared before it runs, so a second end event cannot run the same callback twice.
         */
        private Runnable onDone;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path clip = new Path();
        private final Path sweepPath = new Path();
        private final Path checkPath = new Path();
        private final PathMeasure measure = new PathMeasure();
        private final java.util.Random rnd = new java.util.Random();
        /**
         * Rebuilt with fresh random particles each time the burst starts.
         */
        private Particle[] burst;

        // small particle struct for the success burst
        private static class Particle { float x,y,vx,vy,r; int color; }

        /**
         * A software layer lets the Paint shadow glow render on arcs and paths, which hardware
         * rendering does not draw on every API level.
         */
        FxView(Context ctx) { super(ctx); setLayerType(LAYER_TYPE_SOFTWARE, null); }

        /**
         * Converts dp to pixels, e.g. dp(30) at density 2.0 gives 60 px.
         */
        private float dp(float v) { return v * getResources().getDisplayMetrics().density; }

        @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
            super.onSizeChanged(w, h, ow, oh);
            clip.reset();
            float r = dp(30);
            // A 30 dp corner radius gives fully rounded ends on buttons up to 60 dp tall.
            clip.addRoundRect(0, 0, w, h, r, r, Path.Direction.CW);
            // check mark geometry, in the center
            float cx = w / 2f, cy = h / 2f;
            checkPath.reset();
            // Three points at (-24,+1), (-7,+17), (+26,-18) dp from the center make a short down
            // stroke and a longer up stroke; y grows downward.
            checkPath.moveTo(cx - dp(24), cy + dp(1));
            checkPath.lineTo(cx - dp(7),  cy + dp(17));
            checkPath.lineTo(cx + dp(26), cy - dp(18));
            // The view starts in sweep mode without setMode ever being called, so the idle sweep
            // first starts here, once a size exists.
            if (mode == MODE_SWEEP) { if (sweepAnim != null) sweepAnim.cancel(); startSweep(); }
        }

        void setMode(int newMode, Runnable done) {
            // Running animators are stopped before the new mode is set, so old update listeners
            // stop writing progress values.
            cancelAll();
            mode = newMode;
            onDone = done;
            switch (newMode) {
                case MODE_SWEEP:  startSweep(); break;
                case MODE_RING:   startRing();  break;
                case MODE_CHECK:  startCheck(); break;
                case MODE_BURST:  startBurst(); break;
                case MODE_HIDDEN: default: break;
            }
            // Redraws at once so hidden mode, or the new mode's first frame, shows without waiting
            // for an animator update.
            invalidate();
        }

        private void cancelAll() {
            onDone = null;
            ValueAnimator[] all = { sweepAnim, ringAnim, checkAnim, burstAnim };
            for (ValueAnimator a : all) if (a != null) a.cancel();
            sweepAnim = ringAnim = checkAnim = burstAnim = null;
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (mode == MODE_SWEEP && sweepAnim == null) startSweep();
            else if (mode == MODE_RING && ringAnim == null) startRing();
        }

        @Override protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            if (sweepAnim != null) { sweepAnim.cancel(); sweepAnim = null; }
            if (ringAnim != null) { ringAnim.cancel(); ringAnim = null; }
        }

        private void startSweep() {
            sweepAnim = ValueAnimator.ofFloat(0f, 1f);
            // A 3.4 s cycle of which onDraw paints only the first 38% (about 1.3 s), leaving a
            // pause between sweeps.
            sweepAnim.setDuration(3400);
            sweepAnim.setRepeatCount(ValueAnimator.INFINITE);
            sweepAnim.setInterpolator(new LinearInterpolator());
            sweepAnim.addUpdateListener(a -> { sweepFrac = (float) a.getAnimatedValue(); invalidate(); });
            sweepAnim.start();
        }

        private void startRing() {
            ringAnim = ValueAnimator.ofFloat(0f, 360f);
            // One full turn every 900 ms; linear keeps the rotation speed constant.
            ringAnim.setDuration(900);
            ringAnim.setRepeatCount(ValueAnimator.INFINITE);
            ringAnim.setInterpolator(new LinearInterpolator());
            ringAnim.addUpdateListener(a -> { ringRot = (float) a.getAnimatedValue(); invalidate(); });
            ringAnim.start();
        }

        private void startCheck() {
            checkAnim = ValueAnimator.ofFloat(0f, 1f);
            checkAnim.setDuration(450);
            checkAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            checkAnim.addUpdateListener(a -> { checkFrac = (float) a.getAnimatedValue(); invalidate(); });
            checkAnim.addListener(new AnimatorListenerAdapter() {
                // The check end runs the pending callback, which for setSuccess switches into the
                // burst mode.
                @Override public void onAnimationEnd(Animator a) {
                    // run the pending callback once the check completes
                    if (onDone != null) { Runnable r = onDone; onDone = null; r.run(); }
                }
            });
            checkAnim.start();
        }

        private void startBurst() {
            // Sixteen particles all start at the view's center, each with a random direction, a
            // speed of 60 to 180 dp, a radius of 2 to 5 dp and one of three colors.
            burst = new Particle[16];
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            int[] colors = { 0xFFFFFFFF, 0xFFF0D060, 0xFFD4AF37 };
            for (int i = 0; i < burst.length; i++) {
                Particle d = new Particle();
                d.x = cx; d.y = cy;
                double ang = rnd.nextDouble() * Math.PI * 2;
                float sp = dp(60) + rnd.nextFloat() * dp(120);
                d.vx = (float) (Math.cos(ang) * sp);
                d.vy = (float) (Math.sin(ang) * sp);
                d.r  = dp(2) + rnd.nextFloat() * dp(3);
                d.color = colors[rnd.nextInt(colors.length)];
                burst[i] = d;
            }
            burstAnim = ValueAnimator.ofFloat(0f, 1f);
            burstAnim.setDuration(650);
            burstAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            burstAnim.addUpdateListener(a -> { burstFrac = (float) a.getAnimatedValue(); invalidate(); });
            burstAnim.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator a) {
                    // The burst end runs the onDone that setSuccess forwarded.
                    if (onDone != null) { Runnable r = onDone; onDone = null; r.run(); }
                }
            });
            burstAnim.start();
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (mode == MODE_HIDDEN) return;
            int w = getWidth(), h = getHeight();
            // Zero width means no layout yet, so the clip and the check path are still empty.
            if (w == 0) return;

            if (mode == MODE_SWEEP) {
                // Only render when active (first 38% of the cycle)
                if (sweepFrac > 0.38f) return;
                // Rescales the visible 38% of the cycle to 0..1; e.g. sweepFrac 0.19 gives t 0.5.
                float t = sweepFrac / 0.38f;                     // 0..1
                float bandW = w * 0.32f;
                // The band's left edge runs from -0.45w to 1.45w, starting and ending fully
                // outside the pill; at t 0.5, x = -0.45w + 0.95w = 0.5w.
                float x = -w * 0.45f + (w * 1.9f) * t;           // sweep across pill
                // The bottom edge is shifted 26 dp left of the top, so the band leans diagonally.
                float slant = dp(26);
                canvas.save();
                // Clipping to the rounded rectangle keeps the band inside the pill shape.
                canvas.clipPath(clip);
                sweepPath.reset();
                // The band reaches 10 dp beyond the top and bottom so its slanted ends never show.
                sweepPath.moveTo(x, -dp(10));
                sweepPath.lineTo(x + bandW, -dp(10));
                sweepPath.lineTo(x + bandW - slant, h + dp(10));
                sweepPath.lineTo(x - slant, h + dp(10));
                sweepPath.close();
                // Transparent to about one-third white to transparent across the band; the shader
                // is rebuilt each frame because x moves.
                paint.setShader(new LinearGradient(
                    x, 0, x + bandW, 0,
                    new int[]{ 0x00FFFFFF, 0x55FFFFFF, 0x00FFFFFF },
                    null, Shader.TileMode.CLAMP));
                canvas.drawPath(sweepPath, paint);
                // Clearing the shader lets later modes draw with the plain paint color.
                paint.setShader(null);
                canvas.restore();
            } else if (mode == MODE_RING) {
                // The radius fits the arc inside the shorter side with a 16 dp margin; e.g. 150 px
                // tall at density 2 gives 75 - 32 = 43 px.
                float cx = w / 2f, cy = h / 2f, r = Math.min(w, h) / 2f - dp(16);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(6));
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setShadowLayer(dp(8), 0, 0, 0xFFFFF0C0);
                paint.setColor(Color.WHITE);
                // A 270 degree arc starting at ringRot leaves a 90 degree gap that rotates with
                // it.
                canvas.drawArc(cx - r, cy - r, cx + r, cy + r, ringRot, 270f, false, paint);
                // Glow and fill style are reset so the shared paint starts plain for the next
                // frame or mode.
                paint.setShadowLayer(0, 0, 0, 0);
                paint.setStyle(Paint.Style.FILL);
            } else if (mode == MODE_CHECK) {
                // Draw the check gradually by segment
                measure.setPath(checkPath, false);
                float len = measure.getLength();
                // The strokes are about 23 dp and 48 dp long, about 71 dp in all; at checkFrac 0.5
                // the stop is about 36 dp, so the first stroke is complete and about 12 dp of the
                // second shows.
                float stop = len * checkFrac;
                Path seg = new Path();
                measure.getSegment(0, stop, seg, true);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(9));
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setShadowLayer(dp(8), 0, 0, 0xFFFFF0C0);
                paint.setColor(Color.WHITE);
                canvas.drawPath(seg, paint);
                paint.setShadowLayer(0, 0, 0, 0);
                paint.setStyle(Paint.Style.FILL);
            } else if (mode == MODE_BURST && burst != null) {
                float f = burstFrac;
                // Particles travel out from center; alpha fades with progress.
                float travel = f * 0.65f;
                for (Particle d : burst) {
                    float px = d.x + d.vx * travel;
                    float py = d.y + d.vy * travel;
                    paint.setColor(d.color);
                    // Alpha falls from 255 to 0 and the radius shrinks to half; at f 0.5 that is
                    // alpha 127 and 0.75 of the radius.
                    paint.setAlpha((int) (255 * (1f - f)));
                    canvas.drawCircle(px, py, d.r * (1f - f * 0.5f), paint);
                }
                paint.setAlpha(255);
            }
        }
    }
}
