package com.wellevex.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * CursorOverlayView
 * -----------------
 * A whole-screen, transparent, non-clickable overlay that draws a
 * LIQUID-GLASS style "ghost cursor" — a soft radial-gradient glow
 * with a bright core.
 *
 * The view walks a list of screen points one-by-one (like a user
 * tapping each feature in turn):
 *
 *    • glide smoothly from the PREVIOUS stop to the CURRENT stop
 *    • PAUSE there for [#PAUSE_MS] milliseconds, showing the stop's label
 *    • "tap" (scale dip + expanding ripple ring)
 *    • move on to the NEXT stop (straight line)
 *
 * After the last stop the overlay fades out, removes itself and runs
 * the done callback.
 *
 * Usage (from any Activity):
 *
 *    CursorOverlayView.playTour(activity, points, labels, doneCb);
 */
public class CursorOverlayView extends View {

    // ── Timing (all smooth) ──
    /** Time to glide from one stop to the next. */
    private static final long MOVE_MS  = 750;
    /** Pause (and tap feedback) at each stop before moving on. */
    private static final long PAUSE_MS = 650;

    // ── Orb styling (liquid-glass accent blue) ──
    private final Paint mGlowPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCorePaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRipplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelBgPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final float mDensity;

    // ── State ──
    private final WeakReference<Activity> mActivityRef;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Parked far off-screen until startTour moves it onto the first point, so no stray frame shows
     * the orb at the top-left corner.
     */
    private final PointF mCursor = new PointF(-1000f, -1000f);
    private float mCursorScale = 1f;     // tap press animation
    private float mAlpha = 0f;           // fade in/out
    private float mRippleRadius = 0f;   // expanding tap ring
    private float mRippleAlpha = 0f;

    /** Label (short feature name) shown ABOVE the orb at a stop; null = hidden. */
    private String mLabel = null;
    private final RectF mLabelRect = new RectF();

    private List<PointF> mPoints = new ArrayList<>();
    private List<String> mLabels = new ArrayList<>();
    private Runnable mOnDone;

    private ValueAnimator mMoveAnimator;
    private ValueAnimator mRippleAnimator;
    private ValueAnimator mTapAnimator;

    /**
     * Stays -1 until the first move starts; after that it holds the index of the stop being glided
     * to.
     */
    private int mStopIndex = -1;
    private boolean mPlaying = false;

    public CursorOverlayView(Context context, Activity activity) {
        super(context);
        mActivityRef = new WeakReference<>(activity);
        mDensity = context.getResources().getDisplayMetrics().density;

        setClickable(false);
        setFocusable(false);

        // Core: white core with a blue glow
        mCorePaint.setColor(0xFFFFFFFF);
        mCorePaint.setStyle(Paint.Style.FILL);
        // onDraw clears this shadow for the hot center and then restores this exact value, so any
        // change here must be made there too.
        mCorePaint.setShadowLayer(12f * mDensity, 0f, 0f, 0x804E7BFF);

        // Ripple ring
        mRipplePaint.setStyle(Paint.Style.STROKE);
        mRipplePaint.setStrokeWidth(3f * mDensity);
        mRipplePaint.setColor(0xFF7DA2FF);

        // Label pill (semi-transparent dark glass) + bold light text
        mLabelBgPaint.setColor(0xE61A2A6C);
        mLabelTextPaint.setColor(0xFFF5F7FF);
        mLabelTextPaint.setTextSize(13f * mDensity);
        mLabelTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        mLabelTextPaint.setTextAlign(Paint.Align.CENTER);

        // Hint to HW compositor that this layer animates often.
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    // ─── PUBLIC API ────────────────────────────────────────────────

    /**
     * Entry point.
     *
     * @param activity host activity (decor view receives the overlay)
     * @param points   ordered screen coordinates, one per stop
     * @param labels   short feature name per stop (shown above the cursor), or null
     * @param onDone   runnable executed when the tour ends
     */
    public static void playTour(Activity activity,
                                List<PointF> points,
                                List<String> labels,
                                Runnable onDone) {
        // A missing or finishing activity returns without running onDone, unlike the empty-list,
        // low-RAM and failure paths below.
        if (activity == null || activity.isFinishing()) return;
        if (points == null || points.isEmpty()) {
            // Nothing to show — just fire the callback so the tour continues.
            if (onDone != null) {
                // Callback errors are swallowed so a failing onDone cannot crash the caller of
                // playTour.
                try { onDone.run(); } catch (Exception ignored) {}
            }
            return;
        }
        // On a low-RAM device skip the overlay entirely and go straight
        // to whatever follows.
        try {
            // If the low-RAM check itself throws, the tour still plays.
            if (GlassAnim.isLowRam(activity)) {
                if (onDone != null) try { onDone.run(); } catch (Exception ignored) {}
                return;
            }
        } catch (Exception ignored) {}

        try {
            // The activity is passed as both the Context and the weakly held host.
            CursorOverlayView overlay = new CursorOverlayView(activity, activity);
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            // Added on top of the decor view at full size. The view is not clickable and has no
            // touch listener, so touches fall through to the content underneath.
            decor.addView(overlay, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            overlay.startTour(points, labels, onDone);
        } catch (Exception e) {
            // If anything fails to even start, never block the tour.
            if (onDone != null) {
                try { onDone.run(); } catch (Exception ignored) {}
            }
        }
    }

    private void startTour(List<PointF> points, List<String> labels, Runnable onDone) {
        // Both lists are copied, so later changes to the caller's lists do not affect a running
        // tour. The PointF objects themselves are shared, though.
        mPoints  = new ArrayList<>(points);
        // A null labels list becomes empty, so every stop shows no label.
        mLabels  = labels != null ? new ArrayList<>(labels) : new ArrayList<>();
        mOnDone  = onDone;
        mPlaying = true;
        mStopIndex = -1;

        // Spawn orb at the FIRST point (no glide-in from off-screen),
        // then fade in.
        PointF first = mPoints.get(0);
        mCursor.set(first.x, first.y);
        // goToStop(0) glides from the first point to itself. The first pause therefore begins 350
        // ms fade + 750 ms still move = 1100 ms after start.
        animateAlphaTo(1f, 350, () -> goToStop(0));
    }

    // ─── STOP-BY-STOP TOUR ─────────────────────────────────────────

    private void goToStop(int index) {
        // The tour ends early if it was stopped or the view has left the window.
        if (!mPlaying || !isAttachedToWindow()) { finishTour(); return; }

        if (index >= mPoints.size()) { finishTour(); return; }
        mStopIndex = index;
        PointF target = mPoints.get(index);
        // The start is captured when the move begins, so each glide starts from wherever the orb
        // actually is.
        final float sx = mCursor.x, sy = mCursor.y;

        cancelAnimator(mMoveAnimator);
        mMoveAnimator = ValueAnimator.ofFloat(0f, 1f);
        mMoveAnimator.setDuration(MOVE_MS);
        mMoveAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mMoveAnimator.addUpdateListener(anim -> {
            float t = (Float) anim.getAnimatedValue();
            // Straight-line interpolation. For example, from (100,200) to (300,200) at t = 0.5 the
            // orb is at (200,200).
            mCursor.set(sx + (target.x - sx) * t, sy + (target.y - sy) * t);
            invalidate();
        });
        mMoveAnimator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                pauseAtStop(index);
            }
            // A cancelled move does not advance the tour; dismiss() and
            // onDetachedFromWindow() handle cleanup. Intentionally empty.
            @Override public void onAnimationCancel(Animator animation) {
            }
        });
        mMoveAnimator.start();
    }

    private void pauseAtStop(int index) {
        // This is also reached when a move is cancelled, because Animator.cancel() calls
        // onAnimationEnd too. This check stops a stopped tour from pausing and advancing.
        if (!mPlaying) return;
        // Show this feature's short name above the cursor for the whole pause.
        mLabel = (index < mLabels.size()) ? mLabels.get(index) : null;
        // Tap feedback
        playRipple();
        playTap();
        invalidate();
        // Each stop takes MOVE_MS + PAUSE_MS = 1400 ms. The 600 ms ripple and the 420 ms tap both
        // finish inside the 650 ms pause.
        mHandler.postDelayed(() -> {
            // The check matters because finishTour clears mPlaying without removing this posted
            // callback.
            if (!mPlaying) return;
            mLabel = null;   // hide label before moving to the next stop
            goToStop(index + 1);
        }, PAUSE_MS);
    }

    // ─── TAP FEEDBACK: RIPPLE + SQUEEZE ────────────────────────────

    private void playRipple() {
        cancelAnimator(mRippleAnimator);
        // The ring grows to 46 dp; at density 3 that is 138 px.
        final float maxR = 46f * mDensity;
        mRippleAnimator = ValueAnimator.ofFloat(0f, 1f);
        mRippleAnimator.setDuration(600);
        mRippleAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mRippleAnimator.addUpdateListener(anim -> {
            float t = (Float) anim.getAnimatedValue();
            mRippleRadius = maxR * t;
            // The ring fades as it grows: at t = 0.5 it is 23 dp wide and at half alpha.
            mRippleAlpha  = 1f - t;
            invalidate();
        });
        mRippleAnimator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                mRippleAlpha = 0f;
                invalidate();
            }
        });
        mRippleAnimator.start();
    }

    private void playTap() {
        cancelAnimator(mTapAnimator);
        // Squeezes to 82% of full size at mid-animation and springs back.
        mTapAnimator = ValueAnimator.ofFloat(1f, 0.82f, 1f);
        mTapAnimator.setDuration(420);
        mTapAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mTapAnimator.addUpdateListener(anim -> {
            mCursorScale = (Float) anim.getAnimatedValue();
            invalidate();
        });
        mTapAnimator.start();
    }

    // ─── FADE IN / OUT ─────────────────────────────────────────────

    private void animateAlphaTo(float target, long duration, Runnable end) {
        // Starts from the current alpha, so a fade-out begun mid fade-in does not jump.
        ValueAnimator a = ValueAnimator.ofFloat(mAlpha, target);
        a.setDuration(duration);
        a.addUpdateListener(anim -> {
            mAlpha = (Float) anim.getAnimatedValue();
            invalidate();
        });
        if (end != null) {
            a.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    // This animator is kept in no field, so dismiss() and onDetachedFromWindow()
                    // never cancel it. end runs when the duration elapses.
                    end.run();
                }
            });
        }
        a.start();
    }

    private void finishTour() {
        // With mPlaying already false, this only removes the view: no fade and no onDone. A tour
        // that ends normally therefore runs onDone exactly once.
        if (!mPlaying) { removeSelf(); return; }
        mPlaying = false;
        mLabel = null;   // never leave a stale feature label on screen
        animateAlphaTo(0f, 300, () -> {
            removeSelf();
            if (mOnDone != null) {
                try { mOnDone.run(); } catch (Exception ignored) {}
            }
        });
    }

    /** Stop everything immediately and remove the overlay. Safe. */
    public void dismiss() {
        // Clearing mPlaying first sends finishTour down its immediate-removal branch, so dismiss()
        // never runs onDone.
        mPlaying = false;
        mHandler.removeCallbacksAndMessages(null);
        cancelAnimator(mMoveAnimator);
        cancelAnimator(mRippleAnimator);
        cancelAnimator(mTapAnimator);
        finishTour();
    }

    private void removeSelf() {
        try {
            // The parent may already be gone if removal happened earlier.
            if (getParent() instanceof ViewGroup) {
                ((ViewGroup) getParent()).removeView(this);
            }
        } catch (Exception ignored) {}
    }

    private void cancelAnimator(ValueAnimator a) {
        if (a != null) { try { a.cancel(); } catch (Exception ignored) {} }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Guarantee no callbacks / no stuck state on teardown or activity death.
        mPlaying = false;
        // A null token removes every pending post, including the pause-then-advance callback.
        mHandler.removeCallbacksAndMessages(null);
        cancelAnimator(mMoveAnimator);
        cancelAnimator(mRippleAnimator);
        cancelAnimator(mTapAnimator);
        super.onDetachedFromWindow();
    }

    // ─── DRAWING ───────────────────────────────────────────────────

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // At near-zero fade nothing is drawn, which also covers the moment before the fade-in
        // starts.
        if (mAlpha <= 0.01f) return;

        canvas.save();
        // The fade also scales everything about the cursor, so the orb grows in and shrinks out.
        // At alpha 0.5 it is drawn at half size.
        canvas.scale(mAlpha, mAlpha, mCursor.x, mCursor.y);

        float cx = mCursor.x;
        float cy = mCursor.y;

        // ── Tap ripple ring ──
        if (mRippleAlpha > 0.01f && mRippleRadius > 1f) {
            // The ring alpha is multiplied by the fade. For example, ripple 0.5 at full fade gives
            // 127.
            mRipplePaint.setAlpha((int) (mRippleAlpha * 255f * mAlpha));
            canvas.drawCircle(cx, cy, mRippleRadius, mRipplePaint);
        }

        // ── Soft outer glow (radial gradient) ──
        float outerR = 30f * mDensity * mCursorScale;
        // A new gradient is needed each frame because the center and radius change with the cursor
        // and the tap scale.
        RadialGradient glow = new RadialGradient(
                cx, cy, outerR,
                new int[]{ 0xB34E7BFF, 0x664E7BFF, 0x004E7BFF },
                new float[]{ 0f, 0.45f, 1f },
                Shader.TileMode.CLAMP);
        mGlowPaint.setShader(glow);
        canvas.drawCircle(cx, cy, outerR, mGlowPaint);
        // The shader is cleared so the paint holds no stale gradient between frames.
        mGlowPaint.setShader(null);

        // ── Bright core ──
        float coreR = 9f * mDensity * mCursorScale;
        canvas.drawCircle(cx, cy, coreR, mCorePaint);
        // Small hot center
        mCorePaint.setShadowLayer(0f, 0f, 0f, 0);
        canvas.drawCircle(cx, cy, coreR * 0.45f, mCorePaint);
        mCorePaint.setShadowLayer(12f * mDensity, 0f, 0f, 0x804E7BFF);

        // ── Small floating label above the orb (feature name) ──
        if (mLabel != null && !mLabel.isEmpty()) {
            float padX = 12f * mDensity, padY = 8f * mDensity;
            float textW = mLabelTextPaint.measureText(mLabel);
            Paint.FontMetrics fm = mLabelTextPaint.getFontMetrics();
            float textH = fm.descent - fm.ascent;
            float boxH = textH + padY * 2f;
            float boxW = textW + padX * 2f;
            // The min is applied before the max, so a pill wider than the screen less its 16 dp
            // margins stays pinned 8 dp from the left edge.
            float lx = cx;
            // Keep the pill fully on-screen horizontally.
            lx = Math.max(8f * mDensity + boxW / 2f,
                    Math.min(lx, getWidth() - boxW / 2f - 8f * mDensity));
            // The pill's bottom sits 44 dp above the center, scaled with the tap squeeze.
            float top = cy - 44f * mDensity * mCursorScale - boxH;
            // Example at density 2 with cy = 100 and boxH = 60: top = 100 - 88 - 60 = -48, which
            // is below 16, so the pill moves to 180.
            if (top < 8f * mDensity) top = cy + 40f * mDensity; // flip below if no room
            mLabelRect.set(lx - boxW / 2f, top, lx + boxW / 2f, top + boxH);
            canvas.drawRoundRect(mLabelRect, 14f * mDensity, 14f * mDensity, mLabelBgPaint);
            // ascent is negative, so this baseline places the text just under the top padding.
            canvas.drawText(mLabel, lx, top + padY - fm.ascent, mLabelTextPaint);
        }

        // The label was drawn inside the scaled canvas, so it fades and shrinks with the orb.
        canvas.restore();
    }
}
