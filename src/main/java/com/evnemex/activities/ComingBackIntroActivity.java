/*
 * A two-slide intro for a returning user: a welcome-back slide followed by a storage permission
 * slide, with skipping disabled. When the intro finishes, preferences are restored from backup,
 * the auth screen is started and this activity closes.
 */
package com.evnemex.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.evnemex.AuthActivity;
import com.evnemex.EvneMexApp;
import com.evnemex.extensions.BaseIntroActivity;
import com.evnemex.intro.permission.StoragePermissionFragment;
import com.evnemex.intro.welcomeback.WelcomeBackFragment;

public class ComingBackIntroActivity extends BaseIntroActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        addSlide(new WelcomeBackFragment());

        addSlide(new StoragePermissionFragment());

        setSkipButtonEnabled(false);
        setOffScreenPageLimitMaxSize();
        askForPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);

        setVibrate(true);
        setVibrateDuration(30);
    }

    @Override
    public void onIntroFinished() {
        super.onIntroFinished();
        // The restore runs before AuthActivity is started, and finish then removes this intro from
        // the back stack.
        EvneMexApp.Companion.getInstance().restorePreferencesFromBackup();

        startActivity(new Intent(this, AuthActivity.class));
        finish();
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
    }
}
