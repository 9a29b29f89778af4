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
 * Removes the lock of the album "albumId" once its password is entered: the entry must derive to
 * "albumHashedPassword".
 */
class RemoveAlbumLockDialog : DialogFragment() {
    private lateinit var passwordEditText: EditText

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val customView = LayoutInflater.from(context).inflate(R.layout.fragment_enter_album_password_dialog, null)
        passwordEditText = customView.findViewById(R.id.album_password_edit_text)

        // No listener here: the click is handled in onResume, so a wrong password keeps the dialog open.
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.remove_album_lock)
            .setView(customView)
            .setPositiveButton(R.string.remove, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    override fun onResume() {
        super.onResume()
        (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            // Read on each click and compared byte by byte with the key derived from the entry.
            val albumHashedPassword = requireArguments().getByteArray("albumHashedPassword")
            if (albumHashedPassword.contentEquals(CryptoUtils.deriveKey(passwordEditText.text.toString()))) {
                val albumId = requireArguments().getInt("albumId")
                // Detached from the dialog, which is dismissed right away; the password is cleared
                // before the upload is queued.
                GlobalScope.launch(Dispatchers.IO) {
                    AppDatabase.getInstance(EvneMexApp.instance).albumDao().clearAlbumPassword(albumId)
                    uploadAlbumData(albumId)
                }
                // Uses the application context because the dialog is about to be dismissed.
                Toast.makeText(EvneMexApp.instance, R.string.album_lock_removed, Toast.LENGTH_LONG).show()
                dismiss()
            } else {
                // A wrong entry is wiped and the dialog stays open for another try.
                passwordEditText.text.clear()
                passwordEditText.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake_error))
                Toast.makeText(requireContext(), R.string.wrong_password_try_again, Toast.LENGTH_LONG).show()
            }
        }
    }

    companion object {
        /**
         * The caller must set albumId and albumHashedPassword; onResume reads both with
         * requireArguments.
         */
        fun newInstance(): RemoveAlbumLockDialog = RemoveAlbumLockDialog()
    }
}
