/*
 * Asks the signed-in user to confirm sending an album recovery key to their email, then calls the
 * callable cloud function sendAlbumRecoveryKeyToEmail. onCreateDialog must run first. It reads
 * albumId from the arguments and sets up the lateinit spinner and functions instance that the
 * click handler in onResume relies on. On success, the parent fragment receives request code 1012
 * with RESULT_OK and the albumId, and the dialog closes; that parent must implement
 * ChildFragmentDoneCallback. On failure a toast is shown and the dialog stays open, so the user
 * can try again.
 */
package com.evnemex.dialogs

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.evnemex.EvneMexApp
import com.evnemex.secret.calculator.R
import com.evnemex.utils.ChildFragmentDoneCallback

class AlbumRecoveryDialogFragment : DialogFragment() {

    private lateinit var mProgressDialog: ProgressDialog
    private lateinit var mFunctions: FirebaseFunctions
    private var albumId: Int = 0

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Automatically show keyboard
        val window = dialog?.window
        window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }

    override fun onResume() {
        super.onResume()

        val d = dialog as AlertDialog
        val positiveButton = d.getButton(DialogInterface.BUTTON_POSITIVE)
        // AlertDialog closes itself after a listener given to the builder runs. Attaching the
        // listener directly to the button keeps the dialog open while the call is pending.
        // getButton only returns the button once the dialog is shown, which is why this is done in
        // onResume rather than onCreateDialog.
        positiveButton.setOnClickListener {
            mProgressDialog.show()

            mFunctions
                    .getHttpsCallable("sendAlbumRecoveryKeyToEmail")
                    .call()
                    .continueWith { task ->

                        // Hide progress spinner
                        mProgressDialog.dismiss()

                        if (task.isSuccessful) {
                            val intent = Intent()
                            // Returns the same id that was passed in through the arguments.
                            intent.putExtra("albumId", albumId)
                            (parentFragment as ChildFragmentDoneCallback).onActivityResult2(1012, Activity.RESULT_OK, intent)

                            dismiss()
                        } else {
                            // Task failed with an exception
                            val e = task.exception

                            // An error is occurred
                            if (e is FirebaseFunctionsException && e.code != FirebaseFunctionsException.Code.INTERNAL) {
                                // Functions errors whose code is not INTERNAL carry a message that
                                // is shown as is. INTERNAL errors, other exception types and a
                                // null exception fall to the generic text below.
                                Toast.makeText(EvneMexApp.getInstance(), e.message, Toast.LENGTH_LONG).show()
                            } else {
                                // For example, a null exception gives the text "An internal error
                                // occurred: null", and nothing is recorded to Crashlytics.
                                Toast.makeText(EvneMexApp.getInstance(), "An internal error occurred: %s".format(e), Toast.LENGTH_LONG).show()

                                e?.let {
                                    FirebaseCrashlytics.getInstance().recordException(it)
                                }
                            }
                        }
                        return@continueWith null
                    }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity  = activity!!
        val builder = AlertDialog.Builder(activity)
        albumId = arguments!!.getInt("albumId")

        builder.setTitle(getString(R.string.forgot_lock, getString(R.string.album_password)))
        val view = LayoutInflater.from(context).inflate(R.layout.fragment_recovery_vault_dialog, null)
        val sendPasswordResetEmailTxt = view.findViewById<TextView>(R.id.we_will_send_password_reset_email_txt)

        val auth = FirebaseAuth.getInstance()
        // A user must be signed in; with none, this throws and the dialog cannot be built.
        val user = auth.currentUser!!

        sendPasswordResetEmailTxt.text = getString(R.string.we_will_send_recovery_email, user.email)
        builder.setView(view)

        // Init progress bar spinner
        mProgressDialog = ProgressDialog(context, R.style.TransparentBackgroundDialogTheme)
        mProgressDialog.setCancelable(false)
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)

        // Init cloud functions instance
        mFunctions = FirebaseFunctions.getInstance()

        // The null listener is a placeholder; onResume installs the real handler on this button.
        builder.setPositiveButton(getString(R.string.send_recovery_key), null)
        builder.setNegativeButton(getString(android.R.string.cancel), null)

        return builder.create()
    }
}
