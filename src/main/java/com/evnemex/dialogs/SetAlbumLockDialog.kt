package com.evnemex.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.evnemex.EvneMexApp
import com.evnemex.data.AppDatabase
import com.evnemex.secret.calculator.R
import com.evnemex.utils.CryptoUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Sets (isSetAlbumLock true) or resets (false) the password of the album "albumId": the password
 * is entered twice and stored as CryptoUtils.deriveKey, the form EnterAlbumPasswordDialogFragment
 * checks against.
 */
class SetAlbumLockDialog : DialogFragment() {
    private lateinit var passwordEditText: EditText
    private lateinit var confirmEditText: EditText

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Defaults to true, so a missing flag shows the "set" title. Only the title depends on it;
        // saving works the same both ways.
        val isSetAlbumLock = requireArguments().getBoolean("isSetAlbumLock", true)
        val customView = LayoutInflater.from(context).inflate(R.layout.dialog_set_album_lock, null)
        passwordEditText = customView.findViewById(R.id.album_password_edit_text)
        confirmEditText = customView.findViewById(R.id.album_password_confirm_edit_text)

        // No listener here: the click is handled in onResume, so a mismatch keeps the dialog open.
        return AlertDialog.Builder(requireContext())
            .setTitle(if (isSetAlbumLock) R.string.set_album_lock else R.string.reset_album_lock)
            .setView(customView)
            .setPositiveButton(R.string.set, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    /**
     * The positive button exists only once the dialog is shown, so it cannot be reached in
     * onCreateDialog. Setting the listener again on each resume just replaces it.
     */
    override fun onResume() {
        super.onResume()
        (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            val password = passwordEditText.text.toString()
            when {
                // An empty password is refused before the match check, so two empty fields never
                // set a password.
                password.isEmpty() -> refuse(passwordEditText, R.string.enter_album_password)
                password != confirmEditText.text.toString() -> refuse(confirmEditText, R.string.passwords_do_not_match)
                else -> {
                    val albumId = requireArguments().getInt("albumId")
                    // The hash is computed before the launch, so the coroutine captures only the
                    // id and the hash, never the views.
                    val hashedPassword = CryptoUtils.deriveKey(password)
                    // Not tied to the fragment, so the write and the upload still run after
                    // dismiss() below.
                    GlobalScope.launch(Dispatchers.IO) {
                        AppDatabase.getInstance(EvneMexApp.instance).albumDao().setAlbumPassword(albumId, hashedPassword)
                        uploadAlbumData(albumId)
                    }
                    // Uses the application context because the fragment is dismissed on the next
                    // line.
                    Toast.makeText(EvneMexApp.instance, R.string.album_lock_set, Toast.LENGTH_LONG).show()
                    dismiss()
                }
            }
        }
    }

    /**
     * Shakes the field at fault and names the reason; the dialog stays open for another try.
     */
    private fun refuse(editText: EditText, message: Int) {
        editText.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake_error))
        Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
    }

    companion object {
        fun newInstance(): SetAlbumLockDialog = SetAlbumLockDialog()
    }
}
