/*
 * Settings screen for the fake vault, driven by KEY_FAKE_VAULT_ENABLED and lock_type in the
 * private AppPreferences file. onCreate shows either the turn-on button or the turn-off button,
 * plus a change-lock link when the fake vault is enabled. Turning on needs isBackgroundSyncing and
 * launches a flavor-specific setup activity with request code 1014; changing the lock uses 1015.
 * onActivityResult sets the flag after a successful setup, while turning off goes through a
 * confirmation dialog. A change of state ends by restarting this activity without animation and
 * logging a "turn_fake_vault" analytics event.
 */
package com.evnemex.activities

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.firebase.analytics.FirebaseAnalytics
import com.evnemex.EvneMexApp
import com.evnemex.dialogs.PremiumFeatureDialog
import com.evnemex.model.LockType
import com.evnemex.secret.calculator.BuildConfig
import com.evnemex.secret.calculator.R

class FakeVaultPreferenceActivity : SecureActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Without a file encryption key the vault is locked, so no views are built and the lock
        // screen opens. super.onCreate still runs first, as an Activity requires.
        if (EvneMexApp.getInstance().getFileEncryptionKey(false) == null) {
            super.onCreate(null)
            EvneMexApp.getInstance().launchStartScreen()
            return
        }

        val sharedPref = this.getSharedPreferences(
            "AppPreferences", Context.MODE_PRIVATE)
        // With allow_screenshots_pref false by default, FLAG_SECURE is set on the window before
        // super.onCreate and setContentView run.
        if (!sharedPref.getBoolean("allow_screenshots_pref", false)) {
            this.window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE)
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fake_vault_preference)
        val fakeVaultDescription = findViewById<TextView>(R.id.fakeVaultDescription)
        val turnOffFakeVaultBtn = findViewById<Button>(R.id.turnOffFakeVaultBtn)
        val turnOnFakeVaultBtn = findViewById<Button>(R.id.turnOnFakeVaultBtn)
        val changeFakeVaultLock = findViewById<TextView>(R.id.changeFakeVaultLock)
        val actionbar = supportActionBar
        actionbar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeAsUpIndicator(R.drawable.ic_round_arrow_back_accent_color_24px)
            it.setDisplayShowTitleEnabled(true)
        }

        // Opens the same AppPreferences file through the application object, so it reads the same
        // values as sharedPref.
        val sharedPref2 = EvneMexApp.getInstance().getSharedPreferences("AppPreferences",
            Context.MODE_PRIVATE)

        // The stored int is mapped to a LockType, with -1 passed when no lock_type has been saved.
        val currentLockType = LockType.fromValue(
            sharedPref2.getInt("lock_type", -1)
        )

        // The label of the current lock type is inserted into the description text, and later into
        // the change-lock text.
        fakeVaultDescription.text =
            getString(R.string.fake_vault_desc, currentLockType!!.getLabel())

        // check the preference and show turn on or turn off button
        if (sharedPref2.getBoolean("KEY_FAKE_VAULT_ENABLED", false)) {
            turnOffFakeVaultBtn.visibility = View.VISIBLE

            turnOffFakeVaultBtn.setOnClickListener {
                showTurnOffDialog()
            }

            turnOnFakeVaultBtn.visibility = View.GONE

            // The change-lock link is made visible only in the enabled branch; in the disabled
            // branch its visibility is left as the layout sets it.
            changeFakeVaultLock.visibility = View.VISIBLE
            changeFakeVaultLock.setText(getString(R.string.change_lock,
                currentLockType.getLabel()))

            changeFakeVaultLock.setOnClickListener {
                // The target screen depends on the build flavor: calculator and clock open
                // AuthActivity with setup_fake_vault set, photoguard opens SetupFakeVaultActivity,
                // and any other flavor throws NotImplementedError when tapped. Classes are loaded
                // by name with Class.forName, so the name is resolved only at runtime.
                if (BuildConfig.FLAVOR == "calculator" || BuildConfig.FLAVOR == "clock") {
                    val intent = Intent(this@FakeVaultPreferenceActivity,
                        Class.forName("com.evnemex.AuthActivity"))
                    intent.putExtra("setup_fake_vault", true)
                    // Request code 1015 tells onActivityResult that this was a lock change and not
                    // a first setup.
                    this@FakeVaultPreferenceActivity.startActivityForResult(
                        intent, 1015)
                } else if (BuildConfig.FLAVOR == "photoguard") {
                    val intent = Intent(this@FakeVaultPreferenceActivity,
                        Class.forName("com.evnemex.secret.calculator.activities.SetupFakeVaultActivity"))
                    this@FakeVaultPreferenceActivity.startActivityForResult(
                        intent, 1015)
                } else {
                    throw NotImplementedError("Not implemented fake vault for this flavor")
                }
            }
        } else {
            turnOnFakeVaultBtn.visibility = View.VISIBLE
            turnOnFakeVaultBtn.setOnClickListener {
                turnOnFakeVault()
            }

            turnOffFakeVaultBtn.visibility = View.GONE
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun turnOnFakeVault() {
        // When isBackgroundSyncing is false, the setup screen is not opened; PremiumFeatureDialog
        // is shown and a "turn_on_not_premium" event is logged instead.
        if (EvneMexApp.getInstance().isBackgroundSyncing) {
            launchSetupFakeVault()
        } else {
            val premiumFeatureDialog = PremiumFeatureDialog()
            premiumFeatureDialog.show(this@FakeVaultPreferenceActivity.supportFragmentManager, null)

            val bundle = Bundle()
            bundle.putString("content", "turn_on_not_premium")
            FirebaseAnalytics.getInstance(this@FakeVaultPreferenceActivity)
                .logEvent("turn_fake_vault", bundle)
        }
    }

    /**
     * Uses the same flavor-to-screen mapping as the change-lock link, but with request code 1014,
     * so a successful result turns the fake vault on.
     */
    private fun launchSetupFakeVault() {
        if (BuildConfig.FLAVOR == "calculator" || BuildConfig.FLAVOR == "clock") {
            val intent = Intent(this@FakeVaultPreferenceActivity,
                Class.forName("com.evnemex.AuthActivity"))
            intent.putExtra("setup_fake_vault", true)
            this@FakeVaultPreferenceActivity.startActivityForResult(intent,
                1014)
        } else if (BuildConfig.FLAVOR == "photoguard") {
            val intent = Intent(this@FakeVaultPreferenceActivity,
                Class.forName("com.evnemex.secret.calculator.activities.SetupFakeVaultActivity"))
            this@FakeVaultPreferenceActivity.startActivityForResult(intent,
                1014)
        } else {
            throw NotImplementedError("Not implemented fake vault for this flavor")
        }
    }

    /**
     * Only the positive button writes false with a synchronous commit; cancel just closes the
     * dialog.
     */
    private fun showTurnOffDialog() {
        val sharedPref = this.getSharedPreferences("AppPreferences",
            Context.MODE_PRIVATE)

        AlertDialog.Builder(this).apply {
            // The title reads "<turn off> <fake vault>?", built from the two strings with a space
            // and a question mark.
            setTitle(String.format("%s %s?",
                getString(R.string.turn_off), getString(R.string.fake_vault)))
            setMessage(R.string.fake_vault_will_not_be_accessible)
            setPositiveButton(R.string.turn_off, DialogInterface.OnClickListener {
                    dialog, _ ->
                        sharedPref.edit().putBoolean("KEY_FAKE_VAULT_ENABLED", false).commit()
                        Toast.makeText(this@FakeVaultPreferenceActivity,
                            getString(R.string.fake_vault_turned_off), Toast.LENGTH_LONG).show()
                        // Relaunches this activity with its own intent and no transition, so
                        // onCreate runs again and shows the turn-on button.
                        startActivity(intent)
                        finish()
                        overridePendingTransition(0, 0);

                        val bundle = Bundle()
                        bundle.putString("content", "turn_off")
                        FirebaseAnalytics.getInstance(this@FakeVaultPreferenceActivity)
                            .logEvent("turn_fake_vault", bundle)
                    }
                )
            setNegativeButton(android.R.string.cancel,
                DialogInterface.OnClickListener { _, _ ->
                }
            )
        }.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request 1014 with RESULT_OK is the only path that writes KEY_FAKE_VAULT_ENABLED as true;
        // it then shows a toast, restarts the screen and logs "turn_on".
        if (requestCode == 1014) {
            if (resultCode == Activity.RESULT_OK) {
                this.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
                    .edit().putBoolean("KEY_FAKE_VAULT_ENABLED", true)
                    .commit()

                Toast.makeText(
                    this@FakeVaultPreferenceActivity,
                    getString(R.string.fake_vault_turned_on),
                    Toast.LENGTH_LONG
                ).show()

                startActivity(intent)
                finish()
                overridePendingTransition(0, 0);

                val bundle = Bundle()
                bundle.putString("content", "turn_on")
                FirebaseAnalytics.getInstance(this)
                    .logEvent("turn_fake_vault", bundle)
            } else if (resultCode == 111) {
                // Result code 111 from either request starts the setup flow again with request
                // code 1014, so a later success there enables the fake vault. Other result codes,
                // such as a cancel, change nothing.
                launchSetupFakeVault()
            }
        } else if (requestCode == 1015) {
            // A successful lock change only shows a toast, because the flag is already true and
            // the screen is not restarted.
            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(
                    this@FakeVaultPreferenceActivity,
                    getString(R.string.lock_changed),
                    Toast.LENGTH_LONG
                ).show()
            } else if (resultCode == 111) {
                launchSetupFakeVault()
            }
        }
    }
}
