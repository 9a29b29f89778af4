// Stand-in for the Google Mobile Ads SDK's AdRequest (the ads SDK is not rebuilt here): a request for
// an ad, with per-network extras bundles. The ads stand-ins load nothing for any request.
package com.google.android.gms.ads;

import android.os.Bundle;
import java.util.LinkedHashMap;
import java.util.Map;

public final class AdRequest {
    private final Map<String, Bundle> networkExtras;

    private AdRequest(Map<String, Bundle> networkExtras) {
        this.networkExtras = networkExtras;
    }

    @Override
    public String toString() {
        return "AdRequest" + networkExtras;
    }

    public static final class Builder {
        private final Map<String, Bundle> networkExtras = new LinkedHashMap<>();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            this.networkExtras.put(adapterClass.getName(), networkExtras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new LinkedHashMap<>(networkExtras));
        }
    }
}
