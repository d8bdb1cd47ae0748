/*
 * Manages AdMob banner, interstitial, rewarded interstitial and app-open ads through static state
 * shared by the whole process. Every public entry point first calls isEnabled(), which loads the
 * ad IDs and enabled flag from the asset config once. It then calls ensureInit() to start the SDK
 * once, and posts the ad work to the UI thread. Interstitials depend on a running detail-screen
 * counter. App-open ads use a cached ad, its load time and a showing flag: one foreground event
 * preloads the ad and a later one shows it. Throwables are caught at each layer, and load failures
 * are ignored.
 */
package com.wellevex.app;

import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;

/**
 * Google AdMob ads — config-driven (assets/ads_config.json), with
 * built-in ad unit IDs as fallback when the config can't be read.
 *
 * Formats: Banner (at bottom of activities), Interstitial (every 3rd
 * detail screen), Rewarded Interstitial, App Open (when app returns to
 * foreground; a loaded ad is only shown within 4 hours of loading).
 *
 * Defensive: errors from Google Play Services / AdMob are swallowed,
 * so failures never crash the app.
 */
public class AdManager {

    private static final String CONFIG_FILE = "ads_config.json";
    /**
     * These ID fields stay null until loadConfig() runs. Every use site substitutes a built-in ID
     * when a value is null or empty.
     */
    private static String bannerId = null;
    private static String interstitialId = null;
    private static String rewardedInterstitialId = null;
    private static String appOpenId = null;
    private static boolean enabled = true;
    /**
     * Set before parsing, so a failed read is not retried; the config is attempted once per
     * process.
     */
    private static boolean configLoaded = false;
    private static boolean sdkInit = false;

    /**
     * Counts onDetailOpened() calls since the process started; only multiples of 3 trigger an
     * interstitial.
     */
    private static int detailCount = 0;

    /**
     * Holds a preloaded app-open ad between preloadAppOpen() and showAppOpenIfReady(). It is
     * cleared after the ad is dismissed or fails to show.
     */
    private static com.google.android.gms.ads.appopen.AppOpenAd appOpenAd = null;
    /**
     * Load time in milliseconds. The initial 0 makes any ad count as stale until a real load sets
     * it.
     */
    private static long appOpenLoadTime = 0;
    /**
     * Blocks new app-open attempts while one is on screen.
     */
    private static boolean isShowingAppOpen = false;

    /**
     * Synchronized so that concurrent first callers parse the config only once.
     */
    private static synchronized void loadConfig(android.app.Activity a) {
        if (configLoaded) return;
        configLoaded = true;
        try {
            String j = CatalogStore.readAsset(a, CONFIG_FILE);
            // A missing asset goes through the same catch block as a parse error and gets the same
            // fallback IDs.
            if (j == null) throw new Exception("no ads config");
            org.json.JSONObject o = new org.json.JSONObject(j);
            // Missing keys become empty strings, which the use sites replace with the built-in
            // IDs. A missing "enabled" key counts as true.
            bannerId = o.optString("banner_id", "");
            interstitialId = o.optString("interstitial_id", "");
            rewardedInterstitialId = o.optString("rewarded_interstitial_id", "");
            appOpenId = o.optString("appopen_id", "");
            enabled = o.optBoolean("enabled", true);
        } catch (Throwable t) {
            // Fall back to the built-in ad unit IDs
            bannerId = "YOUR_BANNER_AD_UNIT_ID";
            interstitialId = "YOUR_INTERSTITIAL_AD_UNIT_ID";
            rewardedInterstitialId = "YOUR_REWARDED_INTERSTITIAL_AD_UNIT_ID";
            appOpenId = "YOUR_APP_OPEN_AD_UNIT_ID";
            enabled = true;
        }
    }

    public static boolean isEnabled(android.app.Activity a) {
        try {
            loadConfig(a);
            return enabled;
        } catch (Throwable t) {
            // Anything thrown while loading the config is treated as ads disabled.
            return false;
        }
    }

    private static void ensureInit(android.app.Activity a) {
        if (sdkInit) return;
        // Marked before initialize, so a throwing initialization is not attempted again.
        sdkInit = true;
        try {
            MobileAds.initialize(a.getApplicationContext());
        } catch (Throwable ignore) {
        }
    }

