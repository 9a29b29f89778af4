/*
 * Shows a dialog that unlocks a password-protected album. The album comes from the "album"
 * argument. An entered password is turned into a key by CryptoUtils.deriveKey and compared by
 * content with the album's stored hash. A match sends the album id to the parent fragment with
 * request code 1008 and closes the dialog. A miss clears the field, vibrates, shakes it, shows a
 * toast and reveals the forgot-password row. That row sends request code 1011 only when vault
 * recovery is enabled in AppPreferences; otherwise it explains that recovery is off.
 */
package com.evnemex.dialogs

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Parcelable
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.evnemex.EvneMexApp
import com.evnemex.model.Album
import com.evnemex.secret.calculator.R
import com.evnemex.utils.ChildFragmentDoneCallback
import com.evnemex.utils.CryptoUtils

class EnterAlbumPasswordDialogFragment : DialogFragment() {
    private lateinit var passwordEditText: EditText
    private lateinit var forgotPasswordLayout: View
    private lateinit var forgotPasswordTextView: TextView
    /**
     * Set from the arguments in onCreateDialog; verifyPassword and the forgot-password click both
     * read it later.
     */
    private lateinit var album: Album

    /**
     * Reached from both the Enter button and the keyboard action, so each path runs the same check
     * and gives the same feedback.
     */
    private fun verifyPassword() {
        val enteredPw = passwordEditText.text.toString()
        val enteredHashedPw = CryptoUtils.deriveKey(enteredPw)

        if (album.hashedPassword.contentEquals(enteredHashedPw)) {
            val data = Intent()
            data.putExtra("albumId", album.id)
            val onActivityResultListener = parentFragment as ChildFragmentDoneCallback
            onActivityResultListener.onActivityResult2(
                1008, AppCompatActivity.RESULT_OK, data
            )
            dismiss()
        } else {
            val window = dialog?.window
            window?.decorView?.performHapticFeedback(
                HapticFeedbackConstants.VIRTUAL_KEY,
                HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
            )
            // Clearing the field makes the next attempt start from empty instead of editing the
            // rejected entry.
            passwordEditText.text.clear()

            val shake: Animation = AnimationUtils.loadAnimation(context, R.anim.shake_error)
            passwordEditText.startAnimation(shake)

            Toast.makeText(
                requireContext(),
                getString(R.string.wrong_password_try_again),
                Toast.LENGTH_LONG
            ).show()

            // Shown after a wrong attempt; it stays visible on later attempts because nothing here
            // hides it again.
            forgotPasswordLayout.visibility = View.VISIBLE
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val window = dialog?.window
        window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }

    override fun onResume() {
        super.onResume()

        val alertDialog = dialog as AlertDialog
        // getButton only returns the button after the dialog has been shown, which happens in
        // onStart, so the listener is attached here. Replacing the default listener stops the
        // dialog from closing on its own.
        val unlockButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        // The positive button is handled here so that a wrong password keeps the dialog open.
        unlockButton.setOnClickListener {
            verifyPassword()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Requires arguments holding a Parcelable Album under "album". newInstance sets none, so
        // the caller must supply them, or this line throws.
        album = arguments!!.getParcelable<Parcelable>("album")!! as Album

        val builder = AlertDialog.Builder(requireContext())
        val customView = LayoutInflater.from(context).inflate(
            R.layout.fragment_enter_album_password_dialog,
            null
        )

        passwordEditText = customView.findViewById(R.id.album_password_edit_text)
        forgotPasswordLayout = customView.findViewById(R.id.album_forgot_password_layout)
        forgotPasswordTextView = customView.findViewById(R.id.album_forgot_password_txt_view)

        passwordEditText.setOnEditorActionListener { _: TextView?, actionId: Int, event: KeyEvent? ->
            if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_NEXT) {
                verifyPassword()
            }
            false
        }

        forgotPasswordTextView.text =
            getString(R.string.forgot_lock, resources.getString(R.string.password))
        forgotPasswordLayout.setOnClickListener {
            val sharedPrefs: SharedPreferences =
                EvneMexApp.instance.getSharedPreferences(
                    "AppPreferences",
                    Context.MODE_PRIVATE
                )

            // Recovery counts as off unless enable_vault_recovery was stored as true.
            if (sharedPrefs.getBoolean("enable_vault_recovery", false)) {
                // Return the album id to the parent
                val data = Intent()
                data.putExtra("albumId", album.id)
                val onActivityResultListener = parentFragment as ChildFragmentDoneCallback
                onActivityResultListener.onActivityResult2(
                    1011, AppCompatActivity.RESULT_OK, data
                )
                dismiss()
            } else {
                // Hide the keyboard
                val view: View? = dialog?.window?.currentFocus
                // Only a focused view gives a window token to hide the keyboard from; with nothing
                // focused this step is skipped.
                if (view != null) {
                    val imm: InputMethodManager? =
                        context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    imm?.hideSoftInputFromWindow(view.windowToken, 0)
                }

                Toast.makeText(
                    context,
                    getString(
                        R.string.vault_recovery_is_disabled,
                        resources.getString(R.string.album_password)
                    ),
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        builder.setView(customView)

        builder.setTitle(getString(R.string.album_lock, album.name))

        // No listener here; the click is handled in onResume.
        builder.setPositiveButton(
            getString(R.string.enter),
            null
        )

        builder.setNegativeButton(
            getString(android.R.string.cancel),
            EnterAlbumPasswordDismissListener
        )

        return builder.create()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        fun newInstance(): EnterAlbumPasswordDialogFragment {
            return EnterAlbumPasswordDialogFragment()
        }
    }
}
