/*
 * Shows the lock settings screen, or the start screen when no file encryption key is held. The up
 * arrow and the back key both end in onBackPressed, which reports a result to the caller only when
 * the launching intent asks for it.
 */
package com.evnemex.activities

import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.view.WindowManager
import com.evnemex.EvneMexApp
import com.evnemex.externalshare.LockSettingsFragment
import com.evnemex.secret.calculator.R

class SettingsActivity : SecureActivity()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        // With no file encryption key, the saved state is dropped, no layout is set and the lock
        // screen opens.
        if (EvneMexApp.getInstance().getFileEncryptionKey(false) == null)
        {
            super.onCreate(null)
            EvneMexApp.getInstance().launchStartScreen()
        } else
        {
            super.onCreate(savedInstanceState)
            // The screenshot preference defaults to false here, so the window is secured unless
            // screenshots were explicitly allowed.
            if (!getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).getBoolean("allow_screenshots_pref", false))
            {
                window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
            }

            setContentView(R.layout.activity_settings)

            val actionBar = supportActionBar
            if (actionBar != null)
            {
                actionBar.setDisplayHomeAsUpEnabled(true)
                actionBar.setHomeAsUpIndicator(R.drawable.ic_round_arrow_back_accent_color_24px)
                actionBar.setDisplayShowTitleEnabled(true)
            }

            val transaction = supportFragmentManager.beginTransaction()
            // replace leaves only this new fragment in the container, even after recreation has
            // restored an older one.
            transaction.replace(R.id.pref_container, LockSettingsFragment())
            transaction.commit()

        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        if (item.itemId == android.R.id.home)
        {
            // Routing the up arrow through onBackPressed makes it set the same result as the back
            // key.
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed()
    {
        if (intent.getBooleanExtra("SHOULD_RELOAD_PREV_ACTIVITY", false))
        {
            // The result has to be set before super.onBackPressed finishes the activity, or the
            // caller would not receive it.
            setResult(122234)
        }

        super.onBackPressed()
    }
}
