/*
 * Builds the app's settings screen from the preference XML and wires each entry to what it does.
 * onCreatePreferences points the preferences at the "AppPreferences" file, sets summaries from the
 * stored lock type, and attaches listeners for vault recovery, dark theme, screenshots and the
 * pages it opens. Turning vault recovery on either asks the user to sign in or creates a recovery
 * key, and the switch is checked only in the completion callback. Results that come back through
 * onActivityResult2 continue that flow with email verification or key creation. vaultRecoveryPref
 * is shared by all these paths and is set only once onCreatePreferences has run.
 */
package com.evnemex.externalshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.evnemex.EvneMexApp;
import com.evnemex.activities.BreakInAlertsActivity;
import com.evnemex.activities.FakeVaultPreferenceActivity;
import com.evnemex.activities.PrivacyPolicyActivity;
import com.evnemex.activities.PrivateCloudActivity;
import com.evnemex.activities.SettingsActivity;
import com.evnemex.activities.TermsActivity;
import com.evnemex.activities.ThirdPartySoftwareActivity;
import com.evnemex.dialogs.EmailEntryDialog;
import com.evnemex.dialogs.VaultRecoveryDialog;
import com.evnemex.model.LockType;
import com.evnemex.secret.calculator.R;
import com.evnemex.utils.OnActivityResultListener;
import com.evnemex.utils.VaultRecovery;

/**
 * Abstract even though it declares no abstract methods, so it can only be instantiated through
 * subclasses such as LockSettingsFragment, which add their own entries after this class's
 * onCreatePreferences.
 */
public abstract class AppSettingsFragment extends PreferenceFragmentCompat implements OnActivityResultListener {

    /**
     * The recovery switch, looked up in onCreatePreferences and null before that, so the listeners
     * and result handling that touch it depend on that call having run.
     */
    SwitchPreferenceCompat vaultRecoveryPref;

    /**
     * Completion path for key creation started from onActivityResult2. It checks the switch,
     * rebuilds the summary with the signed-in user's email, confirms with a toast and logs a
     * vault_recovery analytics event marked "by settings".
     */
    private void enableVaultRecovery() {
        vaultRecoveryPref.setChecked(true);

        final SharedPreferences prefs = EvneMexApp.Companion.getInstance()
                .getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
        // The lock type is read again here instead of being passed in, so the summary reflects
        // what is stored when creation finishes; -1 is the default when nothing is stored.
        final int lockType = prefs.getInt("lock_type", -1);
        final LockType finalLockType = LockType.lookup.fromValue(lockType);
        vaultRecoveryPref.setSummary(String.format("%s, %s",
                getString(R.string.we_will_email_address_a_one_time_password_in_case_you_lose_your_password, finalLockType.getLabel()),
                FirebaseAuth.getInstance().getCurrentUser().getEmail()));
        Toast.makeText(getContext(), getString(R.string.account_recovery_set), Toast.LENGTH_LONG).show();

        final Bundle backupBundle = new Bundle();
        backupBundle.putString(FirebaseAnalytics.Param.CONTENT, "by settings");
        FirebaseAnalytics.getInstance(EvneMexApp.Companion.getInstance()).logEvent("vault_recovery", backupBundle);
    }

    /**
     * Opens the recovery dialog as a child fragment. This is used when recovery is requested with
     * no signed-in user, and when request 1001 comes back with result code 10.
     */
    private void showSignInDialog() {
        final VaultRecoveryDialog vaultRecoveryDialog = new VaultRecoveryDialog();
        vaultRecoveryDialog.show(getChildFragmentManager(), null);
    }

    /**
     * The address reaches the email-entry dialog through its arguments bundle, so the dialog still
     * has it if the system recreates it.
     */
    private void showEmailVerificationDialog(final String emailAddress) {
        //Show email verification dialog
        final EmailEntryDialog emailDialog = new EmailEntryDialog();
        final Bundle bundle = new Bundle();
        bundle.putString("KEY_EMAIL_ADDRESS", emailAddress);
        emailDialog.setArguments(bundle);
        emailDialog.show(getChildFragmentManager(), null);
    }

