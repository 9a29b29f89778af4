/*
 * Shows the saved break-in alerts in a list and lets the user switch break-in alerts on or off,
 * kept as KEY_BREAK_IN_ALERT_ENABLED in the private AppPreferences file. onCreate builds the list,
 * and a LiveData observer from BreakInAlertsViewModel fills the adapter or shows an empty-state
 * view. The activity passes itself to the adapter and implements BreakInAlertsToggleListener; its
 * onTurnOnClicked and onTurnOffClicked callbacks drive the switch. Turning on may first go through
 * a camera permission request, and both directions write the flag, show a toast, restart this
 * activity without animation and log a "turn_break_in" analytics event.
 */
package com.evnemex.activities

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import androidx.recyclerview.widget.RecyclerView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.evnemex.EvneMexApp
import com.evnemex.adapters.BreakInAlertsAdapter
import com.evnemex.dialogs.PremiumFeatureDialog
import com.evnemex.model.BreakInAlert
import com.evnemex.secret.calculator.R
import com.evnemex.viewmodel.BreakInAlertsViewModel

class BreakInAlertsActivity : AppCompatActivity(), BreakInAlertsToggleListener {

    private lateinit var mBreakInAlertsViewModel: BreakInAlertsViewModel
    /**
     * Request code for the camera permission request, matched again in onRequestPermissionsResult.
     */
    private val cameraRequestCode = 24

    /**
     * Set in onCreate before the observer is registered, since the observer writes every new list
     * into it.
     */
    private lateinit var mAdapter: BreakInAlertsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a file encryption key the vault is locked, so the screen stops here, builds no
        // views and opens the lock screen.
        if (EvneMexApp.getInstance().getFileEncryptionKey(false) == null) {
            EvneMexApp.getInstance().launchStartScreen()
            return
        }

