/*
 * Displays the privacy policy layout with an up arrow in the action bar that acts as back. It
 * first repeats the start-screen hand-off used when a lock is set but no file encryption key is
 * available, then applies the screenshot preference before inflating the layout.
 */
package com.evnemex.activities

import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.view.WindowManager
import com.evnemex.EvneMexApp
import com.evnemex.secret.calculator.R

class PrivacyPolicyActivity : SecureActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        val sharedPreferences =
                getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        val lockTypeValue: Int = sharedPreferences.getInt("lock_type", -1)
        if (lockTypeValue != -1 && EvneMexApp.getInstance().getFileEncryptionKey(false) == null) {
            super.onCreate(null)
            EvneMexApp.getInstance().launchStartScreen()
            return
        }
        super.onCreate(savedInstanceState)

        // Here the preference defaults to true, so FLAG_SECURE is set only when the stored value
        // is explicitly false.
        if (!getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
                        .getBoolean("allow_screenshots_pref", true)) {
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
            )
        }
        setContentView(R.layout.activity_privacy_policy)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeAsUpIndicator(R.drawable.ic_round_arrow_back_accent_color_24px)
            actionBar.setDisplayShowTitleEnabled(true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The action bar's up arrow reports android.R.id.home and is handled as a back press.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
