// Stand-in for the Google Mobile Ads SDK's InterstitialAdLoadCallback (the ads SDK is not rebuilt
// here): the outcome of InterstitialAd.load. Does nothing unless overridden.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