    /**
     * Request 1000 with RESULT_OK carries the entered address and opens verification. Request 1001
     * with RESULT_OK creates the recovery key and then enables recovery, and 1001 with result 10
     * reopens sign-in. Every other combination is ignored.
     */
    @Override
    public void onActivityResult2(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                final String emailAddress = data.getStringExtra("KEY_EMAIL_ADDRESS");
                showEmailVerificationDialog(emailAddress);
            }
        } else if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                VaultRecovery.createRecoveryKey(requireContext(), this::enableVaultRecovery);
            } else if (resultCode == 10) {
                showSignInDialog();
            }
        }
    }

    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
        // Must come before the XML is inflated, so the switches read and write the same
        // AppPreferences file that prefs reads below and that the disable branch edits directly.
        getPreferenceManager().setSharedPreferencesName("AppPreferences");
        addPreferencesFromResource(R.xml.app_preferences);

        final SharedPreferences prefs = EvneMexApp.Companion.getInstance()
                .getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
        final int lockType = prefs.getInt("lock_type", -1);
        // finalLockType is captured by the listeners below, so their summaries use the lock type
        // read when this screen was built.
        final LockType finalLockType = LockType.lookup.fromValue(lockType);

        // The key matches the flag the disable branch writes in the same file, so the switch state
        // and the stored "enable_vault_recovery" value are one entry.
        vaultRecoveryPref = findPreference("enable_vault_recovery");

        // The summary names the account email only while recovery is on and a user is signed in;
        // otherwise it ends with a period instead.
        if (vaultRecoveryPref.isChecked() && FirebaseAuth.getInstance().getCurrentUser() != null) {
            vaultRecoveryPref.setSummary(String.format("%s, %s",
                    getString(R.string.we_will_email_address_a_one_time_password_in_case_you_lose_your_password, finalLockType.getLabel()),
                    FirebaseAuth.getInstance().getCurrentUser().getEmail()));
        } else {
            vaultRecoveryPref.setSummary(String.format("%s.",
                    getString(R.string.we_will_email_address_a_one_time_password_in_case_you_lose_your_password, finalLockType.getLabel())));
        }
        // The stored address is used if present, and the literal text "no email" is shown
        // otherwise.
        if (prefs.getBoolean("KEY_DID_EXIT_TO_CHECK_EMAIL_VERIFICATION", false)) {
            // The user left the app to verify the email, show the verification dialog again
            showEmailVerificationDialog(prefs.getString("KEY_EMAIL_ADDRESS", "no email"));
        }

        // Returning false leaves the switch unchanged, so enabling takes two steps: the switch
        // turns on only in updateVaultRecoverySummary or enableVaultRecovery after key creation
        // completes. Disabling takes effect at once and is persisted by returning true.
        vaultRecoveryPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final boolean vaultRecoveryEnabledToggled = (boolean) newValue;
                if (vaultRecoveryEnabledToggled) {
                    if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                        showSignInDialog();
                    } else {
                        // Already signed in, so the key is created now, and the callback checks
                        // the switch and adds the email to the summary.
                        VaultRecovery.createRecoveryKey(requireContext(), () -> updateVaultRecoverySummary(finalLockType));
                    }
                    // We prefer to define the toggle state only upon success/completion
                    return false;
                } else {
                    // Putting null through the editor removes each of these three entries. apply()
                    // writes them asynchronously.
                    final SharedPreferences.Editor preferenceEditor = prefs.edit();
                    // 1. Disable the vault recovery flag
                    preferenceEditor.putBoolean("enable_vault_recovery", false);
                    // 2. Clear local and backup keys
                    preferenceEditor.putString("KEY_LOCAL_PARTIAL_VAULT_RECOVERY_KEY", null);
                    preferenceEditor.putString("KEY_HASHED_RECOVERY_KEY_ENCRYPTION_KEY", null);
                    preferenceEditor.putString("KEY_SYMMETRIC_ENCRYPTED_DEK_FROM_VAULT_RECOVERY_KEY", null);
                    preferenceEditor.apply();
                    // The summary goes back to the period-terminated form used whenever recovery
                    // is off.
                    vaultRecoveryPref.setSummary(String.format("%s.",
                            getString(R.string.we_will_email_address_a_one_time_password_in_case_you_lose_your_password, finalLockType.getLabel())));
                    return true;
                }
            }

            // Completion callback for the toggle path. It sets the same summary and toast as
            // enableVaultRecovery but logs no analytics event.
            private void updateVaultRecoverySummary(final LockType lockType) {
                vaultRecoveryPref.setChecked(true);
                vaultRecoveryPref.setSummary(String.format("%s, %s",
                        getString(R.string.we_will_email_address_a_one_time_password_in_case_you_lose_your_password, lockType.getLabel()),
                        FirebaseAuth.getInstance().getCurrentUser().getEmail()));
                Toast.makeText(getContext(), getString(R.string.account_recovery_set), Toast.LENGTH_LONG).show();
            }
        });

        final Preference fakeVaultPref = findPreference("fake_vault_pref");
        // The fake vault description is formatted with the current lock type's label.
        fakeVaultPref.setSummary(getString(R.string.fake_vault_desc, finalLockType.getLabel()));

        // Each navigation entry starts its page as a new activity and returns true to mark the
        // click as handled.
        fakeVaultPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                final Intent intent = new Intent(getActivity(), FakeVaultPreferenceActivity.class);
                getActivity().startActivity(intent);
                return true;
            }
        });

        final Preference breakInAlertsPref = findPreference("break_in_alerts_pref");
        breakInAlertsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                final Intent intent = new Intent(getActivity(), BreakInAlertsActivity.class);
                getActivity().startActivity(intent);
                return true;
            }
        });

        final Preference privateCloudPref = findPreference("private_cloud_pref");
        privateCloudPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                final Intent intent = new Intent(getActivity(), PrivateCloudActivity.class);
                getActivity().startActivity(intent);
                return true;
            }
        });


        // In the fake vault, the premium and lock categories are hidden so neither can be
        // changed there.
        if (EvneMexApp.Companion.getInstance().isFakeVaultActive()) {
            final PreferenceCategory premiumPayPreference = findPreference("premium_pref_category");
            final PreferenceCategory lockCategory = findPreference("lock_category");
            premiumPayPreference.setVisible(false);
            lockCategory.setVisible(false);
        }

        final SwitchPreferenceCompat enableDarkThemePreference = findPreference("enable_dark_theme_pref");
        // One-time default: on the first visit dark theme is stored as on and
        // KEY_DID_SET_DEFAULT_PREFS is set, so later visits keep the user's choice. setChecked is
        // needed because the switch was already inflated with the earlier value.
        boolean didSetDefaultPrefs = prefs.getBoolean("KEY_DID_SET_DEFAULT_PREFS", false);
        if (!didSetDefaultPrefs) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("enable_dark_theme_pref", true);
            editor.putBoolean("KEY_DID_SET_DEFAULT_PREFS", true);
            editor.apply();
            enableDarkThemePreference.setChecked(true);
        }

        // Stores the choice on the application object and reapplies day/night through the host's
        // delegate. The cast requires the host to be SettingsActivity.
        enableDarkThemePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                final boolean shouldBeDarkTheme = (boolean) newValue;
                EvneMexApp.Companion.getInstance().setDarkTheme(shouldBeDarkTheme);
                ((SettingsActivity) getActivity()).getDelegate().applyDayNight();
                return true;
            }
        });

        final SwitchPreferenceCompat allowScreenshotsPref = findPreference("allow_screenshots_pref");
        // The screenshot setting takes effect by rebuilding the activity. The extra is put on the
        // activity's own intent, which the recreated instance receives, so it sees
        // SHOULD_RELOAD_PREV_ACTIVITY set.
        allowScreenshotsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                final boolean shouldAllowScreenshots = (boolean) newValue;
                getActivity().getIntent().putExtra("SHOULD_RELOAD_PREV_ACTIVITY", true);
                getActivity().recreate();
                return true;
            }
        });

        // The version summary is a fixed string written here, not read from the installed package.
        findPreference("version_pref").setSummary("2.8.3");

        final Preference thirdPartyPref = findPreference("third_party_pref");
        thirdPartyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                final Intent intent = new Intent(getActivity(), ThirdPartySoftwareActivity.class);
                startActivity(intent);
                return true;
            }
        });

        final Preference termsPref = findPreference("terms_pref");
        termsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                final Intent intent = new Intent(getActivity(), TermsActivity.class);
                startActivity(intent);
                return true;
            }
        });

        final Preference privacyPolicyPref = findPreference("policy_pref");
        privacyPolicyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                final Intent intent = new Intent(getActivity(), PrivacyPolicyActivity.class);
                startActivity(intent);
                return true;
            }
        });
    }
}
