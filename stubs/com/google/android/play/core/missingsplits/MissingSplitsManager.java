// Stand-in for Play Core's MissingSplitsManager (Play Core 1.x is not served here; the served
// review/core-common 2.x AARs don't have it): tells whether split APKs that the app needs are missing.
package com.google.android.play.core.missingsplits;

public interface MissingSplitsManager {
    boolean isMissingRequiredSplits();
}
