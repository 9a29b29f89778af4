/*
 * Checks a vault recovery key on the device and, when it matches, decrypts the file encryption key
 * and hands it to the app. The typed key and a value from shared preferences, set as salt, go
 * through CryptoKeyBuilder to derive a key. The hash of that key, from AppUtils.sha256, must equal
 * a stored hash. On a match, the same builder gives Conceal the key to decrypt the stored
 * encrypted file key, the result goes to EvneMexApp.setFileEncryptionKey, and the host activity's
 * listener is told. The verify handler is set in onResume, so a wrong key keeps the dialog open.
 */
package com.evnemex.dialogs

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Base64
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.facebook.android.crypto.keychain.AndroidConceal
import com.facebook.crypto.CryptoConfig
import com.facebook.crypto.Entity
import com.google.firebase.auth.FirebaseAuth
import com.evnemex.EvneMexApp
import com.evnemex.extensions.crypto.CryptoKeyBuilder
import com.evnemex.extensions.crypto.EncryptedKeyPayload
import com.evnemex.secret.calculator.R
import com.evnemex.utils.AppUtils
import java.util.Arrays

class RecoveryKeyDialog : DialogFragment() {

  interface RecoveryKeyListener {

    // Called once the file key has been recovered with the recovery key.
    fun onRecoveryKeyVerified()
  }

  private var listener: RecoveryKeyListener? = null

  private lateinit var recoveryKeyEditText: EditText

  override fun onAttach(context: Context) {
    super.onAttach(context)
    // The host activity must implement RecoveryKeyListener, or attaching throws a
    // ClassCastException.
    listener = context as RecoveryKeyListener
  }

  override fun onDetach() {
    super.onDetach()
    // Once detached, the listener?. call below does nothing.
    listener = null
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val builder = AlertDialog.Builder(requireContext())

    builder.setTitle(getString(R.string.enter_recovery_key))

    val view =
      LayoutInflater.from(context).inflate(R.layout.fragment_enter_recovery_key_dialog, null)
    builder.setView(view)

    val verifyRecoveryKeyTxtView: TextView =
      view.findViewById(R.id.enter_recovery_key_txt_view)
    verifyRecoveryKeyTxtView.text = getString(
      R.string.recovery_key_has_been_sent,
      FirebaseAuth.getInstance().currentUser!!.email
    )

    recoveryKeyEditText = view.findViewById(R.id.recovery_key_edit_text)
    recoveryKeyEditText.hint = "RK-XXXX-XXXX-XXXX"

    builder.setPositiveButton(getString(R.string.verify), null)

    val dialog: AlertDialog = builder.create()
    dialog.setCanceledOnTouchOutside(false)

    return dialog
  }

  override fun onResume() {
    super.onResume()
    val dialog = dialog as AlertDialog

    (dialog.getButton(Dialog.BUTTON_POSITIVE)).setOnClickListener {
      val app: EvneMexApp = EvneMexApp.instance
      val evneMexPrefs: SharedPreferences =
        app.getSharedPreferences(
          "AppPreferences",
          Context.MODE_PRIVATE
        )
      val keyEncryptionKey: ByteArray?

      val keyBuilder = CryptoKeyBuilder(CryptoConfig.KEY_256)
      // The text is passed exactly as typed, without trimming.
      keyBuilder.setRecoveryKey(recoveryKeyEditText.text.toString())
      keyBuilder.setSalt(
        Base64.decode(
          evneMexPrefs.getString(
            "KEY_LOCAL_PARTIAL_VAULT_RECOVERY_KEY",
            ""
          ), Base64.NO_WRAP
        )
      )
      // The recovery key has now been reconstructed from its two key components.
      keyBuilder.deriveKey()

      // cipherKey is read only after deriveKey has run.
      keyEncryptionKey = keyBuilder.cipherKey

      // This hash is used to verify whether the recovery key entered into the EditText is correct.
      // The SHA-256 hash of the derived key is compared with the hash stored in SharedPreferences.
      // If they match, the input was correct, and we can proceed with decryption procedure.
      val hash: ByteArray = Base64.decode(
        evneMexPrefs.getString(
          "KEY_HASHED_RECOVERY_KEY_ENCRYPTION_KEY",
          ""
        ), Base64.NO_WRAP
      )
      val hashed = AppUtils.sha256(keyEncryptionKey)

      // Arrays.equals compares contents; Kotlin == on arrays would compare references and never
      // match here.
      if (!Arrays.equals(hashed, hash)) {
        // Wrong recovery key: vibrate, shake the input and show an error.
        this@RecoveryKeyDialog.dialog?.window?.decorView?.performHapticFeedback(
          HapticFeedbackConstants.VIRTUAL_KEY,
          HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
        )
        val errorAnimation = AnimationUtils.loadAnimation(context, R.anim.shake_error)
        recoveryKeyEditText.startAnimation(errorAnimation)

        Toast
          .makeText(
            EvneMexApp.instance,
            getString(R.string.wrong_recovery_key),
            Toast.LENGTH_LONG
          )
          .show()
      } else {

        // The stored encrypted file key, decoded from Base64 like the other stored values.
        val rawKey: ByteArray = Base64.decode(
          evneMexPrefs.getString(
            "KEY_SYMMETRIC_ENCRYPTED_DEK_FROM_VAULT_RECOVERY_KEY",
            ""
          ), Base64.NO_WRAP
        )

        // The builder serves as Conceal's key source, and the entity name must match the one used
        // at encryption, because Conceal authenticates the data with it; a mismatch or corrupted
        // data makes decrypt throw.
        val fileDek: ByteArray = AndroidConceal.get()
          .createDefaultCrypto(keyBuilder)
          .decrypt(rawKey, Entity.create("file_enc_key_vault_recovery"))

        // The decrypted file key is handed over to the app.
        val fileKeyToTransfer = EncryptedKeyPayload(fileDek, CryptoConfig.KEY_256)
        // The decrypted key is wrapped with the same KEY_256 configuration used to derive the key.
        app.setFileEncryptionKey(fileKeyToTransfer)

        listener?.onRecoveryKeyVerified()
        // The listener is told before the dialog closes, and a wrong key never reaches this point.
        this@RecoveryKeyDialog.dialog?.cancel()
      }

    }
  }

}
