/*
 * Shows a dialog where the user enters a verification code sent to an email address, then signs
 * them in with the result. Pressing the positive button sends the code to the
 * "verifyVerificationCode" callable function. On success, the returned custom token is used to
 * sign in, and the parent fragment, reached through ChildFragmentDoneCallback, gets request 1001
 * with RESULT_OK and the address. onCreate must read the address before onCreateDialog uses it.
 * onCreateDialog builds the views, the progress dialog and the functions client, and stores a
 * pending flag and the address in "AppPreferences"; onCancel resets both. The click handler is
 * attached in onResume, once the dialog's buttons exist.
 */
package com.evnemex.dialogs

import android.app.Activity.RESULT_OK
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.animation.AnimationUtils
import android.widget.EditText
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

class EmailEntryDialog : DialogFragment() {

    private lateinit var functions: FirebaseFunctions
    private lateinit var verificationCodeEditText: EditText
    /**
     * Built in onCreateDialog as non-cancelable, shown while the callable or the sign-in runs, and
     * dismissed on every completion path.
     */
    private lateinit var progressDialog: ProgressDialog
    /**
     * Taken from the "KEY_EMAIL_ADDRESS" argument in onCreate, falling back to "none" when the key
     * is missing; it is shown in the description, stored in preferences and returned to the parent
     * on success.
     */
    private lateinit var emailAddressToVerify: String

