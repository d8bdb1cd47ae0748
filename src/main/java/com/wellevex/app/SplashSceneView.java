package com.wellevex.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.Random;

/**
 * ══════════════════════════════════════════════════════════════════
 *  Splash backdrop drawn on a Canvas.
 *
 *  What it draws:
 *   1. Three soft ambient blooms (gold / navy / gold) that slowly
 *      breathe and drift, wrapping around the edges. Kept very
 *      low-alpha so the logo stays the hero.
 *   2. 44 twinkling stars in three depth layers with sine-wave
 *      twinkle and an upward drift; larger stars get a soft glow.
 *
 *  Everything is driven by a single ValueAnimator tick → one
 *  invalidate() per frame.
 * ══════════════════════════════════════════════════════════════════
 */
public class SplashSceneView extends View {

    // ── tweakables ───────────────────────────────────────────────
    private static final int   STAR_COUNT   = 44;
    private static final int   NEBULA_COUNT = 3;

    /** A single drifting star. */
    private static class Star {
        float x, y;           // current position
        float vx, vy;         // velocity (per animator tick)
        float radius;         // base size
        float baseAlpha;      // resting brightness
        float twinklePhase;   // sine phase offset
        float twinkleSpeed;   // sine frequency
        int   color;          // ice-blue / gold / cream tint
    }

    /** A soft ambient colour bloom. */
    private static class Orb {
        float x, y;
        float radius;
        float baseAlpha;
        int   color;
        float breathePhase;
        float breatheSpeed;
        float driftX, driftY; // slow per-orb drift
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Star[] stars = new Star[STAR_COUNT];
    private final Orb[]  orbs  = new Orb[NEBULA_COUNT];
    private final Random rnd   = new Random();

    private ValueAnimator anim;
    private int w, h;
    private long startMs;

    public SplashSceneView(Context c, AttributeSet a) { super(c, a); }

    @Override
    protected void onSizeChanged(int nw, int nh, int ow, int oh) {
        super.onSizeChanged(nw, nh, ow, oh);
        // This runs again on every resize or rotation. Positions are reseeded for the new size and
        // the twinkle clock restarts, but start() keeps the running animator.
        w = nw; h = nh;
        startMs = System.currentTimeMillis();
        populate();
        start();
    }

    /** Seed the stars + orbs once we know our size. */
    private void populate() {
        // Stars — tint choice is keyed to the depth band.
        final int ice   = 0xFF9FB8FF;
        final int gold  = 0xFFD4AF37;
        final int cream = 0xFFFFF3D6;

        for (int i = 0; i < STAR_COUNT; i++) {
            Star s = new Star();
            // i % 3 splits 44 stars into 15 far, 15 mid and 14 near, with depthScale 1/3, 2/3 and
            // 1.
            int depth = i % 3;            // 0 far · 1 mid · 2 near
            s.x = rnd.nextFloat() * Math.max(w, 1);
            s.y = rnd.nextFloat() * Math.max(h, 1);
            float depthScale = (depth + 1) / 3f;          // 0.33 → 1.0
            s.vx = (rnd.nextFloat() - 0.5f) * 0.5f * depthScale;
            s.vy = -(0.12f + rnd.nextFloat() * 0.5f) * depthScale; // drift UP
            // Near stars get a radius of about 1.9 to 5.4 px and far ones about 1.1 to 3.2 px, so
            // only some far stars pass the 2.6 glow threshold in onDraw.
            s.radius = (1.2f + rnd.nextFloat() * 2.2f) * (depthScale + 0.6f);
            // Resting alpha is about 0.13 to 0.23 for far stars and 0.18 to 0.48 for near ones.
            s.baseAlpha = 0.10f + rnd.nextFloat() * 0.30f * depthScale + (depthScale * 0.08f);
            s.twinklePhase = rnd.nextFloat() * 6.28f;
            s.twinkleSpeed = 0.6f + rnd.nextFloat() * 1.8f;
            s.color = (depth == 0) ? ice : (depth == 1) ? gold : cream;
            stars[i] = s;
        }

        // Orbs — gold at the sides, navy in the middle.
        final int navy = 0xFF2A3F8F;
        float[] orbX  = { 0.20f, 0.50f, 0.80f };
        float[] orbY  = { 0.25f, 0.50f, 0.75f };
        for (int i = 0; i < NEBULA_COUNT; i++) {
            Orb o = new Orb();
            o.x = w * orbX[i];
            o.y = h * orbY[i];
            // The radius is 28% to 46% of the shorter side. On a 1080×2340 view that is about 302
            // to 497 px.
            o.radius = Math.min(w, h) * (0.28f + rnd.nextFloat() * 0.18f);
            o.baseAlpha = 0.05f + rnd.nextFloat() * 0.05f;   // very soft
            o.breathePhase = rnd.nextFloat() * 6.28f;
            o.breatheSpeed = 0.35f + rnd.nextFloat() * 0.3f;
            o.driftX = (rnd.nextFloat() - 0.5f) * 0.35f;
            o.driftY = (rnd.nextFloat() - 0.5f) * 0.25f;
            o.color = (i == 1) ? navy : gold;
            orbs[i] = o;
        }
    }

