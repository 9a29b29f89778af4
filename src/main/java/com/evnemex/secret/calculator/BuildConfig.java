package com.evnemex.secret.calculator;

/**
 * What the Android build would generate for this app (flavor "calculator"); this build has no
 * Gradle to write it, so it is kept by hand.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.evnemex.secret.calculator";
    public static final String FLAVOR = "calculator";
}
