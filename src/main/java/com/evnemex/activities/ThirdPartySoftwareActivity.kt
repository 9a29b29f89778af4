/*
 * Shows the third-party software list under the same start-screen guard as the terms screen. Its
 * click handlers scroll to one library's section each. Every handler finds the ScrollView and that
 * library's section TextView by id, then scrolls so the section's top edge reaches the top of the
 * view.
 */
package com.evnemex.activities

import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ScrollView
import android.widget.TextView
import com.evnemex.EvneMexApp
import com.evnemex.ViewIds
import com.evnemex.secret.calculator.R

class ThirdPartySoftwareActivity : SecureActivity()
{

    override fun onCreate(savedInstanceState: Bundle?)
    {
        // Only a stored lock type with no file encryption key redirects to the start screen; with
        // no lock set up, the page opens directly.
        if (getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).getInt("lock_type", -1) != -1 && EvneMexApp.getInstance().getFileEncryptionKey(false) == null)
        {
            super.onCreate(null)
            EvneMexApp.getInstance().launchStartScreen()
        } else
        {
            super.onCreate(savedInstanceState)
            // Screenshots stay allowed unless the preference was explicitly set to false.
            if (!getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).getBoolean("allow_screenshots_pref", true))
            {
                window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
            }
            setContentView(R.layout.activity_third_party_software)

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

    /**
     * The View argument is unused. top is measured inside the TextView's parent, so the offset
     * matches the scroll position only when that parent is the ScrollView's content.
     */
    fun androidImagePickerClick(v: View)
    {
        // Views are looked up again on every click; a missing id gives null, and the later top or
        // scrollTo call throws.
        val scrollView = findViewById<ScrollView>(ViewIds.scrollView)
        val desc = findViewById<TextView>(ViewIds.imagePickerSection)
        // x stays 0, so only the vertical position changes: a section 1200 pixels down scrolls to
        // 1200, and the ScrollView caps this at its scroll range.
        scrollView.scrollTo(0, desc.top)
    }

    fun dragSelectRecyclerViewClick(v: View)
    {
        val scrollView = findViewById<ScrollView>(ViewIds.scrollView)
        val desc = findViewById<TextView>(ViewIds.dragSelectRecyclerViewSection)
        scrollView.scrollTo(0, desc.top)
    }

    fun facebookConcealClick(v: View)
    {
        val scrollView = findViewById<ScrollView>(ViewIds.scrollView)
        val desc = findViewById<TextView>(ViewIds.facebookConcealSection)
        scrollView.scrollTo(0, desc.top)
    }

    fun photoViewClick(v: View)
    {
        val scrollView = findViewById<ScrollView>(ViewIds.scrollView)
        val desc = findViewById<TextView>(ViewIds.photoViewSection)
        scrollView.scrollTo(0, desc.top)
    }

    fun firebaseClick(v: View)
    {
        val scrollView = findViewById<ScrollView>(ViewIds.scrollView)
        val desc = findViewById<TextView>(ViewIds.firebaseSection)
        scrollView.scrollTo(0, desc.top)
    }

    fun appIntroClick(v: View)
    {
        val scrollView = findViewById<ScrollView>(ViewIds.scrollView)
        val desc = findViewById<TextView>(ViewIds.appIntroSection)
        scrollView.scrollTo(0, desc.top)
    }

    fun apacheCommonsClick(v: View)
    {
        val scrollView = findViewById<ScrollView>(ViewIds.scrollView)
        val desc = findViewById<TextView>(ViewIds.apacheCommonsSection)
        scrollView.scrollTo(0, desc.top)
    }

    fun patternLockViewClick(v: View)
    {
        val scrollView = findViewById<ScrollView>(ViewIds.scrollView)
        val desc = findViewById<TextView>(ViewIds.patternLockViewSection)
        scrollView.scrollTo(0, desc.top)
    }

    /**
     * Each handler differs only in the section id it passes to findViewById.
     */
    fun pinLockViewClick(v: View)
    {
        val scrollView = findViewById<ScrollView>(ViewIds.scrollView)
        val desc = findViewById<TextView>(ViewIds.pinLockViewSection)
        scrollView.scrollTo(0, desc.top)
    }

    fun tapTargetViewClick(v: View)
    {
        val scrollView = findViewById<ScrollView>(ViewIds.scrollView)
        val desc = findViewById<TextView>(ViewIds.tapTargetViewSection)
        scrollView.scrollTo(0, desc.top)
    }

    fun glideClick(v: View)
    {
        val scrollView = findViewById<ScrollView>(ViewIds.scrollView)
        val desc = findViewById<TextView>(ViewIds.glideSection)
        // Like every handler here, this jumps at once, because scrollTo does not animate.
        scrollView.scrollTo(0, desc.top)
    }
}
