/* Stand-in for the Google Mobile Ads SDK (not served here; ads are not rebuilt). No ad network: every load fails with no fill. */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) { super(code, message); }

    /** Answers a load with no fill, on the main thread, as the SDK answers its callbacks. */
    public static void noFill(final AdLoadCallback<?> cb) {
        new Handler(Looper.getMainLooper()).post(() ->
                cb.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill")));
    }
}
