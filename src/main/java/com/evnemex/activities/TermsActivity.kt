/*
 * Shows the terms screen, with the toolbar up arrow acting as the back key.
 */
package com.evnemex.activities

import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.view.WindowManager
import com.evnemex.EvneMexApp
import com.evnemex.secret.calculator.R

class TermsActivity : SecureActivity()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        // The start screen opens only when a lock type is stored and no file encryption key is
        // held, so before any lock is set up the terms show without a key.
        if (getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).getInt("lock_type", -1) != -1 && EvneMexApp.getInstance().getFileEncryptionKey(false) == null)
        {
            super.onCreate(null)
            EvneMexApp.getInstance().launchStartScreen()
        } else
        {
            super.onCreate(savedInstanceState)
            // Here the screenshot preference defaults to true, so FLAG_SECURE is set only when
            // screenshots were explicitly turned off.
            if (!getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).getBoolean("allow_screenshots_pref", true))
            {
                window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
            }
            setContentView(R.layout.activity_terms)

            val actionBar = supportActionBar
            if (actionBar != null)
            {
                actionBar.setDisplayHomeAsUpEnabled(true)
                actionBar.setHomeAsUpIndicator(R.drawable.ic_round_arrow_back_accent_color_24px)
                actionBar.setDisplayShowTitleEnabled(true)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        if (item.itemId == android.R.id.home)
        {
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }
}
