// Stand-in for Play Core's MissingSplitsManagerFactory (Play Core 1.x is not served here; the served
// review/core-common 2.x AARs don't have it). Splits are missing when the app's manifest says it needs
// split APKs (meta-data "com.android.vending.splits.required" true) but it was installed as the base
// APK alone, as a sideloaded base would be. This app declares no required splits and is one package,
// so here the answer is "nothing missing".
package com.google.android.play.core.missingsplits;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class MissingSplitsManagerFactory {
    private static final String SPLITS_REQUIRED = "com.android.vending.splits.required";

    private MissingSplitsManagerFactory() {
    }

    public static MissingSplitsManager create(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return () -> {
            ApplicationInfo info;
            try {
                info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
            boolean required = info.metaData != null && info.metaData.getBoolean(SPLITS_REQUIRED, false);
            boolean hasSplits = info.splitSourceDirs != null && info.splitSourceDirs.length > 0;
            return required && !hasSplits;
        };
    }
}
