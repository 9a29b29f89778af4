// Stand-in for Facebook Conceal's CryptoConfig (Conceal is served only with native code, which the
// Robolectric JVM can't load). The one configuration that the app uses: AES-256-GCM.
package com.facebook.crypto;

public enum CryptoConfig {
    KEY_256((byte) 2, 32, 12, 16);

    public final byte cipherId;
    public final int keyLength;
    public final int ivLength;
    public final int tagLength;

    CryptoConfig(byte cipherId, int keyLength, int ivLength, int tagLength) {
        this.cipherId = cipherId;
        this.keyLength = keyLength;
        this.ivLength = ivLength;
        this.tagLength = tagLength;
    }
}
