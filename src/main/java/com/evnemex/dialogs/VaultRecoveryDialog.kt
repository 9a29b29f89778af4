/*
 * Collects an email address for vault recovery and calls the Firebase callable function
 * sendVerificationCodeToEmail to send a verification code to it. onCreateDialog builds the view,
 * fills the explanation with the current lock type's display name read from "AppPreferences", and
 * prepares the progress dialog and Functions client that the Send button handler needs. That
 * handler, attached in onResume, validates the address and shows the blocking progress dialog
 * during the call. On success it passes the address to the parent fragment under request code 1000
 * and closes; on failure it shows a toast and keeps the dialog open.
 */
package com.evnemex.dialogs

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.evnemex.EvneMexApp
import com.evnemex.model.LockType
import com.evnemex.secret.calculator.R
import com.evnemex.utils.ChildFragmentDoneCallback

class VaultRecoveryDialog : DialogFragment() {

    /**
     * These three lateinit fields are set in onCreateDialog and read by the Send button handler
     * attached in onResume.
     */
    private lateinit var mUserEmailAddressEditText: EditText
    private lateinit var mFunctions: FirebaseFunctions
    private lateinit var mProgressDialog: ProgressDialog

    override fun onResume() {
        super.onResume()
        val d = dialog as AlertDialog?
        val positiveButton = d!!.getButton(AlertDialog.BUTTON_POSITIVE)
        // Overrides the positive button after the dialog exists, so an invalid address or failed
        // call leaves the dialog open; the builder registered no listener.
        positiveButton.setOnClickListener {
            val email: String = mUserEmailAddressEditText.text.toString()
            if (!isValidEmail(email)) {
                Toast.makeText(context, getString(R.string.email_is_invalid), Toast.LENGTH_LONG)
                    .show()
            } else {
                val data = HashMap<String, String>()
                // The callable receives a map with a single email key.
                data["email"] = email
                mProgressDialog.show()
                // The continuation dismisses the progress dialog first, whatever the outcome, and
                // returns null on every path since no result is passed on.
                mFunctions.getHttpsCallable("sendVerificationCodeToEmail").call(data)
                    .continueWith { task ->
                        mProgressDialog.dismiss()
                        // The address goes back in the Intent extra KEY_EMAIL_ADDRESS, and the
                        // parent is called before dismiss.
                        if (task.isSuccessful) {
                            (parentFragment as ChildFragmentDoneCallback).onActivityResult2(
                                1000,
                                Activity.RESULT_OK, Intent().putExtra("KEY_EMAIL_ADDRESS", email)
                            )
                            dismiss()
                        } else {
                            val e = task.exception
                            if (e is FirebaseFunctionsException) {
                                // Errors with any code other than INTERNAL show the server's
                                // message and stop here without being recorded; INTERNAL, other
                                // exception types and a null exception fall through to the generic
                                // toast.
                                if (e.code.name != FirebaseFunctionsException.Code.INTERNAL.name) {
                                    Toast.makeText(
                                        EvneMexApp.getInstance(),
                                        e.message,
                                        Toast.LENGTH_LONG
                                    ).show()
                                    return@continueWith null
                                }
                            }
                            // Toasts in this continuation use the application instance, so they do
                            // not depend on this fragment still having a context.
                            Toast.makeText(
                                EvneMexApp.getInstance(),
                                String.format("An internal error occurred: %s", e),
                                Toast.LENGTH_LONG
                            ).show()
                            // A null exception is not recorded, though the toast above still
                            // formats it as null.
                            if (e != null) {
                                FirebaseCrashlytics.getInstance().recordException(e)
                            }
                        }
                        null
                    }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(R.string.photoguard_vault_recovery)
        val li = LayoutInflater.from(context)
        val rootView: View = li.inflate(R.layout.fragment_setup_vault_recovery_dialog, null)
        val setUpEmailTxt = rootView.findViewById<TextView>(R.id.set_up_email_txt)
        mUserEmailAddressEditText = rootView.findViewById<EditText>(R.id.user_email_address_edit_text)

        val prefs = requireContext().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        val currentLockType =
            LockType.fromValue(prefs.getInt("lock_type", -1))
        // Appends a period to the localized sentence, which embeds the lock type's display name.
        val text = java.lang.String.format(
            "%s.",
            getString(
                R.string.we_will_email_address_a_one_time_password_in_case_you_lose_your_password,
                currentLockType!!.displayName
            )
        )
        setUpEmailTxt.text = text
        builder.setView(rootView)
        // Not cancelable, so the user cannot close it while the request is in flight; only the
        // continuation dismisses it.
        mProgressDialog = ProgressDialog(context, R.style.TransparentBackgroundDialogTheme)
        mProgressDialog.setCancelable(false)
        mProgressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small)
        mFunctions = FirebaseFunctions.getInstance()
        rootView.findViewById<TextView>(R.id.learn_more_photoguard_vault_recovery)
            .setOnClickListener {
                val fragment: DialogFragment = LearnMoreRecoveryDialogFragment()
                fragment.show(childFragmentManager, null)
            }
        builder.setPositiveButton(getString(R.string.send_verification_code), null)
        builder.setNegativeButton(getString(android.R.string.cancel), null)
        return builder.create()
    }

    companion object {
        fun isValidEmail(target: CharSequence): Boolean {
            // Empty input fails before the pattern is tried, and matches() requires the whole
            // string, not a substring, to fit the platform's EMAIL_ADDRESS pattern.
            return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target)
                .matches()
        }
    }
}
