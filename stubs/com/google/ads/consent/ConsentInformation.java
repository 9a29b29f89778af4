// Stand-in for the Google consent SDK's ConsentInformation (the ads/consent SDKs are not rebuilt
// here). The real one asks a consent server whether the user is in the EEA (or the location is
// unknown), where a consent form would be needed before personalised ads. Here no ad is ever loaded
// and no request leaves the device (the ads stand-ins load nothing), so there is nothing to consent
// to: the answer is false, "no consent form needed", and the callers build their plain AdRequest.
package com.google.ads.consent;

import android.content.Context;

public final class ConsentInformation {
    private static ConsentInformation instance;

    private ConsentInformation() {
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return false;
    }
}
