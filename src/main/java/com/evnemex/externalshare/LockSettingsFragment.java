/*
 * Extends the shared settings screen with a change-lock entry that reopens the authentication
 * screen with a change_lock flag.
 */
package com.evnemex.externalshare;

import android.content.Intent;
import android.os.Bundle;

import androidx.preference.Preference;

import com.evnemex.AuthActivity;
import com.evnemex.model.LockType;
import com.evnemex.secret.calculator.R;

public class LockSettingsFragment extends AppSettingsFragment {

    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
        // This must run first because it inflates the preference XML; before that,
        // findPreference("change_lock") finds nothing.
        super.onCreatePreferences(savedInstanceState, rootKey);

        final Preference changeLockPref = findPreference("change_lock");
        // The title always uses the PIN label, whatever lock type is stored.
        changeLockPref.setTitle(getString(R.string.change_lock, LockType.PIN.getLabel()));
        changeLockPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                final Intent intent = new Intent(getActivity(), AuthActivity.class);
                intent.putExtra("change_lock", true);
                startActivity(intent);
                return true;
            }
        });
    }
}
