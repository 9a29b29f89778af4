/*
 * Shows a dialog that asks for an album's recovery key, sends the typed key to the callable cloud
 * function verifyAlbumRecoveryKey and reports success to the parent fragment. onCreateDialog reads
 * albumId from the arguments, builds the view and records in shared preferences that an album
 * recovery check is pending. onCancel clears that record by writing false and -1. The verify
 * button gets a null listener in the builder, and its real click handler is installed in onResume,
 * so a rejected key leaves the dialog open. On success the parent fragment receives request 1013
 * with RESULT_OK and the album id, and the dialog is then cancelled, which also runs onCancel.
 */
package com.evnemex.dialogs

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.HttpsCallableResult
import com.evnemex.EvneMexApp
import com.evnemex.secret.calculator.R
import com.evnemex.utils.ChildFragmentDoneCallback
import java.util.HashMap

class AlbumRecoveryKeyDialog : DialogFragment() {

  /**
   * Read from the "albumId" argument in onCreateDialog and returned to the parent in the result
   * intent; getInt yields 0 when the key is missing.
   */
  private var albumId: Int = 0

  private lateinit var recoveryKeyEditText: EditText

  /**
   * Both are created anew on every click of the verify button, so they are valid only once it has
   * been pressed.
   */
  private lateinit var mFunctions: FirebaseFunctions
  private lateinit var mProgressDialog: ProgressDialog

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val builder = AlertDialog.Builder(requireContext())

    albumId = requireArguments().getInt("albumId")
    builder.setTitle(getString(R.string.enter_recovery_key))

    val view =
      LayoutInflater.from(context).inflate(R.layout.fragment_enter_recovery_key_dialog, null)
    builder.setView(view)

    val verifyRecoveryKeyTxtView: TextView =
      view.findViewById(R.id.enter_recovery_key_txt_view)
    // The !! throws when no user is signed in, so this dialog needs a signed-in user.
    verifyRecoveryKeyTxtView.text = getString(
      R.string.recovery_key_has_been_sent,
      FirebaseAuth.getInstance().currentUser!!.email
    )

    recoveryKeyEditText = view.findViewById(R.id.recovery_key_edit_text)
    recoveryKeyEditText.hint = "XXXX"

    // AlertDialog closes itself after any click handled by a builder listener, so the real handler
    // is attached in onResume instead.
    builder.setPositiveButton(getString(R.string.verify), null)

    val dialog: AlertDialog = builder.create()
    dialog.setCanceledOnTouchOutside(false)

    val evneMexPrefs: SharedPreferences = EvneMexApp.instance.getSharedPreferences(
      "AppPreferences",
      Context.MODE_PRIVATE
    )

    // user is trying to verify recovery key
    val editor: SharedPreferences.Editor = evneMexPrefs.edit()
    // Both values stay stored until onCancel resets them; a dismiss without cancel leaves them
    // set.
    editor.putBoolean("KEY_DID_EXIT_TO_CHECK_ALBUM_RECOVERY_KEY", true)

    editor.putInt("KEY_ALBUM_ID_RECOVERY", albumId)
    editor.apply()

    return dialog
  }

  override fun onResume() {
    super.onResume()
    // The cast holds because onCreateDialog always returns an AlertDialog, and getButton only
    // returns the button once the dialog is shown, which has happened by onResume.
    val dialog = dialog as AlertDialog

    (dialog.getButton(Dialog.BUTTON_POSITIVE)).setOnClickListener {
      // The progress dialog cannot be cancelled, so it blocks input until the callback below
      // dismisses it.
      mProgressDialog = ProgressDialog(context, R.style.TransparentBackgroundDialogTheme)
      mProgressDialog.setCancelable(false)
      mProgressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small)
      mFunctions = FirebaseFunctions.getInstance()

      /* Question: Should do data validation (i.e. check against regex and check empty etc.)? */
      val recoveryKey = recoveryKeyEditText.text.toString()
      val data: MutableMap<String, String> = HashMap()
      // The key is sent exactly as typed, even when empty, under the album_verification_code
      // field.
      data["album_verification_code"] = recoveryKey

      mProgressDialog.show()

      // continueWith without an executor runs the callback on the main thread, so the view and
      // Toast calls inside it are allowed.
      mFunctions
        .getHttpsCallable("verifyAlbumRecoveryKey")
        .call(data)
        .continueWith(
          object : Continuation<HttpsCallableResult, Void> {
            override fun then(task: Task<HttpsCallableResult>): Void? {
              mProgressDialog.dismiss()
              if (task.isSuccessful) {
                val intent = Intent()
                intent.putExtra("albumId", albumId)

                // 1013: request code of the album recovery key verification
                (parentFragment as (ChildFragmentDoneCallback)).onActivityResult2(
                  1013,
                  Activity.RESULT_OK,
                  intent
                )
                // cancel rather than dismiss, so onCancel runs and clears the pending-check
                // values.
                this@AlbumRecoveryKeyDialog.dialog?.cancel()
              } else {
                mProgressDialog.dismiss()
                val e = task.exception

                // Any function error other than INTERNAL counts as a rejected key: the dialog
                // stays open with haptic feedback, a shake and the server's message, and the early
                // return skips the generic path below.
                if (e is FirebaseFunctionsException) {
                  val code = e.code
                  if (code != FirebaseFunctionsException.Code.INTERNAL) {
                    this@AlbumRecoveryKeyDialog.dialog?.window?.decorView?.performHapticFeedback(
                      HapticFeedbackConstants.VIRTUAL_KEY,
                      HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
                    )
                    val errorAnimation = AnimationUtils.loadAnimation(context, R.anim.shake_error)
                    recoveryKeyEditText.startAnimation(errorAnimation)

                    Toast
                      .makeText(
                        EvneMexApp.instance,
                        e.message,
                        Toast.LENGTH_LONG
                      )
                      .show()
                    return null
                  }
                }

                // Reached for INTERNAL codes and for any exception that is not a
                // FirebaseFunctionsException: the error is shown, recorded in Crashlytics when
                // present, and the dialog is cancelled.
                Toast
                  .makeText(
                    EvneMexApp.instance,
                    String.format(
                      "An internal error occurred: %s",
                      e
                    ),
                    Toast.LENGTH_LONG
                  )
                  .show()
                if (e != null) FirebaseCrashlytics.getInstance().recordException(e)
                this@AlbumRecoveryKeyDialog.dialog?.cancel()
              }
              return null
            }
          }
        )
    }
  }

  /**
   * Runs on back press and after both cancel() calls above, undoing the values written in
   * onCreateDialog.
   */
  override fun onCancel(dialog: DialogInterface) {
    super.onCancel(dialog)
    val evneMexPrefs: SharedPreferences = EvneMexApp.instance.getSharedPreferences(
      "AppPreferences",
      Context.MODE_PRIVATE
    )
    val editor: SharedPreferences.Editor = evneMexPrefs.edit()
    editor.putBoolean("KEY_DID_EXIT_TO_CHECK_ALBUM_RECOVERY_KEY", false)
    editor.putInt("KEY_ALBUM_ID_RECOVERY", -1)
    editor.apply()
  }

}