        val sharedPref = this.getSharedPreferences(
            "AppPreferences", Context.MODE_PRIVATE)
        // The default is false, so FLAG_SECURE blocks screenshots and screen recording unless the
        // user has turned allow_screenshots_pref on.
        if (!sharedPref.getBoolean("allow_screenshots_pref", false)) {
            this.window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE)
        }

        setContentView(R.layout.activity_break_in_alerts)
        val mRecyclerView = findViewById<RecyclerView>(R.id.mRecyclerView)
        val mNoBreakInAlertsView = findViewById<View>(R.id.mNoBreakInAlertsView)
        val actionbar = supportActionBar
        actionbar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeAsUpIndicator(R.drawable.ic_round_arrow_back_accent_color_24px)
            it.setDisplayShowTitleEnabled(true)
        }

        mAdapter = BreakInAlertsAdapter(this@BreakInAlertsActivity)
        mRecyclerView.adapter = mAdapter
        mRecyclerView.layoutManager = LinearLayoutManager(this)

        // The view model is scoped to this activity, so it outlives configuration changes; loading
        // is started before observing, and the observer gets the current value once the activity
        // is started.
        mBreakInAlertsViewModel = ViewModelProvider(this@BreakInAlertsActivity).get(BreakInAlertsViewModel::class.java)
        mBreakInAlertsViewModel.loadBreakInAlerts()
        mBreakInAlertsViewModel.getBreakInAlerts().observe(this@BreakInAlertsActivity,
            object : androidx.lifecycle.Observer<List<BreakInAlert>> {
                override fun onChanged(breakInAlerts: List<BreakInAlert>?) {
                    // The empty-state view is shown for an empty list, and the empty list still
                    // goes to the adapter so that rows from an earlier list are cleared.
                    if (breakInAlerts == null || breakInAlerts.isEmpty()) {
                        mNoBreakInAlertsView.visibility = View.VISIBLE
                        if (breakInAlerts!!.isEmpty()) {
                            mAdapter.setBreakInAlerts(breakInAlerts)
                            mAdapter.notifyDataSetChanged();
                        }
                    } else {
                        mNoBreakInAlertsView.visibility = View.GONE
                        mAdapter.setBreakInAlerts(breakInAlerts)
                        mAdapter.notifyDataSetChanged()
                    }
                }
            }
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The action bar up arrow acts as back; every other item goes to the superclass.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    // Called when the turn-on button is tapped. Premium users who have granted the camera get
    // alerts at once; without the camera, enabling waits for onRequestPermissionsResult.
    override fun onTurnOnClicked() {
        if (EvneMexApp.getInstance().isBackgroundSyncing) {
            // The camera permission is checked at tap time; if it is missing, it is requested and
            // enabling continues in onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.CAMERA),
                    cameraRequestCode)
            } else {
                turnOnBreakInAlerts()
            }
        } else {
            // When isBackgroundSyncing is false, nothing is saved: only PremiumFeatureDialog is
            // shown and a "turn_on_not_premium" event is logged.
            val premiumFeatureDialog = PremiumFeatureDialog()
            premiumFeatureDialog.show(this@BreakInAlertsActivity.supportFragmentManager, null)

            val bundle = Bundle()
            bundle.putString("content", "turn_on_not_premium")
            FirebaseAnalytics.getInstance(this@BreakInAlertsActivity)
                .logEvent("turn_break_in", bundle)
        }
    }

    /**
     * Asks for confirmation first; only the positive button changes the stored flag, and cancel
     * just closes the dialog.
     */
    override fun onTurnOffClicked() {
        val sharedPref = this.getSharedPreferences(
            "AppPreferences", Context.MODE_PRIVATE)

        AlertDialog.Builder(this@BreakInAlertsActivity).apply {
            // The title joins the two strings with a space and a question mark, giving "<turn off>
            // <break-in alerts>?".
            setTitle(String.format("%s %s?",
                getString(R.string.turn_off), getString(R.string.break_in_alerts)))
            setMessage(getString(R.string.break_in_attempts_not_recorded))
            setPositiveButton(R.string.turn_off, DialogInterface.OnClickListener {
                    dialog, _ ->
                        sharedPref.edit().putBoolean("KEY_BREAK_IN_ALERT_ENABLED", false).commit()
                        Toast.makeText(this@BreakInAlertsActivity, getString(R.string.break_in_alerts_turned_off), Toast.LENGTH_LONG).show()
                        // Restarts this activity with its own intent and no transition, so the
                        // screen is rebuilt from the new state.
                        startActivity(intent)
                        finish()
                        overridePendingTransition(0, 0);

                        val bundle = Bundle()
                        bundle.putString("content", "turn_off")
                        FirebaseAnalytics.getInstance(this@BreakInAlertsActivity)
                            .logEvent("turn_break_in", bundle)
                    }
                )
            setNegativeButton(android.R.string.cancel,
                DialogInterface.OnClickListener { _, _ ->
                }
            )
        }.show()
    }

    /**
     * commit writes the flag synchronously before the toast and the restart.
     */
    private fun turnOnBreakInAlerts() {
        this.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
            .edit().putBoolean("KEY_BREAK_IN_ALERT_ENABLED", true)
            .commit()

        Toast.makeText(
            this@BreakInAlertsActivity,
            getString(R.string.break_in_alerts_turned_on),
            Toast.LENGTH_LONG
        ).show()

        startActivity(intent)
        finish()
        overridePendingTransition(0, 0);

        val bundle = Bundle()
        bundle.putString("content", "turn_on")
        FirebaseAnalytics.getInstance(this).logEvent("turn_break_in", bundle)
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<out String>,
                                            grantResults: IntArray) {
        when (requestCode) {
            cameraRequestCode -> {
                // An empty grantResults means the request was interrupted; only the first entry is
                // checked because only CAMERA was requested. On denial, the toast is the only
                // effect and the flag stays as it was.
                if (grantResults.isNotEmpty() &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    turnOnBreakInAlerts()

                } else {
                    Toast.makeText(this,
                        getString(R.string.camera_permission_required_break_in_alerts),
                        Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
