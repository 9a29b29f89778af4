// Stand-in for Facebook Conceal's SecureRandomFix: the JVM's SecureRandom needs no fix.
package com.facebook.android.crypto.keychain;

import java.security.SecureRandom;

public class SecureRandomFix {
    public static SecureRandom createLocalSecureRandom() {
        return new SecureRandom();
    }
}
