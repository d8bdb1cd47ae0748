/* Stand-in for the Google Mobile Ads SDK (not served here; ads are not rebuilt). No ad network: every load fails with no fill. */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {}
}
