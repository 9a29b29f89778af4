/*
 * Launch gate that checks whether the installed app is missing required split APKs. If splits are
 * missing, it offers a store reinstall instead of starting the app; otherwise it starts
 * AuthActivity directly. The reinstall button opens this package's Play Store listing and falls
 * back to the web listing when nothing handles the market scheme. Showing the dialog and choosing
 * reinstall are each logged as Firebase Analytics events, while cancel only dismisses the dialog.
 */
package com.evnemex.secret.calculator

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.play.core.missingsplits.MissingSplitsManagerFactory
import com.google.firebase.analytics.FirebaseAnalytics
import com.evnemex.AuthActivity

/**
 * Default splash screen upon launching application.
 */
class SplashScreenActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val splitManager = MissingSplitsManagerFactory.create(this)

        // Check if all splits are downloaded, if so, launch the main application. Otherwise
        // display the option to install the missing splits.
        if (splitManager.isMissingRequiredSplits) {
            val alertDialog = AlertDialog.Builder(this).create()
            alertDialog.setTitle(getString(R.string.installation_failed))
            alertDialog.setMessage(getString(R.string.installation_failed_description))

            alertDialog.setButton(
                    DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                    DismissClickListener.dismissListener
            )

            alertDialog.setButton(
                    DialogInterface.BUTTON_POSITIVE, getString(R.string.reinstall),
                    DialogInterface.OnClickListener { dialog, which ->
                        val intent = Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + packageName)
                        )
                        // NO_HISTORY keeps the store screen out of the back stack once the user
                        // leaves it. MULTIPLE_TASK with NEW_DOCUMENT opens it as a separate task
                        // instead of on top of this one.
                        intent.addFlags(
                                Intent.FLAG_ACTIVITY_NO_HISTORY
                                        or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                                        or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                        )
                        // ActivityNotFoundException is raised when no installed app handles the
                        // market URI. The fallback opens the same listing through a plain web view
                        // intent.
                        try {
                            startActivity(intent)
                        } catch (ex: ActivityNotFoundException) {
                            // If Google Play is not installed
                            startActivity(
                                    Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)
                                    )
                            )
                        }
                        // Logged after the launch attempt, so the event is recorded whether the
                        // store app or the web page opened.
                        val mFireInstance = FirebaseAnalytics.getInstance(this@SplashScreenActivity)
                        mFireInstance.logEvent("user_no_resources_reinstall", Bundle())
                    }
            )
            alertDialog.show()
            // Logged as soon as the dialog appears, whichever button is pressed later.
            val mFireInstance = FirebaseAnalytics.getInstance(this)
            mFireInstance.logEvent("user_no_resources", Bundle())
        } else {
            startActivity(Intent(this, AuthActivity::class.java))
        }
    }

    /**
     * Holds no state, so the single instance in the companion can serve any dialog.
     */
    private class DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }

        companion object {
            val dismissListener = DismissClickListener()
        }
    }
}
