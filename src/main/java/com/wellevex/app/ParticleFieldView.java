/*
 * Draws 26 softly coloured dots that drift upward and are recycled when they leave the view, using
 * only a Paint on the Canvas. onSizeChanged creates the particles at random positions and starts
 * one repeating ValueAnimator. On every animation frame, the animator moves each particle and
 * redraws, and onDraw paints the current positions. Detaching cancels the animator and clears it,
 * so reattaching after a size has been seen starts a fresh one.
 */
package com.wellevex.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.Random;

/**
 * Lightweight Canvas particle field (no image assets).
 * Soft white/blue/gold dots that drift upward behind glass screens.
 */
public class ParticleFieldView extends View {

    private static class Particle {
        float x, y, vx, vy, r, a;
        int color;
    }

    /**
     * Slots stay null until the first onSizeChanged, which onAttachedToWindow uses as its "sized
     * yet" test.
     */
    private final Particle[] particles = new Particle[26];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random rnd = new Random();
    private ValueAnimator anim;
    private int w, h;

    public ParticleFieldView(Context c, AttributeSet a) {
        super(c, a);
    }

    @Override
    protected void onSizeChanged(int nw, int nh, int ow, int oh) {
        super.onSizeChanged(nw, nh, ow, oh);
        this.w = nw;
        this.h = nh;
        // Each particle gets one colour at creation: opaque white, blue or gold. Its alpha is
        // applied separately at draw time.
        int[] palette = {0xFFFFFFFF, 0xFF7FA8FF, 0xFFD4AF37};
        for (int i = 0; i < particles.length; i++) {
            Particle p = new Particle();
            reset(p, true);
            p.color = palette[rnd.nextInt(3)];
            particles[i] = p;
        }
        start();
    }

    /**
     * With spread, a particle starts anywhere inside the view; otherwise it starts 10px below the
     * bottom edge. Speeds are pixels per frame: vx in [-0.175, 0.175), vy in (-0.6, -0.15], so
     * always upward. The radius is 1.5–4.1 and the alpha is 0.12–0.47.
     */
    private void reset(Particle p, boolean spread) {
        // Math.max keeps the range at least 1px wide before the first real size is known.
        p.x = rnd.nextFloat() * Math.max(w, 1);
        p.y = spread ? rnd.nextFloat() * Math.max(h, 1) : h + 10;
        p.vx = (rnd.nextFloat() - 0.5f) * 0.35f;
        p.vy = -(0.15f + rnd.nextFloat() * 0.45f);
        p.r = 1.5f + rnd.nextFloat() * 2.6f;
        p.a = 0.12f + rnd.nextFloat() * 0.35f;
    }

    private void start() {
        // Guards against stacking a second animator when onSizeChanged and onAttachedToWindow both
        // call start.
        if (anim != null) return;
        // The animated value is never read; the long duration with infinite repeat only serves as
        // a per-frame tick.
        anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(100000);
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        anim.addUpdateListener(a -> {
            for (Particle p : particles) {
                p.x += p.vx;
                p.y += p.vy;
                // The 12px margin is wider than the largest radius (4.1), so a dot is fully
                // off-screen before it respawns at the bottom.
                if (p.y < -12 || p.x < -12 || p.x > w + 12) reset(p, false);
            }
            invalidate();
        });
        anim.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Particle p : particles) {
            paint.setColor(p.color);
            // setColor resets the alpha from the opaque colour, so the alpha must be set
            // afterwards; for example, a=0.3 gives 76.
            paint.setAlpha((int) (p.a * 255));
            canvas.drawCircle(p.x, p.y, p.r, paint);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (particles[0] != null) start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (anim != null) {
            anim.cancel();
            anim = null;
        }
        super.onDetachedFromWindow();
    }
}
