/*
 * Draws a looping animated scene on a custom View: a glow and shadow, an open book, a rocking cap,
 * four items orbiting on an ellipse, and dots drifting upward. An endless animator started in
 * onAttachedToWindow advances the phase t on each update. It also eases the shared offset
 * curX/curY toward the sum of accelerometer tilt and touch drag, moves the particles and requests
 * a redraw. onSensorChanged and onTouchEvent only write tiltX/tiltY and touchX/touchY, while
 * onDraw reads curX/curY and t and passes them to the drawing helpers. All helpers share one Paint
 * and one Path, so shader, alpha, style and text alignment are put back after the steps that
 * change them.
 */
package com.wellevex.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import java.util.Random;

/**
 * Animated hero scene: an open book with rising sparkle dots, a glossy
 * graduation cap above it and orbiting math symbols plus a pencil.
 *
 * Motion sources:
 *   - Auto-idle: gentle Y bob + particle drift driven by a loop animator.
 *   - Touch:     drag offsets the scene, springing back on release ("parallax").
 *   - Accelerometer: subtle tilt response while the device is held (silently
 *                ignored if there is no sensor — then only touch drives motion).
 *
 * Renders with software-drawn gradients (no bitmaps, no external assets).
 */
public class HeroSceneView extends View implements SensorEventListener {

    /**
     * One sparkle dot: x and y are fractions of the view size, speed is the upward drift per
     * animator update before the 0.016 factor, r is a radius in dp and a is an opacity from 0 to
     * 1.
     */
    private static class Particle {
        float x, y;       // 0..1 normalized
        float speed;
        float r;
        float a;
    }

    /**
     * Shared by every draw step; a set shader overrides the colour of fills, so each gradient draw
     * clears it again with setShader(null).
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path  path  = new Path();
    private final Random rnd  = new Random();

    /**
     * Animation phase in radians from 0 to 2π, written by the clock and read by every moving part
     * of the drawing.
     */
    private float t    = 0f;
    /**
     * Accelerometer offset in px, smoothed in onSensorChanged, with targets of at most ±22dp
     * horizontally and ±14dp vertically.
     */
    private float tiltX = 0f, tiltY = 0f;
    /**
     * Offset actually used for drawing; it trails tilt plus touch, closing 8% of the gap on each
     * clock update.
     */
    private float curX = 0f, curY = 0f;
    /**
     * Drag offset in px, limited to ±30dp by ±20dp while dragging and animated back to zero on
     * release.
     */
    private float touchX = 0f, touchY = 0f;

    /**
     * Nine dots, seeded once in the constructor and then recycled in place rather than
     * reallocated.
     */
    private final Particle[] particles = new Particle[9];
    private ValueAnimator clock;
    /**
     * Kept in a field so a new ACTION_DOWN can cancel a running release animation and touch
     * control takes over at once.
     */
    private ValueAnimator springBack;
    /**
     * Pointer position at ACTION_DOWN; drag offsets are measured from here.
     */
    private float downX, downY;
    private SensorManager sensors;

