// Stand-in for the Google Mobile Ads SDK's LoadAdError (the ads SDK is not rebuilt here): why no ad
// was loaded.
package com.google.android.gms.ads;

public final class LoadAdError {
    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "LoadAdError " + code + ": " + message;
    }
}
