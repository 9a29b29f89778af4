// Stand-in for the Google Mobile Ads SDK's FullScreenContentCallback (the ads SDK is not rebuilt
// here): events of a full-screen ad. Does nothing unless overridden.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }
}
