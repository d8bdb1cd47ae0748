package com.wellevex.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Touch feedback: every screen tap throws a particle burst (sparkles flying
 * outward with gravity + a soft shockwave ring).
 *
 * The effect is a transparent, non-touchable overlay view added to the
 * window decor view, so taps still pass through unchanged.
 *
 * The animation only runs while sparks are alive, then goes idle until the
 * next tap.
 */
public final class TapSparkle {
  private TapSparkle(){}

  /** Attach the touch-sparkle overlay to an activity’s window. Safe to call
   *  more than once; only installs once per decor view. */
  public static void install(Activity a){ install(a, (View) null); }

  /** Like {@link #install(Activity)}, but taps inside {@code noSparklesView}'s
   *  on-screen bounds produce no burst. */
  public static void install(Activity a, View noSparklesView){
    if(a == null) return;
    Window w = a.getWindow();
    if(w == null) return;
    installOnDecor((ViewGroup) w.getDecorView(), noSparklesView);
  }

  /** Attach the touch-sparkle overlay to a Dialog's window. */
  public static void install(Dialog d){
    if(d == null) return;
    Window w = d.getWindow();
    if(w == null) return;
    installOnDecor((ViewGroup) w.getDecorView(), null);
  }

  private static void installOnDecor(final ViewGroup decor, final View noSparklesView){
    if(decor == null) return;
    // Guard against double-install.
    if(decor.findViewWithTag("tap_sparkle_overlay") != null) return;
    final SparkleOverlay o = new SparkleOverlay(decor.getContext());
    o.setTag("tap_sparkle_overlay");
    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    // Added last with MATCH_PARENT, so it covers the window and draws above existing content.
    decor.addView(o, lp);
    // Touch-listener on the decor catches taps and feeds the overlay.
    decor.setOnTouchListener(new View.OnTouchListener(){
      @Override public boolean onTouch(View v, MotionEvent ev){
        int a = ev.getActionMasked();
        if(a == MotionEvent.ACTION_DOWN || a == MotionEvent.ACTION_POINTER_DOWN){
          // The action index makes a second finger's down burst at that finger's position, not the
          // first pointer's.
          int idx = ev.getActionIndex();
          float cx = ev.getX(idx), cy = ev.getY(idx);
          // No burst when the down position is inside the excluded view.
          if(noSparklesView == null || !insideView(noSparklesView, v, cx, cy)){
            o.burst(cx, cy);
          }
        }
        return false; // never consume — the page still gets every tap.
      }
    });
  }

  /** True when (x,y) in {@code v} coordinates falls within {@code target}'s
   *  on-screen bounds. */
  private static boolean insideView(View target, View v, float x, float y) {
    try {
      int[] tl = new int[2], vl = new int[2];
      target.getLocationOnScreen(tl);
      v.getLocationOnScreen(vl);
      // Converts target's screen position into v's coordinates, e.g. target at screen (100,300)
      // and v at (0,50) gives a box starting at (100,250); edges count as inside.
      float lx = tl[0] - vl[0], ly = tl[1] - vl[1];
      return x >= lx && x <= lx + target.getWidth()
          && y >= ly && y <= ly + target.getHeight();
    } catch(Exception e){ return false; }
  }

  /** Transparent, touch-through overlay that draws the particle bursts. */
  static final class SparkleOverlay extends View {
    private static final int[] COLORS = {
      0xFFE9C767, 0xFFD4AF37, 0xFFFFFFFF, 0xFFF5DC9A, 0xFFC39A2E
    };
    /**
     * Drives removal, fade, shrink and ring expansion alike.
     */
    private static final long   LIFE_MS = 620;   // how long a spark lives
    private static final int   PER_BURST = 15;

    private final Paint pt = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random rnd = new Random();
    private final float density;
    private long lastT;
    /**
     * True while a tick is scheduled, so a new burst never starts a second animation chain.
     */
    private boolean running;

    // Particle state — parallel lists, one entry per particle.
    private final List<Float> px = new ArrayList<>(), py = new ArrayList<>(),
                              vx = new ArrayList<>(), vy = new ArrayList<>(),
                              sz = new ArrayList<>();
    private final List<Integer> col = new ArrayList<>();
    private final List<Long> born = new ArrayList<>();
    private final List<Ring> rings = new ArrayList<>();

    /**
     * r0 is the starting radius and r1 the radius reached at the end of LIFE_MS.
     */
    private static final class Ring { float x, y, r0, r1; long born; Ring(float a,float b,float c,float d,long e){x=a;y=b;r0=c;r1=d;born=e;} }

    SparkleOverlay(Context ctx){
      super(ctx);
      density = ctx.getResources().getDisplayMetrics().density;
      // Pure overlay — never swallows a touch.
      setWillNotDraw(false);
      setClickable(false);
      setFocusable(false);
      setFocusableInTouchMode(false);
    }