    public HeroSceneView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        // initial particle seeds
        for (int i = 0; i < particles.length; i++) {
            particles[i] = new Particle();
            particles[i].x = rnd.nextFloat();
            particles[i].y = rnd.nextFloat();
            // Speeds fall in 0.02..0.07, radii in 1.5..4 dp and opacities in 0.15..0.5, so the
            // dots differ in pace, size and brightness.
            particles[i].speed = 0.02f + rnd.nextFloat() * 0.05f;
            particles[i].r = 1.5f + rnd.nextFloat() * 2.5f;
            particles[i].a = 0.15f + rnd.nextFloat() * 0.35f;
        }
    }

    /**
     * Converts dp to px; at density 2, dp(30) gives 60.
     */
    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // accelerometer
        sensors = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        // Without a sensor service or an accelerometer no listener is registered and tiltX/tiltY
        // stay 0, so only touch moves the scene.
        if (sensors != null) {
            Sensor accel = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // The UI rate is enough because readings are smoothed twice, here and in the clock.
            if (accel != null) sensors.registerListener(this, accel, SensorManager.SENSOR_DELAY_UI);
        }
        // main animation clock (4.2s loop)
        clock = ValueAnimator.ofFloat(0f, (float)(Math.PI * 2));
        // One full 0..2π cycle of t every 4.2 s; the linear interpolator keeps t proportional to
        // time, so sin(t) gives an even bob.
        clock.setDuration(4200);
        clock.setRepeatCount(ValueAnimator.INFINITE);
        clock.setInterpolator(new LinearInterpolator());
        clock.addUpdateListener(a -> {
            t = (float) a.getAnimatedValue();
            // lag onto target
            float lerp = 0.08f;
            // Exponential easing: with a target of 20px and cur at 0, cur becomes 1.6, then about
            // 3.07, approaching 20 without overshoot.
            curX += (tiltX + touchX - curX) * lerp;
            curY += (tiltY + touchY - curY) * lerp;
            // drift particles upward
            for (Particle p : particles) {
                // Fixed step per update, not scaled by elapsed time: speed 0.05 moves 0.0008 of
                // the height per update, so about 1375 updates cover the 1.1 travel.
                p.y -= p.speed * 0.016f;
                // Wraps from just past the top to just past the bottom in a new random column, so
                // dots enter and leave off-screen.
                if (p.y < -0.05f) { p.y = 1.05f; p.x = rnd.nextFloat(); }
            }
            // Each update requests a redraw, so onDraw runs at the animator's frame rate.
            invalidate();
        });
        clock.start();
    }

    @Override protected void onDetachedFromWindow() {
        // Stops sensor delivery and the endless animator once the view leaves the window; a later
        // attach builds a new clock.
        if (sensors != null) { try { sensors.unregisterListener(this); } catch (Exception ignored) {} }
        if (clock != null) { clock.cancel(); clock = null; }
        super.onDetachedFromWindow();
    }

    /**
     * Gravity along x is divided by 6 and along y by 9, clamped to ±1, scaled to ±22dp and ±14dp,
     * then low-pass filtered by 15% per event. Example: values[0] = 3 gives gx = -0.5 and a target
     * of -11dp, and tiltX moves 15% of the way there.
     */
    @Override public void onSensorChanged(SensorEvent e) {
        // accelerometer gravity components on x/y, normalized to a tilt factor
        float gx = -e.values[0] / 6f, gy = -e.values[1] / 9f;
        // clamp to [-1,1] then scale to hero-space px
        gx = Math.max(-1f, Math.min(1f, gx));
        gy = Math.max(-1f, Math.min(1f, gy));
        // A smaller k gives a steadier but slower response; the clock's own 8% easing smooths the
        // result again.
        float k = 0.15f;
        tiltX += (gx * dp(22) - tiltX) * k;
        tiltY += (gy * dp(14) - tiltY) * k;
    }
    /**
     * Accuracy changes are not used.
     */
    @Override public void onAccuracyChanged(Sensor s, int a) {}

    @Override public boolean onTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Remembers the drag origin and cancels any running spring, so it stops writing
                // touchX/touchY.
                downX = e.getX(); downY = e.getY();
                if (springBack != null) springBack.cancel();
                // Returning true on DOWN is what makes the view receive the following MOVE and UP
                // events.
                return true;
            case MotionEvent.ACTION_MOVE:
                // scale offset with drag distance (capped)
                touchX = clamp((e.getX() - downX) * 0.25f, -dp(30), dp(30));
                touchY = clamp((e.getY() - downY) * 0.25f, -dp(20), dp(20));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // ease the touch offset back to zero
                springBack = ValueAnimator.ofFloat(1f, 0f);
                // The end-of-drag values are captured so the spring scales from there: f runs from
                // 1 to 0 over 600 ms, and a 40px offset passes 20px at f = 0.5.
                final float sx = touchX, sy = touchY;
                springBack.setDuration(600);
                springBack.setInterpolator(new AccelerateDecelerateInterpolator());
                springBack.addUpdateListener(a -> {
                    float f = (float) a.getAnimatedValue();
                    touchX = sx * f;
                    touchY = sy * f;
                });
                springBack.start();
                return true;
        }
        // Any other action value gets the default handling.
        return super.onTouchEvent(e);
    }

    /**
     * Bounds v to [lo, hi]; lo must not exceed hi.
     */
    private float clamp(float v, float lo, float hi) { return Math.max(lo, Math.min(hi, v)); }

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        float w = getWidth(), h = getHeight();
        // Nothing is drawn until layout gives the view a size.
        if (w == 0 || h == 0) return;

        float cx = w / 2f;
        // The book sits a little below centre, at 58% of the height, leaving room for the cap
        // above it.
        float bookCy = h * 0.58f;
        // Shared bob of ±9dp, one cycle per clock loop; the book follows it fully, the orbit
        // centre at half and the shadow at 30%.
        float bob = (float) Math.sin(t) * dp(9);

        // background gold radial glow (tilt-parallaxed)
        paint.setShader(new RadialGradient(
                cx + curX * 0.3f, bookCy + curY * 0.3f, dp(150),
                new int[]{ 0x4DD4AF37, 0x04D4AF37 },
                null, Shader.TileMode.CLAMP));
        // Layers follow the offset by different factors (glow 0.3, shadow and book 0.6, orbiters
        // 0.8, cap 1.0), so nearer parts move more and the scene shows depth.
        c.drawCircle(cx + curX * 0.3f, bookCy + curY * 0.3f, dp(150), paint);
        paint.setShader(null);

        // soft shadow beneath the book
        float shadowY = dp(66) + bookCy + bob * 0.3f;
        // The shadow sits 66dp below the book's centre and takes only 30% of the bob, so it barely
        // moves while the book rises and falls.
        paint.setShader(new RadialGradient(
                cx + curX * 0.6f, shadowY, dp(110),
                new int[]{ 0x55000000, 0x00000000 }, null, Shader.TileMode.CLAMP));
        c.drawCircle(cx + curX * 0.6f, shadowY, dp(110), paint);
        paint.setShader(null);

        drawBook(c, cx + curX * 0.6f, bookCy + curY * 0.6f + bob);

        // The cap floats 96dp above the book with its own ±6dp bob at 0.8 times the phase plus 1,
        // so it does not move in step with the book.
        drawCap(c, cx + curX, bookCy - dp(96) + curY + (float) Math.sin(t * 0.8f + 1) * dp(6));

        // floating math symbols + pencil orbiting
        drawOrbiters(c, cx, bookCy + bob * 0.5f, curX, curY);

        // sparkle dots
        for (Particle p : particles) {
            // Colour first, then alpha, because setColor also replaces the alpha.
            paint.setColor(0xFFD4AF37);
            paint.setAlpha((int) (p.a * 255));
            // Fractions are scaled by the view size, with only a horizontal 30% parallax; the
            // radius dp(r)/3 + 1.5 gives 3.5px at density 2 with r = 3.
            c.drawCircle(p.x * w + curX * 0.3f, p.y * h, dp(p.r) / 3f + 1.5f, paint);
        }
        // Restores full opacity so the next frame's glow gradient is not drawn at the last dot's
        // alpha.
        paint.setAlpha(255);
    }

    /**
     * Two mirrored page shapes meet at a spine through cx; each page reaches 30% of the view width
     * outward, and heights are fractions of a fixed 74dp page height.
     */
    private void drawBook(Canvas c, float cx, float cy) {
        float pageW = getWidth() * 0.30f;
        float pageH = dp(74);

        // left page
        path.reset();
        // The outer top corner is higher (-0.28 h) than the spine top (-0.02 h), and quadratic
        // curves bow the edges; the bottom runs from 0.72 h at the spine to 0.44 h at the outer
        // edge.
        path.moveTo(cx - pageW, cy - pageH * 0.28f);
        path.quadTo(cx - pageW * 0.45f, cy - pageH * 0.1f, cx, cy - pageH * 0.02f);
        path.lineTo(cx, cy + pageH * 0.72f);
        path.quadTo(cx - pageW * 0.45f, cy + pageH * 0.6f, cx - pageW, cy + pageH * 0.44f);
        path.close();
        // The gradient runs from the outer edge to the spine, so the page is tinted outside and
        // white at the centre.
        paint.setShader(new LinearGradient(cx - pageW, cy, cx, cy,
                new int[]{ 0xFFE8EEFF, 0xFFFFFFFF }, null, Shader.TileMode.CLAMP));
        c.drawPath(path, paint);
        paint.setShader(null);

        // right page
        path.reset();
        // Same shape as the left page, mirrored by flipping the sign of every horizontal offset.
        path.moveTo(cx + pageW, cy - pageH * 0.28f);
        path.quadTo(cx + pageW * 0.45f, cy - pageH * 0.1f, cx, cy - pageH * 0.02f);
        path.lineTo(cx, cy + pageH * 0.72f);
        path.quadTo(cx + pageW * 0.45f, cy + pageH * 0.6f, cx + pageW, cy + pageH * 0.44f);
        path.close();
        paint.setShader(new LinearGradient(cx, cy, cx + pageW, cy,
                new int[]{ 0xFFFFFFFF, 0xFFD9E4FF }, null, Shader.TileMode.CLAMP));
        c.drawPath(path, paint);
        paint.setShader(null);

        // text lines on each page
        paint.setColor(0xFFB9C8E8);
        paint.setStrokeWidth(dp(2));
        for (int i = 0; i < 3; i++) {
            // Lines at 0.10, 0.26 and 0.42 of the page height, each rising 0.03 h toward the spine
            // to follow the page curve.
            float ly = cy + pageH * (0.1f + i * 0.16f);
            c.drawLine(cx - pageW * 0.82f, ly, cx - pageW * 0.16f, ly - pageH * 0.03f, paint);
            c.drawLine(cx + pageW * 0.16f, ly - pageH * 0.03f, cx + pageW * 0.82f, ly, paint);
        }

        // spine + gold base line
        paint.setColor(0xFF8FA3D8);
        paint.setStrokeWidth(dp(3));
        // The spine matches the shared edge of both page paths, from -0.02 h to 0.72 h.
        c.drawLine(cx, cy - pageH * 0.02f, cx, cy + pageH * 0.72f, paint);
        paint.setColor(0xFFD4AF37);
        paint.setStrokeWidth(dp(3.5f));
        float cardY = cy + pageH * 0.8f;
        // The base line sits below the spine end, at 0.8 h, and spans 90% of each page width.
        c.drawLine(cx - pageW * 0.9f, cardY, cx + pageW * 0.9f, cardY, paint);
    }

    private void drawCap(Canvas c, float cx, float cy) {
        // glow halo
        paint.setShader(new RadialGradient(cx, cy, dp(80),
                new int[]{ 0x66D4AF37, 0x00D4AF37 }, null, Shader.TileMode.CLAMP));
        c.drawCircle(cx, cy, dp(80), paint);
        paint.setShader(null);

        // sin(0.8 t) times 4 rocks the cap between -4 and 4 degrees.
        float rot = (float) Math.sin(t * 0.8f) * 4f;
        // Everything after the halo is drawn between save and restore, so the rotation turns the
        // whole cap about its centre and later drawing stays unrotated.
        c.save();
        c.rotate(rot, cx, cy);
        float topR = dp(66);
        float topY = dp(24);

        // diamond mortarboard
        path.reset();
        // A diamond 132dp wide and 48dp tall forms the board.
        path.moveTo(cx - topR, cy);
        path.lineTo(cx, cy - topY);
        path.lineTo(cx + topR, cy);
        path.lineTo(cx, cy + topY);
        path.close();
        paint.setShader(new LinearGradient(cx - topR, cy, cx + topR, cy,
                new int[]{ 0xFF2A4BD7, 0xFF141F5C }, null, Shader.TileMode.CLAMP));
        c.drawPath(path, paint);
        paint.setShader(null);
        // The same path is stroked in gold as an outline; the style goes back to FILL because
        // later fills share this Paint.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFD4AF37);
        paint.setStrokeWidth(dp(2.5f));
        c.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);

        // cylindrical band under mortarboard
        float rW = dp(30);
        float hyTop = cy + dp(6);
        float hyBot = cy + dp(34);
        paint.setColor(0xFF141F5C);
        // Drawn after the board, so the band covers it from 6dp to 34dp below the centre.
        c.drawRoundRect(cx - rW, hyTop, cx + rW, hyBot, dp(10), dp(10), paint);
        paint.setColor(0xFFD4AF37);
        paint.setStrokeWidth(dp(2.5f));
        c.drawLine(cx - rW, hyTop + dp(4), cx + rW, hyTop + dp(4), paint);

        // button
        paint.setColor(0xFFD4AF37);
        // Button at the board centre, drawn after the band so it stays visible.
        c.drawCircle(cx, cy, dp(5), paint);

        // tassel
        float tasselX = cx + dp(42);
        paint.setStrokeWidth(dp(3.5f));
        // The tassel hangs 42dp right of the centre; its end circle, radius 7dp, is centred 6dp
        // below the cord's end.
        c.drawLine(tasselX, cy - dp(6), tasselX, cy + dp(30), paint);
        c.drawCircle(tasselX, cy + dp(36), dp(7), paint);
        c.restore();
    }

    private void drawOrbiters(Canvas c, float cx, float cy, float parX, float parY) {
        // Orbit radii scale with the view: 40% of the width and 24% of the height.
        float orbitRx = getWidth() * 0.4f;
        float orbitRy = getHeight() * 0.24f;
        // pi, square-root and plus symbols plus one pencil, orbiting the book
        String[] symbols = new String[]{ "π", "√", "+" };
        for (int i = 0; i < 4; i++) {
            // Four items a quarter turn apart, advancing 0.45 radians per radian of t.
            float angle = t * 0.45f + i * (float) (Math.PI / 2);
            float ox = cx + (float) Math.cos(angle) * orbitRx + parX * 0.8f;
            float oy = cy - dp(30) + (float) Math.sin(angle) * orbitRy + parY * 0.8f;
            // depth runs from 0 to 1 with sin(angle). Items on the lower half of the ellipse grow
            // to scale 1.1 and alpha 255. At the top they shrink to scale 0.6 and alpha 114, which
            // suggests a near and a far side.
            float depth = (float) Math.sin(angle) * 0.5f + 0.5f;
            float s = 0.6f + 0.5f * depth;
            int alpha = (int) ((0.45f + 0.55f * depth) * 255);
            // Slot 0 is the pencil; slots 1 to 3 take symbols[0..2].
            if (i == 0) {
                // pencil
                c.save();
                c.translate(ox, oy);
                // 57.3 approximates degrees per radian, so the pencil's x axis follows the orbit
                // angle and its tip points roughly outward.
                c.rotate(angle * 57.3f);
                paint.setColor(0xFFD4AF37);
                paint.setAlpha(alpha);
                // Pencil parts in local coordinates scaled by s: body from -20 to 12dp, dark band
                // to 20dp, tip triangle to 28dp.
                c.drawRoundRect(-dp(20) * s, -dp(5) * s, dp(12) * s, dp(5) * s, dp(3), dp(3), paint);
                paint.setColor(0xFF1A2A6C);
                // Alpha is set again after each setColor, which would otherwise reset it to
                // opaque.
                paint.setAlpha(alpha);
                c.drawRect(dp(12) * s, -dp(5) * s, dp(20) * s, dp(5) * s, paint);
                path.reset();
                path.moveTo(dp(20) * s, -dp(5) * s);
                path.lineTo(dp(28) * s, 0);
                path.lineTo(dp(20) * s, dp(5) * s);
                path.close();
                paint.setColor(0xFFF0D060);
                paint.setAlpha(alpha);
                c.drawPath(path, paint);
                c.restore();
            } else {
                paint.setColor(0xFFD4AF37);
                paint.setAlpha(alpha);
                paint.setTextSize(dp(22) * s);
                paint.setTextAlign(Paint.Align.CENTER);
                // The baseline is pushed down 7dp times s so the glyph sits roughly centred on the
                // orbit point.
                c.drawText(symbols[i - 1], ox, oy + dp(7) * s, paint);
            }
        }
        // Alpha and text alignment are restored for later draws with the shared Paint.
        paint.setAlpha(255);
        paint.setTextAlign(Paint.Align.LEFT);
    }
}