    private void start() {
        if (anim != null) return;
        anim = ValueAnimator.ofFloat(0f, 1f);
        // The animator serves only as a frame tick; its animated value is never read. Motion is
        // added per tick, so drift speed follows the frame rate.
        anim.setDuration(120_000);            // long loop, never visibly resets
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        anim.addUpdateListener(a -> {
            // advance stars (with wrap so they keep streaming)
            for (Star s : stars) {
                s.x += s.vx;
                s.y += s.vy;
                // Stars leaving the top or the sides restart just below the bottom at a random x.
                // No bottom check is needed because vy is always negative.
                if (s.y < -14f || s.x < -14f || s.x > w + 14) {
                    s.x = rnd.nextFloat() * Math.max(w, 1);
                    s.y = h + 12;             // re-enter from bottom
                }
            }
            // drift orbs
            for (Orb o : orbs) {
                o.x += o.driftX;
                o.y += o.driftY;
                // An orb wraps only once it is fully off-screen, then reappears just beyond the
                // opposite edge.
                if (o.x < -o.radius)      o.x = w + o.radius;
                if (o.x > w + o.radius)   o.x = -o.radius;
                if (o.y < -o.radius)      o.y = h + o.radius;
                if (o.y > h + o.radius)   o.y = -o.radius;
            }
            invalidate();
        });
        anim.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // This is seconds since the last size change. It drives twinkle and breathing
        // independently of the animator's fraction.
        float t = (System.currentTimeMillis() - startMs) / 1000f;

        // ── 1. soft ambient colour blooms ─────────────────────────
        for (Orb o : orbs) {
            // breathe: alpha gently oscillates 0.5× → 1.0× of base
            float breathe = 0.75f + 0.25f * (float) Math.sin(t * o.breatheSpeed + o.breathePhase);
            // Alpha runs from 0.05×0.5×255 ≈ 6 up to 0.10×1.0×255 ≈ 25.
            int a = (int) (o.baseAlpha * breathe * 255f);
            // This puts the computed alpha in the top byte over the orb's RGB. The gradient fades
            // to fully transparent at the rim.
            int argb = (o.color & 0x00FFFFFF) | (a << 24);
            RadialGradient g = new RadialGradient(o.x, o.y, o.radius,
                    argb, 0x00000000, Shader.TileMode.CLAMP);
            paint.setShader(g);
            canvas.drawCircle(o.x, o.y, o.radius, paint);
        }
        // Clearing the shader makes the star circles draw in a flat colour.
        paint.setShader(null);

        // ── 2. drifting twinkling stars ───────────────────────────
        for (Star s : stars) {
            float twinkle = 0.7f + 0.3f * (float) Math.sin(t * s.twinkleSpeed + s.twinklePhase);
            paint.setColor(s.color);
            paint.setAlpha((int) (s.baseAlpha * twinkle * 255f));
            // base dot
            canvas.drawCircle(s.x, s.y, s.radius, paint);
            // soft outer glow for the larger (nearer) stars
            if (s.radius > 2.6f) {
                // The glow uses 70/255 of the dot's alpha, about 27%.
                paint.setAlpha((int) (s.baseAlpha * twinkle * 70f));
                canvas.drawCircle(s.x, s.y, s.radius * 2.6f, paint);
            }
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        // Nulling anim lets start() build a fresh animator if the view is sized again later.
        if (anim != null) { anim.cancel(); anim = null; }
        super.onDetachedFromWindow();
    }
}
