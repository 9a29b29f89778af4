/*
 * The screen for the private cloud feature, guarded by the lock state. When a lock type is stored
 * but no file encryption key is loaded, it skips its own setup and launches the start screen.
 * Otherwise it applies the screenshot preference, sets up the action bar and a learn-more link
 * that opens an info dialog, and places one of two fragments in its container. The choice depends
 * on whether the cloud is enabled and the real vault is active.
 */
package com.evnemex.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evnemex.EvneMexApp;
import com.evnemex.dialogs.PrivateCloudInfoDialog;
import com.evnemex.managecloud.ManageCloudFragment;
import com.evnemex.managecloud.TurnOnPrivateCloudFragment;
import com.evnemex.secret.calculator.R;

public class PrivateCloudActivity extends SecureActivity {

    ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        SharedPreferences prefs = getSharedPreferences("AppPreferences",
                Context.MODE_PRIVATE);
        // -1 means no lock type has been stored. With no lock, the screen opens even when no key
        // is loaded.
        int lockType = prefs.getInt("lock_type", -1);
        if (lockType != -1 && EvneMexApp.Companion.getInstance().getFileEncryptionKey(false) == null) {
            //a lock is set but there is no key, launch start screen
            super.onCreate(null);
            EvneMexApp.Companion.getInstance().launchStartScreen();
        } else {
            super.onCreate(savedInstanceState);
            SharedPreferences prefs_screenshots = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
            // Unlike AddMediaToAlbumActivity, the default here is true, so screenshots are allowed
            // unless the preference was stored as false.
            boolean allowScreenshots = prefs_screenshots.getBoolean("allow_screenshots_pref", true);
            if (!allowScreenshots) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE);
            }
            setContentView(R.layout.activity_private_cloud);
            actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeAsUpIndicator(R.drawable.ic_round_arrow_back_accent_color_24px);
                actionBar.setDisplayShowTitleEnabled(true);
            }

            TextView learnMore = findViewById(R.id.learn_more_private_cloud_txt);
            learnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap creates and shows a new dialog instance, with no tag.
                    PrivateCloudInfoDialog dialog = new PrivateCloudInfoDialog();
                    dialog.show(getSupportFragmentManager(), null);
                }
            });

            Fragment fragment;
            // The manage screen is shown only when cloud is enabled and the real vault is open
            // (not the fake vault); otherwise the turn-on screen is shown.
            if (prefs.getBoolean("KEY_PRIVATE_CLOUD_ENABLED", false) && !EvneMexApp.Companion.getInstance().isFakeVaultActive()) {
                fragment = new ManageCloudFragment();
            } else {
                fragment = new TurnOnPrivateCloudFragment();
                Bundle bundle = new Bundle();
                // The intro flag is forwarded from the launching intent and defaults to false when
                // absent.
                bundle.putBoolean("KEY_IS_COMING_FROM_INTRO_PAGE", getIntent().getBooleanExtra("KEY_IS_COMING_FROM_INTRO_PAGE", false));
                fragment.setArguments(bundle);
            }
            // replace runs on every creation, so after recreation any restored fragment is swapped
            // for a new one chosen from the current preferences.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            transaction.replace(R.id.private_cloud_fragment_container, fragment);
            transaction.commit();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The action bar's up arrow is handled the same way as the back button.
        if (itemId == android.R.id.home) {

            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
