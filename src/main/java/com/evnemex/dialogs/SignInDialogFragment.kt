/*
 * A dialog asks for an email address and sends it to the callable cloud function
 * "sendVerificationCodeToEmail". onCreateDialog builds the alert, a progress dialog and the
 * Functions client, and leaves the positive button without a listener. onResume then attaches a
 * click handler that validates the address, calls the function and handles its result. On success
 * the email goes to the parent fragment through ChildFragmentDoneCallback with request code 1000
 * and RESULT_OK. Failures show a toast, and internal or non-function errors are also recorded in
 * Crashlytics.
 */
package com.evnemex.dialogs

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.evnemex.EvneMexApp
import com.evnemex.secret.calculator.R
import com.evnemex.utils.ChildFragmentDoneCallback

class SignInDialogFragment : DialogFragment() {
    /**
     * Shown for the duration of the call and not cancelable, so it cannot be dismissed while the
     * request runs.
     */
    private lateinit var mProgressDialog: ProgressDialog
    private lateinit var mFunctions: FirebaseFunctions
    private lateinit var mUserEmailAddressEditText: EditText

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(context!!)
        builder.setTitle(R.string.private_cloud)

        val view = LayoutInflater.from(context).inflate(R.layout.cloud_enter_email, null)
        builder.setView(view)

        mProgressDialog =
            ProgressDialog(context, R.style.TransparentBackgroundDialogTheme).apply {
                setCancelable(false)
                setProgressStyle(android.R.style.Widget_ProgressBar_Small)
            }

        mFunctions = FirebaseFunctions.getInstance()
        mUserEmailAddressEditText = view.findViewById(R.id.user_email_address_edit_text)

        // A null listener is passed here and replaced in onResume, so an invalid address does not
        // close the dialog through the default button behaviour.
        builder.setPositiveButton(getString(R.string.send_verification_code), null)

        return builder.create()
    }


    override fun onResume() {
        super.onResume()

        // AlertDialog creates its buttons only once the dialog is shown, so the button is looked
        // up here instead of in onCreateDialog.
        val dialog = dialog as AlertDialog
        val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        button.setOnClickListener {
            val email = mUserEmailAddressEditText.text.toString()
            if (!isValidEmail(email)) {
                Toast.makeText(
                    context, getString(R.string.email_is_invalid), Toast.LENGTH_LONG
                ).show()
                return@setOnClickListener
            }

            // The callable function receives the address under the key "email".
            val data = HashMap<String, Any>()
            data["email"] = email

            mProgressDialog.show()

            mFunctions
                .getHttpsCallable("sendVerificationCodeToEmail")
                .call(data)
                .continueWith { task ->
                    mProgressDialog.dismiss()
                    // The continuation runs on the main thread, and the progress dialog is closed
                    // for both outcomes. On success the parent fragment must implement
                    // ChildFragmentDoneCallback or the cast throws; the address travels in the
                    // KEY_EMAIL_ADDRESS extra.
                    if (task.isSuccessful) {
                        ((parentFragment as ChildFragmentDoneCallback).onActivityResult2(
                            1000, Activity.RESULT_OK, Intent().apply {
                                putExtra("KEY_EMAIL_ADDRESS", email)
                            })
                                )
                    } else {
                        val e = task.exception

                        // For a function error with any code other than INTERNAL, the server
                        // message is shown and the early return leaves this dialog open so the
                        // user can try again.
                        if (e is FirebaseFunctionsException && e.code != FirebaseFunctionsException.Code.INTERNAL) {
                            Toast.makeText(
                                EvneMexApp.instance,
                                e.message,
                                Toast.LENGTH_LONG
                            ).show()
                            return@continueWith null
                        }

                        // INTERNAL errors and any other exception show the raw exception text, and
                        // a non-null exception is recorded in Crashlytics.
                        Toast.makeText(
                            EvneMexApp.instance,
                            String.format("An internal error occurred: %s", e),
                            Toast.LENGTH_LONG
                        ).show()
                        e?.let {
                            FirebaseCrashlytics.getInstance().recordException(it)
                        }
                    }

                    // This point is reached after success and after the internal-error path, and
                    // it closes the email dialog.
                    this@SignInDialogFragment.dialog?.cancel()
                    null
                }
        }
    }

    companion object {
        fun isValidEmail(target: CharSequence): Boolean {
            return if (TextUtils.isEmpty(target)) {
                false
            } else {
                Patterns.EMAIL_ADDRESS.matcher(target).matches()
            }
        }
    }
}
