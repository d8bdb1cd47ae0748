/* Stand-in for the Google Mobile Ads SDK (not served here; ads are not rebuilt). No ad network: every load fails with no fill. */
package com.google.android.gms.ads.rewardedinterstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public abstract class RewardedInterstitialAd {
    public static void load(Context context, String adUnitId, AdRequest request, RewardedInterstitialAdLoadCallback cb) {
        LoadAdError.noFill(cb);
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback cb);
    public abstract void show(Activity activity, OnUserEarnedRewardListener listener);
}
