/*
 * Hosts the fragment that adds externally shared files to an album, but only when the file
 * encryption key is available. Without the key, the activity is created with no saved state and
 * the start screen is launched instead. With the key, it applies the screenshot preference, loads
 * the layout, marks the lifecycle listener active and adds the fragment.
 */
package com.evnemex.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.evnemex.EvneMexApp;
import com.evnemex.externalshare.AddSharedFilesFragment;
import com.evnemex.secret.calculator.R;

public class AddMediaToAlbumActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        // finishAffinity, called after the normal back handling, closes every activity in this
        // task, not just this one.
        super.onBackPressed();
        finishAffinity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (EvneMexApp.Companion.getInstance().getFileEncryptionKey(false) == null) {

            // Null is passed so that no saved fragment state is restored while the key is missing.
            super.onCreate(null);
            //launch start screen
            EvneMexApp.Companion.getInstance().launchStartScreen();

        } else {
            super.onCreate(savedInstanceState);
            SharedPreferences prefs = getSharedPreferences("AppPreferences",
                    Context.MODE_PRIVATE);
            // Screenshots are blocked by default here: FLAG_SECURE is set unless the preference
            // was stored as true.
            boolean allowScreenshots = prefs.getBoolean("allow_screenshots_pref", false);
            if (!allowScreenshots) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE);
            }
            setContentView(R.layout.activity_add_media_external_share);

            EvneMexApp.Companion.getInstance().setLifecycleListenerActive(true);
            // On recreation the fragment manager restores the existing fragment, so a new one is
            // added only on first creation.
            if (savedInstanceState == null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                transaction.replace(R.id.frame_layout, new AddSharedFilesFragment());

                transaction.commit();
            }
        }
    }
}
