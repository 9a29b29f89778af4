// Stand-in for the Google Mobile Ads SDK's AdView, a banner view (the ads SDK is not rebuilt here and
// there is no ad server): loadAd loads nothing, so the view stays empty and takes no room.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void loadAd(AdRequest request) {
        Log.i("AdView", "no ad for " + adUnitId + " (" + adSize + ", " + request + "): ads are not served here");
    }
}
