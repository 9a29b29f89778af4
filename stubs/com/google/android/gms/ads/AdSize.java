// Stand-in for the Google Mobile Ads SDK's AdSize (the ads SDK is not rebuilt here): the size in dp of
// a banner. An anchored adaptive banner is as wide as asked, and about 15% of the screen's current
// height tall, kept between 50 and 90 dp.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    private final int widthDp;
    private final int heightDp;

    private AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
        int screenHeightDp = context.getResources().getConfiguration().screenHeightDp;
        int heightDp = Math.max(50, Math.min(90, Math.round(screenHeightDp * 0.15f)));
        return new AdSize(widthDp, heightDp);
    }

    @Override
    public String toString() {
        return widthDp + "x" + heightDp + "_as";
    }
}
