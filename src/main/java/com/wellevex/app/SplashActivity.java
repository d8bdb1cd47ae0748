package com.wellevex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.PathInterpolator;

/**
 * ═══════════════════════════════════════════════════════════════════
 *  SplashActivity — cinematic splash
 *  • Blocks tampered / non-genuine builds with a warning dialog
 *  • Saves a referral code passed in the deep link (?ref=CODE)
 *  • Cinematic animations:
 *      1. Floating orbs, staggered
 *      2. Intro dot pops, then bursts to full screen and fades
 *      3. Content area scales in
 *      4. Logo scale + 3-D Y-axis rotation → flat
 *      5. Shimmer sweeps logo once
 *      6. Logo rises 10px upward
 *      7. Title fade+slide up ▸ Tagline fade up ▸ Loader fade (staggered)
 *  After ~2.1s an update check runs, then routes to SubscribeActivity
 *  (first time), OnboardingActivity (first run) or MainActivity.
 * ═══════════════════════════════════════════════════════════════════
 */
public class SplashActivity extends Activity {

    private final Handler routeHandler = new Handler(Looper.getMainLooper());

    /**
     * Every context this activity creates goes through LanguageManager.wrap, so strings and
     * layouts load in the chosen language from the first frame.
     */
    @Override
    protected void attachBaseContext(Context base) { super.attachBaseContext(LanguageManager.wrap(base)); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ⛔ FAKE / TAMPERED APP CHECK — agar ye asli app nahi hai (kisi ne
        // modify karke dobara banai hai), to user ko saaf batao aur aage mat badhne do.
        if (!SecurityManager.isGenuineApp(this)) {
            // The return skips setContentView, so no splash view exists and no routing timer is
            // posted. The dialog is the only way out, and its button finishes the activity.
            showFakeAppBlocked();
            return;
        }

        setContentView(R.layout.activity_splash);
        EdgeToEdgeFix.apply(this);
        TapSparkle.install(this); // tap sparkle feedback

        // ▸ Referral tracking — agar deep link se aaya hai (?ref=CODE),
        //   to uss code ko save kar lo. Fails gracefully if no ref in intent.
        try {
            // getData() is the deep-link URI. It is null on a plain launcher start, so nothing is
            // saved then. An empty ref value is ignored as well.
            Uri intentUri = (getIntent() != null) ? getIntent().getData() : null;
            if (intentUri != null) {
                String ref = intentUri.getQueryParameter("ref");
                if (ref != null && !ref.isEmpty()) ReferralManager.setPendingCode(this, ref);
            }
        } catch (Exception ignored) { /* deep-link issue shouldn't block splash */ }

        // These views are looked up once and captured by the animation lambdas. Only shimmer and
        // the orbs are null-checked, so the rest must exist in activity_splash.
        final View introDot      = findViewById(R.id.intro_dot);
        final View content       = findViewById(R.id.splash_content);
        final View logo          = findViewById(R.id.splash_logo);
        final View shimmer       = findViewById(R.id.splash_shimmer);
        final View title         = findViewById(R.id.splash_title);
        final View tagline       = findViewById(R.id.splash_tagline);
        final View loader        = findViewById(R.id.splash_loader);

        final AccelerateDecelerateInterpolator smooth   = new AccelerateDecelerateInterpolator();
        final PathInterpolator          cinematic = new PathInterpolator(0.22f, 1f, 0.36f, 1f);

        // ── 1. Floating orbs — staggered so they don't all bob in sync.
        try {
            int[] orbIds = {R.id.orb1, R.id.orb2, R.id.orb3};
            for (int i = 0; i < orbIds.length; i++) {
                View orb = findViewById(orbIds[i]);
                if (orb == null) continue;
                Animation a = AnimationUtils.loadAnimation(this, R.anim.float_loop);
                // Offsets are 0, 1100 and 2200 ms for the three orbs. Each orb loads its own
                // Animation because an Animation carries its own start offset.
                a.setStartOffset(i * 1100L);
                orb.startAnimation(a);
            }
        } catch (Exception ignored) {}

        // ── 2. Intro dot · pops then bursts to full screen ──────
        introDot.setScaleX(0.4f);
        introDot.setScaleY(0.4f);
        // Stages 3 to 7 all begin in the burst's end action, about 900 ms in (350 ms pop plus 550
        // ms burst). Their delays count from there: the title starts near 1160 ms and the logo
        // rise near 1800 ms.
        introDot.animate()
                .alpha(1f).scaleX(1.5f).scaleY(1.5f)
                .setDuration(350).setInterpolator(smooth)
                .withEndAction(() -> {
                    // Big light burst → 16× to fill the screen
                    introDot.animate()
                            .scaleX(16f).scaleY(16f).alpha(0f)
                            .setDuration(550).setInterpolator(smooth)
                            .withEndAction(() -> {

                                // ── 3. Content area takes over · scale to reveal ──
                                content.setAlpha(1f);
                                // Content becomes visible only here, once the dot has fully faded,
                                // and then settles from 97% to full size.
                                content.setScaleX(0.97f);
                                content.setScaleY(0.97f);
                                content.animate().scaleX(1f).scaleY(1f)
                                        .setDuration(850).setInterpolator(cinematic)
                                        .start();

                                // ── 4. Logo: scale + 3-D Y-rotation → flat ──
                                logo.setScaleX(0.45f);
                                logo.setScaleY(0.45f);
                                logo.setAlpha(0f);
                                logo.setRotationY(-28f);
                                logo.animate()
                                        .scaleX(1f).scaleY(1f).alpha(1f).rotationY(0f)
                                        .setDuration(850).setInterpolator(cinematic)
                                        .start();

                                // ── 5. Shimmer · short one-shot sweep ──
                                if (shimmer != null) {
                                    try {
                                        shimmer.setAlpha(1f);
                                        Animation sweep = AnimationUtils.loadAnimation(SplashActivity.this, R.anim.shimmer_once);
                                        sweep.setAnimationListener(new Animation.AnimationListener() {
                                            @Override public void onAnimationStart(Animation a) {}
                                            @Override public void onAnimationRepeat(Animation a) {}
                                            @Override public void onAnimationEnd(Animation a) {
                                                // Setting alpha back to 0 hides the shimmer view
                                                // after its single sweep, leaving the logo
                                                // unobscured.
                                                shimmer.setAlpha(0f);
                                            }
                                        });
                                        shimmer.startAnimation(sweep);
                                    } catch (Exception ignored) {}
                                }

                                // ── 6. Logo · rise 10px upward ──
                                logo.postDelayed(() ->
                                        logo.animate().translationY(-10f)
                                                .setDuration(1200).setInterpolator(smooth)
                                                .start(), 900);

                                // ── 7. Text group · staggered reveal ──
                                title.setAlpha(0f);
                                title.setTranslationY(36f);
                                title.animate()
                                        .alpha(1f).translationY(0f)
                                        .setDuration(650).setStartDelay(260)
                                        .setInterpolator(smooth).start();

                                tagline.setAlpha(0f);
                                tagline.animate()
                                        .alpha(1f).setDuration(600).setStartDelay(480)
                                        .start();

                                // The loader's alpha is not reset here, so it fades up from
                                // whatever alpha the layout gives it. The fade ends about 2020 ms
                                // after launch.
                                loader.animate()
                                        .alpha(1f).setDuration(500).setStartDelay(620)
                                        .start();

                            }).start();
                }).start();

        // ── 8. Update check runs at ~2.1s, then proceedToNext() routes onward ──
        // At 2100 ms the reveal has just finished. isFinishing() stops the check from running once
        // the activity is already closing.
        routeHandler.postDelayed(() -> {
            if (isFinishing()) return;
            UpdateManager.checkForUpdate(this, this::proceedToNext);
        }, 2100);
    }

    /**
     * Apply any pending update prompt every time Splash returns to the
     * foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every return to the foreground, including the first start. A prompt queued
        // while the activity was paused therefore still leads on to proceedToNext.
        UpdateManager.consumePending(this, this::proceedToNext);
    }

    @Override
    protected void onDestroy() {
        routeHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void proceedToNext() {
        // Once finish() has run, isFinishing() stays true, so a later callback into this method
        // starts no second screen.
        if (isFinishing()) return;
        // PEHLE subscribe screen (ek baar shown). Uske baad hi onboarding/main.
        // subscribed_shown flag isliye ki har launch pe dobara na dikhe.
        boolean subscribedShown=false;
        try{subscribedShown=getSharedPreferences("psc_settings",MODE_PRIVATE)
                .getBoolean("subscribed_shown",false);}catch(Exception ignored){}
        // This screen only reads subscribed_shown and never writes it. If the prefs read throws,
        // the default false sends the user to SubscribeActivity.
        if(!subscribedShown){
            startActivity(new Intent(this, SubscribeActivity.class));
            // smooth cinematic fade transition
            overridePendingTransition(R.anim.cinematic_in, R.anim.splash_exit);
            finish();
            return;
        }
        // Onboarding state is checked only after the subscribe screen has been seen.
        Class<?> next = OnboardingManager.isDone(this) ? MainActivity.class : OnboardingActivity.class;
        startActivity(new Intent(this, next));
        // smooth cinematic fade transition
        overridePendingTransition(R.anim.cinematic_in, R.anim.splash_exit);
        finish();
    }

    /** Fake/tampered app ke liye — user ko warn karo, app yahi band. */
    private void showFakeAppBlocked() {
        new AlertDialog.Builder(this)
                .setTitle("⚠️ असली App नहीं है")
                .setMessage("Ye BRIGHT LEARNING HUB ki asli app nahi lag rahi — kisi ne isko badal kar dobara banaya hai.\n\nApna data surakshit rakhne ke liye ise turant delete karke sirf official link se download karein:\nbrightlearninghub.example")
                .setPositiveButton("समझ गया", (d, w) -> finish())
                .setCancelable(false)
                .show();
    }
}