    /** Attach an AdMob banner at the bottom of the activity's
     *  content. Call from onCreate() of any activity you want monetised. */
    public static void attachBanner(final android.app.Activity a) {
        try {
            // The config check comes before SDK init, so disabled ads never start the SDK.
            if (!isEnabled(a)) return;
            ensureInit(a);
            a.runOnUiThread(new Runnable() {
                @Override public void run() { try { doAttachBanner(a); } catch (Throwable ignore) {} }
            });
        } catch (Throwable ignore) {}
    }

    private static void doAttachBanner(final android.app.Activity a) throws Throwable {
        android.view.ViewGroup root = (android.view.ViewGroup) a.findViewById(android.R.id.content);
        // android.R.id.content holds the view set by setContentView as its first child; with no
        // child there is nothing to wrap. A root already tagged "adwrap" is skipped, so calling
        // this twice does not nest banners.
        if (root == null || root.getChildCount() == 0) return;
        // Guard against double-attaching
        if (root.getTag() != null && "adwrap".equals(root.getTag())) return;

        // Remove original content view from root temporarily
        android.view.View originalContent = root.getChildAt(0);
        // The content must be detached before the wrapper can adopt it, because a view can have
        // only one parent.
        root.removeView(originalContent);

        // Wrap original content + banner in a vertical LinearLayout
        android.widget.LinearLayout wrapper = new android.widget.LinearLayout(a);
        wrapper.setOrientation(android.widget.LinearLayout.VERTICAL);

        // Content gets all remaining space
        android.widget.LinearLayout.LayoutParams contentLp = new android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
        // Height 0 with weight 1 lets the content take all the vertical space the banner leaves.
        try { originalContent.setLayoutParams(contentLp); } catch (Throwable ignore) {}
        wrapper.addView(originalContent);

        // Banner below
        android.widget.LinearLayout adWrap = new android.widget.LinearLayout(a);
        adWrap.setOrientation(android.widget.LinearLayout.VERTICAL);
        adWrap.setBackgroundColor(Color.parseColor("#0F172A"));
        adWrap.setGravity(Gravity.CENTER_HORIZONTAL);
        AdView adView = new AdView(a);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId((bannerId != null && !bannerId.isEmpty())
                ? bannerId : "YOUR_BANNER_AD_UNIT_ID");
        android.widget.LinearLayout.LayoutParams bLp = new android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bLp.gravity = Gravity.CENTER_HORIZONTAL;
        adWrap.addView(adView, bLp);
        android.widget.LinearLayout.LayoutParams wLp = new android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wrapper.addView(adWrap, wLp);

        // Put wrapper back at root
        root.addView(wrapper, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The tag is what the early return above checks on later calls.
        root.setTag("adwrap");

        // The request is made only after the banner is in the view hierarchy.
        adView.loadAd(new AdRequest.Builder().build());
    }

    /** Call each time a detail screen opens. Shows an
     *  interstitial on every 3rd open. Safe to call anywhere. */
    public static void onDetailOpened(final android.app.Activity a) {
        try {
            if (!isEnabled(a)) return;
            ensureInit(a);
            detailCount += 1;
            // For example, calls 1 and 2 return here, call 3 loads an interstitial, and call 6
            // does again.
            if (detailCount % 3 != 0) return;
            a.runOnUiThread(new Runnable() {
                @Override public void run() { try { showInterstitialNow(a); } catch (Throwable ignore) {} }
            });
        } catch (Throwable ignore) {
        }
    }

    private static void showInterstitialNow(final android.app.Activity a) throws Throwable {
        // Nothing is cached: each qualifying open loads a new interstitial and shows it as soon as
        // it loads, so a failed load simply skips that turn.
        InterstitialAd.load(a,
                (interstitialId != null && !interstitialId.isEmpty())
                        ? interstitialId : "YOUR_INTERSTITIAL_AD_UNIT_ID",
                new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override public void onAdLoaded(InterstitialAd ad) {
                        try { ad.show(a); } catch (Throwable ignore) {}
                    }
                    @Override public void onAdFailedToLoad(LoadAdError e) {
                        // ad failed: silently do nothing; app stays alive
                    }
                });
    }

