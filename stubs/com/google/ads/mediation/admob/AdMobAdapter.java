// Stand-in for the Google Mobile Ads SDK's AdMobAdapter (the ads SDK is not rebuilt here): only its
// class is used, to name the network whose extras an AdRequest carries (e.g. npa=1).
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
