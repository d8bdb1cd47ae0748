/* Stand-in for the Google Mobile Ads SDK (not served here; ads are not rebuilt). No ad network: every load fails with no fill. */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback cb) {
        LoadAdError.noFill(cb);
    }

    public abstract void show(Activity activity);
}