    /** Load + show a Rewarded (full-screen) Interstitial ad. Calls
     *  `rewardCallback` when the user earns the reward. If ads are
     *  disabled or an error is thrown while setting up the ad, the
     *  reward callback is executed immediately instead. */
    public static void showRewardedInterstitial(final android.app.Activity a, final Runnable rewardCallback) {
        try {
            // With ads disabled, the reward is granted at once so the caller's feature still
            // works.
            if (!isEnabled(a)) {
                if (rewardCallback != null) rewardCallback.run();
                return;
            }
            ensureInit(a);
            a.runOnUiThread(new Runnable() {
                @Override public void run() {
                    try {
                        loadAndShowRewarded(a, rewardCallback);
                    } catch (Throwable t) {
                        // Setup errors on the UI thread also grant the reward directly.
                        if (rewardCallback != null) rewardCallback.run();
                    }
                }
            });
        } catch (Throwable t) {
            if (rewardCallback != null) rewardCallback.run();
        }
    }

    private static void loadAndShowRewarded(final android.app.Activity a, final Runnable rewardCallback) throws Throwable {
        RewardedInterstitialAd.load(a,
                (rewardedInterstitialId != null && !rewardedInterstitialId.isEmpty())
                        ? rewardedInterstitialId : "YOUR_REWARDED_INTERSTITIAL_AD_UNIT_ID",
                new AdRequest.Builder().build(),
                new RewardedInterstitialAdLoadCallback() {
                    @Override public void onAdLoaded(RewardedInterstitialAd rewardedAd) {
                        try {
                            // These callbacks do nothing. The reward runs only from the
                            // earned-reward listener below, so a dismissal without earning or a
                            // failed load never calls rewardCallback.
                            rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override public void onAdDismissedFullScreenContent() {}
                                @Override public void onAdFailedToShowFullScreenContent(AdError e) {}
                            });
                            rewardedAd.show(a, new OnUserEarnedRewardListener() {
                                @Override public void onUserEarnedReward(RewardItem item) {
                                    try { if (rewardCallback != null) rewardCallback.run(); } catch (Throwable ignore) {}
                                }
                            });
                        } catch (Throwable ignore) {}
                    }
                    @Override public void onAdFailedToLoad(LoadAdError e) {
                        // Ad not loaded — silently do nothing
                    }
                });
    }

    public static void onAppForeground(final android.app.Activity a) {
        try {
            if (!isEnabled(a)) return;
            ensureInit(a);
            // While an app-open ad is displayed, further foreground events are ignored.
            if (isShowingAppOpen) return;
            a.runOnUiThread(new Runnable() {
                @Override public void run() { try { showAppOpenIfReady(a); } catch (Throwable ignore) {} }
            });
        } catch (Throwable ignore) {}
    }

    private static void showAppOpenIfReady(final android.app.Activity a) throws Throwable {
        // Four hours equals 14,400,000 ms. Because the load time starts at 0, no ad counts as
        // ready before a successful load.
        boolean isReady = (System.currentTimeMillis() - appOpenLoadTime) < (4 * 60 * 60 * 1000L);
        // With no fresh ad, this foreground event only starts a preload; a later foreground event
        // can then show it.
        if (appOpenAd == null || !isReady) {
            preloadAppOpen(a);
            return;
        }
        // Set before show() so that overlapping foreground events cannot show the same ad twice.
        isShowingAppOpen = true;
        appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            // After dismissal, the used ad is dropped and the next one preloads right away.
            @Override public void onAdDismissedFullScreenContent() {
                isShowingAppOpen = false;
                appOpenAd = null;
                try { preloadAppOpen(a); } catch (Throwable ignore) {}
            }
            // On a show failure the ad is dropped without preloading; the next foreground event
            // starts a new load.
            @Override public void onAdFailedToShowFullScreenContent(AdError e) {
                isShowingAppOpen = false;
                appOpenAd = null;
            }
            @Override public void onAdShowedFullScreenContent() {
                isShowingAppOpen = true;
            }
        });
        appOpenAd.show(a);
    }

    private static void preloadAppOpen(final android.app.Activity a) throws Throwable {
        String id = (appOpenId != null && !appOpenId.isEmpty())
                ? appOpenId : "YOUR_APP_OPEN_AD_UNIT_ID";
        AdRequest request = new AdRequest.Builder().build();
        // Loads with the application context, and the callback stores the ad in the static field.
        AppOpenAd.load(a.getApplicationContext(), id, request,
            new AppOpenAd.AppOpenAdLoadCallback() {
                @Override public void onAdLoaded(AppOpenAd ad) {
                    // The ad and its timestamp are stored together so the four-hour freshness
                    // check has a matching load time.
                    appOpenAd = ad;
                    appOpenLoadTime = System.currentTimeMillis();
                }
                @Override public void onAdFailedToLoad(LoadAdError error) {
                    // ad failed; silently skip
                }
            });
    }
}