    /**
     * Runs for every cancel, including the dialog?.cancel() calls after sign-in, after internal
     * errors and after a resend request, so the pending flag and address written in onCreateDialog
     * are cleared on all of those paths.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        val sharedPreferences = EvneMexApp.getInstance().getSharedPreferences(
            "AppPreferences",
            Context.MODE_PRIVATE
        )
        val editor = sharedPreferences.edit()
        editor.putBoolean(
            "KEY_DID_EXIT_TO_CHECK_EMAIL_VERIFICATION",
            false
        )
        editor.putString("KEY_EMAIL_ADDRESS", "none")
        editor.apply()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        emailAddressToVerify = requireArguments().getString(
            "KEY_EMAIL_ADDRESS",
            "none"
        )
    }

    override fun onResume() {
        super.onResume()
        // Buttons exist only once the AlertDialog is shown. Setting the button's own listener
        // replaces the default one that would dismiss the dialog, so a rejected code leaves it
        // open.
        val positiveButton = (dialog as AlertDialog?)!!.getButton(DialogInterface.BUTTON_POSITIVE)

        positiveButton.setOnClickListener {
            val verificationCode = verificationCodeEditText.text.toString()
            val data: MutableMap<String, Any> = HashMap()
            // The server reads the entered code under this key; an empty field is sent as an empty
            // string, and the server decides whether to reject it.
            data["verification_code"] = verificationCode
            progressDialog.show()
            functions
                .getHttpsCallable("verifyVerificationCode")
                .call(data)
                .continueWith { task ->
                    if (task.isSuccessful) {
                        val firebaseAuth = FirebaseAuth.getInstance()

                        // The callable is expected to return the custom token as a String; the
                        // cast throws if it returns anything else or no data.
                        val customToken = task.result!!.data as String

                        firebaseAuth.signInWithCustomToken(
                            customToken
                        ).addOnCompleteListener { task ->
                            progressDialog.dismiss()

                            // On success the parent receives request code 1001, RESULT_OK and the
                            // verified address under "KEY_EMAIL_ADDRESS".
                            if (task.isSuccessful) {
                                (parentFragment as ChildFragmentDoneCallback?)!!.onActivityResult2(
                                    1001,
                                    RESULT_OK,
                                    Intent()
                                        .putExtra(
                                            "KEY_EMAIL_ADDRESS",
                                            emailAddressToVerify
                                        )
                                )
                            } else {
                                if (task.exception != null) {
                                    FirebaseCrashlytics.getInstance().recordException(task.exception!!)
                                }

                                Toast.makeText(
                                    EvneMexApp.getInstance(),
                                    "Failed signing in: " + task.exception?.message,
                                    Toast.LENGTH_LONG
                                ).show()
                            }

                            // Closes the dialog after either sign-in outcome, which also runs
                            // onCancel and clears the stored flag.
                            dialog?.cancel()
                        }

                    } else {
                        progressDialog.dismiss()
                        val e = task.exception

                        // A functions error with any code except INTERNAL counts as a rejected
                        // code: the user gets a haptic pulse, a shake on the input and the
                        // server's message, and the dialog stays open for another try. INTERNAL,
                        // other exception types and a null exception go to the else branch, which
                        // logs the error and closes the dialog.
                        if (e is FirebaseFunctionsException && e.code != FirebaseFunctionsException.Code.INTERNAL) {
                            dialog?.window?.decorView?.performHapticFeedback(
                                HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
                            )

                            val shakeAnimation = AnimationUtils.loadAnimation(
                                context,
                                R.anim.shake_error
                            )
                            verificationCodeEditText.startAnimation(shakeAnimation)

                            Toast.makeText(
                                EvneMexApp.getInstance(),
                                e.message,
                                Toast.LENGTH_LONG
                            ).show()
                        } else {
                            Toast.makeText(
                                EvneMexApp.getInstance(),
                                String.format("An internal error occurred: %s", e),
                                Toast.LENGTH_LONG
                            ).show()

                            if (e != null) {
                                FirebaseCrashlytics.getInstance().recordException(e)
                            }

                            dialog?.cancel()
                        }
                    }
                    // The continuation's value is never read; null only satisfies continueWith's
                    // return type.
                    null
                }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val alertDialog = AlertDialog.Builder(requireContext())

        alertDialog.setTitle(getString(R.string.verify_email))
        val view = LayoutInflater.from(context).inflate(
            R.layout.cloud_verify_email,
            null
        )

        alertDialog.setView(view)

        val descriptionTextView =
            view.findViewById<TextView>(R.id.verify_email_txt_view)

        // Fills the format string with the address, so the text may show "none" when no argument
        // was given.
        descriptionTextView.text =
            getString(R.string.sent_verification_email, emailAddressToVerify)

        progressDialog = ProgressDialog(
            context, R.style.TransparentBackgroundDialogTheme
        )
        progressDialog.setCancelable(false)
        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small)

        functions = FirebaseFunctions.getInstance()
        verificationCodeEditText =
            view.findViewById(
                R.id.verification_code_edit_text
            )

        val resendVerificationCodeTextView =
            view.findViewById<TextView>(
                R.id.resend_verification_code_txt_view
            )
        // A resend is left to the parent: it gets request code 1001 with result code 10 and no
        // data, and the dialog is then cancelled.
        resendVerificationCodeTextView.setOnClickListener {
            (parentFragment as ChildFragmentDoneCallback?)!!.onActivityResult2(
                1001,
                10,
                null
            )
            dialog?.cancel()
        }

        // A null listener here leaves the real click handling to the listener set in onResume.
        alertDialog.setPositiveButton(
            getString(R.string.verify),
            null
        )
        val verifyEmailDialog: AlertDialog = alertDialog.create()
        // Only the button paths or a back press can close the dialog, not a tap outside it.
        verifyEmailDialog.setCanceledOnTouchOutside(false)

        val sharedPreferences = EvneMexApp.getInstance().getSharedPreferences(
            "AppPreferences",
            Context.MODE_PRIVATE
        )
        val editor = sharedPreferences.edit()
        // Records that a verification is pending and for which address; onCancel resets these to
        // false and "none".
        editor.putBoolean(
            "KEY_DID_EXIT_TO_CHECK_EMAIL_VERIFICATION",
            true
        )
        editor.putString("KEY_EMAIL_ADDRESS", emailAddressToVerify)
        editor.apply()

        return verifyEmailDialog
    }
}
