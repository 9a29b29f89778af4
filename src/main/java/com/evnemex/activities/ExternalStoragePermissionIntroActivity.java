/*
 * A single-slide intro that asks for write access to external storage and then routes on to either
 * the private cloud screen or the auth screen. onCreate reads the destination from a boolean
 * intent extra. Skipping is disabled, so the intro can end only through its finish path.
 */
package com.evnemex.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.evnemex.AuthActivity;
import com.evnemex.extensions.BaseIntroActivity;
import com.evnemex.intro.permission.StoragePermissionFragment;

public class ExternalStoragePermissionIntroActivity extends BaseIntroActivity {

    /**
     * Set from the launching intent and false when the extra is absent. When true, onIntroFinished
     * opens PrivateCloudActivity instead of AuthActivity.
     */
    boolean shouldStartPrivateCloud = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        shouldStartPrivateCloud = getIntent().getBooleanExtra("KEY_SHOULD_START_PRIVATE_CLOUD_ACTIVITY",false);

        addSlide(new StoragePermissionFragment());
        setSkipButtonEnabled(false);
        setOffScreenPageLimitMaxSize();
        askForPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

        setVibrate(true);
        setVibrateDuration(30);
    }

    @Override
    public void onIntroFinished() {
        super.onIntroFinished();
        Intent intent;
        if (shouldStartPrivateCloud){

            intent = new Intent(this, PrivateCloudActivity.class);
            // Tells PrivateCloudActivity that it was opened from this intro; that activity passes
            // the flag on to its turn-on fragment.
            intent.putExtra("KEY_IS_COMING_FROM_INTRO_PAGE",true);
        }else {
            intent = new Intent(this, AuthActivity.class);
        }
        startActivity(intent);
        finish();
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
    }
}
