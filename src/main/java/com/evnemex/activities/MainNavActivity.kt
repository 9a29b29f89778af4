package com.evnemex.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.evnemex.EvneMexApp
import com.evnemex.billing.BillingManager
import com.evnemex.billing.listeners.BillingEventListener
import com.evnemex.dialogs.BreakInAlertsDialogFragment
import com.evnemex.externalshare.AlbumsFragment
import com.evnemex.externalshare.GalleryFragment
import com.evnemex.secret.calculator.R
import com.google.ads.consent.ConsentInformation
import com.google.android.material.navigation.NavigationView

/**
 * The vault's home, opened once the vault is unlocked: the albums (then an album's grid) in
 * R.id.frame_layout, and a drawer that the shown fragment ties to its own toolbar.
 */
class MainNavActivity : SecureActivity() {
    /**
     * Left unset when onCreate returns early for lack of a key, so onBackPressed checks
     * isInitialized first.
     */
    private lateinit var drawerLayout: DrawerLayout
    private var drawerToggle: ActionBarDrawerToggle? = null
    /**
     * The last toolbar tied to the drawer. It lets a null request from an older view tell whether
     * a newer toolbar is still attached.
     */
    private var drawerToggleToolbar: Toolbar? = null
    private var billingManager: BillingManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        val app = EvneMexApp.getInstance()
        // No key (the process was restarted): the saved state is dropped and the lock screen opens.
        if (app.getFileEncryptionKey(false) == null) {
            // super.onCreate must still run, or the platform throws. Passing null keeps the saved
            // fragments from being restored.
            super.onCreate(null)
            app.launchStartScreen()
            return
        }
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        // Settings recreate this screen (result 122234) when the screenshots switch changes.
        if (!prefs.getBoolean("allow_screenshots_pref", false)) {
            // FLAG_SECURE blocks screenshots and screen recording of this window. With the default
            // of false, the window is always secure until the user allows screenshots.
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }
        setContentView(R.layout.activity_main_nav)
        drawerLayout = findViewById(R.id.drawer_layout)
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener { item ->
            drawerLayout.closeDrawer(GravityCompat.START)
            when (item.itemId) {
                R.id.nav_settings -> startActivityForResult(Intent(this, SettingsActivity::class.java), REQUEST_SETTINGS)
                R.id.nav_premium -> startActivity(Intent(this, PremiumActivity::class.java))
                // The main album (the first one the database makes, ID 1) is no row of the album list.
                R.id.nav_photos -> showTopLevel(GalleryFragment.newInstance().apply { arguments = Bundle().apply { putInt("albumId", 1) } })
                R.id.nav_albums -> showTopLevel(AlbumsFragment.create())
            }
            true
        }
        // After a recreation the fragment manager restores the shown fragment itself. The alerts
        // dialog is also not offered again.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.frame_layout, AlbumsFragment.create())
                .commit()
            // New break-in alerts are told once, in the real vault only (the fake one shows nothing
            // of the real vault), and the count starts again from zero.
            val newAlertsCount = prefs.getInt("KEY_NEW_BREAK_IN_ALERTS_COUNT", 0)
            if (newAlertsCount > 0 && !app.isFakeVaultActive) {
                val dialog = BreakInAlertsDialogFragment()
                dialog.arguments = Bundle().apply { putInt("new_alerts_count", newAlertsCount) }
                dialog.show(supportFragmentManager, null)
                prefs.edit().putInt("KEY_NEW_BREAK_IN_ALERTS_COUNT", 0).apply()
            }
        }

        // Premium comes from the purchases the store reports; the fake vault is never premium.
        billingManager = BillingManager(this, object : BillingEventListener {
            override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>) {
                // Pending purchases do not count. An empty list, such as when nothing is owned,
                // turns background syncing off.
                val purchased = purchases.any { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                app.isBackgroundSyncing = purchased && !app.isFakeVaultActive
            }
        })

        // Ads consent: outside the EEA no consent form is needed and personalised ads may be asked
        // for; inside it (or where the location is unknown) only non-personalised ones, as no form
        // is shown here.
        val inEeaOrUnknown = ConsentInformation.getInstance(this).isRequestLocationInEeaOrUnknown
        app.isNonPersonalizedAds = inEeaOrUnknown
        app.isPersonalizedAds = !inEeaOrUnknown
        app.isAdsConsentResolved = true

        // This runs on every onCreate that has a key, including recreations after the settings
        // change.
        app.startPrivateCloudSyncIfEnabled()
    }

    /** A drawer destination replaces what is shown, with the back stack of opened albums. */
    private fun showTopLevel(fragment: Fragment) {
        // The pop and the replace are queued and run in that order. The new fragment is added
        // after the pop and is not itself removed.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        supportFragmentManager.beginTransaction().replace(R.id.frame_layout, fragment).commit()
    }

    /**
     * Ties the drawer to the toolbar of the fragment shown; null (the fragment's view goes away)
     * unties it.
     */
    fun setupDrawerToggle(toolbar: Toolbar?) {
        // A fragment's view goes away after the next fragment tied its toolbar: that one stays tied.
        if (toolbar == null && drawerToggleToolbar?.isAttachedToWindow == true) return
        // The old toggle is removed before a new one is added, so only one toggle reacts to drawer
        // events.
        drawerToggle?.let { drawerLayout.removeDrawerListener(it) }
        drawerToggle = null
        if (toolbar != null) {
            val toggle = ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close)
            drawerLayout.addDrawerListener(toggle)
            // syncState sets the toolbar's indicator to match whether the drawer is open right
            // now.
            toggle.syncState()
            drawerToggle = toggle
            drawerToggleToolbar = toolbar
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results of requests the fragments started reach them through super.
        super.onActivityResult(requestCode, resultCode, data)
        // The result code is checked as well, so a cancelled picker or settings screen does
        // nothing.
        if (requestCode == REQUEST_SD_CARD_TREE && resultCode == RESULT_OK) {
            // The SD card folder the user granted for export: kept as a persisted permission,
            // where StorageUtils.getDocumentFile finds it.
            val treeUri = data?.data ?: return
            contentResolver.takePersistableUriPermission(
                treeUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
        } else if (requestCode == REQUEST_SETTINGS && resultCode == 122234) {
            // The recreated screen reads allow_screenshots_pref again in onCreate and sets or
            // leaves off FLAG_SECURE.
            recreate()
        }
    }

    override fun onBackPressed() {
        if (::drawerLayout.isInitialized && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    companion object {
        // ACTION_OPEN_DOCUMENT_TREE, started by GalleryFragment and GalleryPagerDialogFragment
        private const val REQUEST_SD_CARD_TREE = 1009
        /**
         * Settings answer this request with result 122234 when the screen must be recreated.
         */
        private const val REQUEST_SETTINGS = 1016
    }
}