    /** Spawn a burst at (x,y): particles fly out in all directions + a shockwave. */
    void burst(float x, float y){
      long t = SystemClock.uptimeMillis();
      for(int i = 0; i < PER_BURST; i++){
        double ang = rnd.nextDouble() * Math.PI * 2;
        // Speed is 130 to 460 dp per second, converted to pixels by density.
        float sp = (130 + rnd.nextFloat() * 330) * density;
        px.add(x); py.add(y);
        vx.add((float)(Math.cos(ang) * sp));
        vy.add((float)(Math.sin(ang) * sp) - 70 * density); // small up-pop momentum
        // Core radius is 2.2 to 5.6 dp.
        sz.add((2.2f + rnd.nextFloat() * 3.4f) * density);
        col.add(COLORS[rnd.nextInt(COLORS.length)]);
        born.add(t);
      }
      // A single soft shockwave ring.
      rings.add(new Ring(x, y, 9*density, 48*density, t));
      // Bound the particle list (drop the oldest) so rapid tapping can't blow
      // up the frame cost.
      int cap = 240;
      // The cap of 240 holds 16 full bursts of 15. Newest particles are appended, so trimming the
      // front drops the oldest.
      if(px.size() > cap){
        int drop = px.size() - cap;
        px.subList(0, drop).clear(); py.subList(0, drop).clear();
        vx.subList(0, drop).clear(); vy.subList(0, drop).clear();
        sz.subList(0, drop).clear(); col.subList(0, drop).clear();
        born.subList(0, drop).clear();
      }
      // lastT is reset when the animation starts, so the first dt is not measured across the idle
      // gap.
      if(!running){ running = true; lastT = t; postOnAnimation(tick); }
    }

    private final Runnable tick = new Runnable(){
      @Override public void run(){
        long now = SystemClock.uptimeMillis();
        // Clamp dt at 50ms so a long gap doesn't teleport particles.
        float dt = Math.min(0.05f, (now - lastT) / 1000f);
        lastT = now;
        boolean alive = false;
        // Iterates backwards so removals do not shift indices not yet visited.
        for(int i = px.size()-1; i >= 0; i--){
          if(now - born.get(i) >= LIFE_MS){
            px.remove(i); py.remove(i); vx.remove(i); vy.remove(i);
            sz.remove(i); col.remove(i); born.remove(i);
            continue;
          }
          alive = true;
          // At a 16 ms frame, drag is about 0.96; the 50 ms dt clamp keeps it at 0.88 or above, so
          // it never goes negative.
          float drag = 1f - 2.4f * dt;
          vx.set(i, vx.get(i) * drag);
          vy.set(i, vy.get(i) * drag);
          // Constant downward gravity, scaled by density.
          vy.set(i, vy.get(i) + 150f * density * dt);
          px.set(i, px.get(i) + vx.get(i) * dt);
          py.set(i, py.get(i) + vy.get(i) * dt);
        }
        for(int i = rings.size()-1; i >= 0; i--){
          if(now - rings.get(i).born >= LIFE_MS) rings.remove(i); else alive = true;
        }
        // Invalidates even on the final frame so expired particles are erased from the screen.
        invalidate();
        if(alive) postOnAnimation(this); else running = false;
      }
    };

    @Override protected void onDraw(Canvas c){
      super.onDraw(c);
      long now = SystemClock.uptimeMillis();
      // Shockwave rings behind the particles.
      for(Ring r : rings){
        float k = Math.min(1f, (now - r.born) / (float) LIFE_MS);
        // easeOut makes the ring grow fast at first and slow toward r1.
        float rad = r.r0 + (r.r1 - r.r0) * easeOut(k);
        pt.setStyle(Paint.Style.STROKE);
        pt.setStrokeWidth(3f * density * (1f - 0.5f * k));
        pt.setColor(0xFFD4AF37);
        // Ring alpha falls linearly from 215 to 0 over the ring's life.
        pt.setAlpha((int)(215 * (1f - k)));
        c.drawCircle(r.x, r.y, rad, pt);
      }
      pt.setStyle(Paint.Style.FILL);
      for(int i = 0; i < px.size(); i++){
        float k = Math.min(1f, (now - born.get(i)) / (float) LIFE_MS);
        float fade = 1f - k;
        // Particles shrink to 45% of their size by the end of their life.
        float s = sz.get(i) * (1f - k * 0.55f);
        pt.setColor(col.get(i));
        // Soft outer halo (low alpha) + bright core dot.
        pt.setAlpha((int)(70 * fade));
        c.drawCircle(px.get(i), py.get(i), 2.6f * s, pt);
        pt.setAlpha((int)(255 * fade));
        c.drawCircle(px.get(i), py.get(i), s, pt);
        // Horizontal + vertical sparkle streak through the core; length
        // shrinks as the particle fades.
        float streak = s * 2.1f * fade + 1f;
        pt.setAlpha((int)(190 * fade));
        pt.setStrokeWidth(1.3f * density);
        c.drawLine(px.get(i)-streak, py.get(i), px.get(i)+streak, py.get(i), pt);
        c.drawLine(px.get(i), py.get(i)-streak, px.get(i), py.get(i)+streak, pt);
        pt.setStrokeWidth(0f);
      }
    }

    /**
     * Quadratic ease-out: t=0.5 gives 0.75, t=1 gives 1.
     */
    private static float easeOut(float t){ float u = 1f - t; return 1f - u*u; }
  }
}
