/* Stand-in for the Google Mobile Ads SDK (not served here; ads are not rebuilt). No ad network: every load fails with no fill. */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** Stays empty: no ad is ever filled. */
public class AdView extends View {
    public AdView(Context context) { super(context); }
    public void setAdSize(AdSize size) {}
    public void setAdUnitId(String id) {}
    public void loadAd(AdRequest request) {}

    @Override protected void onMeasure(int widthSpec, int heightSpec) { setMeasuredDimension(0, 0); }
}
