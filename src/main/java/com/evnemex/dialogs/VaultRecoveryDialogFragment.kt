/*
 * Offers to email vault recovery instructions to the signed-in user, with a title naming the
 * currently saved lock type. Tapping the positive button shows a spinner and calls the callable
 * cloud function sendVaultRecoveryEmail. Success is reported to the host through
 * RecoveryEmailListener; failure is reported through a toast and, for internal or unexpected
 * errors, Crashlytics. Because the handler is given to the builder, the dialog closes on tap and
 * the result arrives after it is gone.
 */
package com.evnemex.dialogs

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.evnemex.EvneMexApp
import com.evnemex.model.LockType
import com.evnemex.secret.calculator.R

class VaultRecoveryDialogFragment : DialogFragment() {

    private lateinit var mProgressDialog: ProgressDialog
    private lateinit var mFunctions: FirebaseFunctions
    private var listener: RecoveryEmailListener? = null

    /**
     * Implemented by the host; onRecoveryEmailSent fires once the cloud call succeeds.
     */
    interface RecoveryEmailListener {
        fun onRecoveryEmailSent()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context must implement RecoveryEmailListener; otherwise this cast throws
        // ClassCastException on attach.
        listener = context as RecoveryEmailListener?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity  = activity!!
        val builder = AlertDialog.Builder(activity)

        // get lock type
        val appPrefs = EvneMexApp.getInstance().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        // -1 stands for an absent key. The !! throws if fromInt gives null, so a lock type must be
        // stored first.
        val lockType = LockType.fromInt(appPrefs.getInt("lock_type", -1))!!

        builder.setTitle(getString(R.string.forgot_lock, lockType.displayName))
        val view = LayoutInflater.from(context).inflate(R.layout.fragment_recovery_vault_dialog, null)
        val sendPasswordResetEmailTxt = view.findViewById<TextView>(R.id.we_will_send_password_reset_email_txt)

        val auth = FirebaseAuth.getInstance()
        // Requires a signed-in user; the email shown comes from that account.
        val user = auth.currentUser!!

        sendPasswordResetEmailTxt.text = getString(R.string.we_will_send_recovery_email, user.email)
        builder.setView(view)

        // Init progress bar spinner
        mProgressDialog = ProgressDialog(context, R.style.TransparentBackgroundDialogTheme)
        mProgressDialog.setCancelable(false)
        mProgressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small)

        // Init cloud functions instance
        mFunctions = FirebaseFunctions.getInstance()

        builder.setPositiveButton(getString(R.string.send_recovery_key)) { _, _ ->
            mProgressDialog.show()

            mFunctions
                    .getHttpsCallable("sendVaultRecoveryEmail")
                    .call()
                    .continueWith { task ->

                        // Hide progress spinner
                        mProgressDialog.dismiss()

                        if (task.isSuccessful) {
                            listener?.onRecoveryEmailSent()
                        } else {
                            // Task failed with an exception
                            val e = task.exception

                            // Functions errors whose code is not INTERNAL show their own message.
                            // INTERNAL errors, other exception types and a null exception fall to
                            // the generic toast.
                            if (e is FirebaseFunctionsException && e.code != FirebaseFunctionsException.Code.INTERNAL) {
                                Toast.makeText(EvneMexApp.getInstance(), e.message, Toast.LENGTH_LONG).show()
                            } else {
                                // The application instance supplies the toast's context because
                                // the dialog has already been dismissed by the time this callback
                                // runs.
                                Toast.makeText(EvneMexApp.getInstance(), "An internal error occurred: %s".format(e), Toast.LENGTH_LONG).show()

                                e?.let {
                                    FirebaseCrashlytics.getInstance().recordException(it)
                                }
                            }
                        }
                        return@continueWith null
                    }
        }
        builder.setNegativeButton(getString(android.R.string.cancel), null)

        return builder.create()
    }
}
