/*
 * Sets up vault recovery by wrapping the file encryption key under a key derived from two parts: a
 * random token sent to a server function and 32 random local bytes used as salt. If a context is
 * given, a progress dialog covers the server call. Only after the call succeeds are the local
 * salt, a SHA-256 hash of the derived key and the wrapped key saved to preferences, and only then
 * is the listener called. On failure a toast is shown instead and nothing is stored.
 */
package com.evnemex.utils

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.util.Base64
import android.widget.Toast
import com.facebook.crypto.CryptoConfig
import com.facebook.crypto.Entity
import com.facebook.android.crypto.keychain.AndroidConceal
import com.facebook.android.crypto.keychain.SecureRandomFix
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.HttpsCallableResult
import com.evnemex.EvneMexApp
import com.evnemex.extensions.crypto.CryptoKeyBuilder
import com.evnemex.secret.calculator.R
import java.security.SecureRandom
import java.util.HashMap

object VaultRecovery {
    @JvmStatic
    fun createRecoveryKey(context: Context?, onCompleteListener: OnCompleteListener?) {
        // This token is the only key material in the request; the salt stays on the device.
        val partialPasswordForServer = CryptoUtils.randomToken("-", 3, 4)

        val random: SecureRandom = SecureRandomFix.createLocalSecureRandom()
        val recoveryKey = ByteArray(32)
        random.nextBytes(recoveryKey)

        val fullRecoveryKey = CryptoKeyBuilder(CryptoConfig.KEY_256)
        fullRecoveryKey.setPassword(partialPasswordForServer)
        fullRecoveryKey.setSalt(recoveryKey)
        // Both the password and the salt must be set before deriveKey runs.
        fullRecoveryKey.deriveKey()

        // The !! throws if no file encryption key is returned, before any dialog is shown or
        // network call made.
        val fileEncryptionKey = EvneMexApp.getInstance().getFileEncryptionKey(true)!!
        // Conceal binds the ciphertext to this entity name, so decryption must pass the same name.
        val dek: ByteArray = AndroidConceal.get().createDefaultCrypto(fullRecoveryKey).encrypt(
            fileEncryptionKey.cipherKey, Entity.create("file_enc_key_vault_recovery"))

        // With a null context no dialog is created and the flow runs without any UI.
        val pd = if (context != null) ProgressDialog(
            context,
            R.style.TransparentBackgroundDialogTheme) else null
        pd?.setCancelable(false)
        pd?.setProgressStyle(android.R.style.Widget_ProgressBar_Small)

        val mFunctions = FirebaseFunctions.getInstance()
        val data: MutableMap<String?, Any?> = HashMap()
        data["partial_password"] = partialPasswordForServer
        pd?.show()
        mFunctions.getHttpsCallable("createVaultRecoveryKey").call(data).continueWith(object : Continuation<HttpsCallableResult?, Void?> {
            override fun then(task: Task<HttpsCallableResult?>): Void? {
                // The dialog is dismissed first so that it closes on success and failure alike;
                // Task continuations run on the main thread by default.
                pd?.dismiss()
                if (task.isSuccessful) {
                    val app = EvneMexApp.getInstance()
                    val pref = app.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
                    val editor = pref.edit()
                    editor.putBoolean("enable_vault_recovery", true)
                    editor.putString("KEY_LOCAL_PARTIAL_VAULT_RECOVERY_KEY",
                        Base64.encodeToString(recoveryKey, Base64.NO_WRAP))
                    editor.putString("KEY_HASHED_RECOVERY_KEY_ENCRYPTION_KEY",
                        Base64.encodeToString(AppUtils.sha256(fullRecoveryKey.cipherKey), Base64.NO_WRAP))
                    editor.putString("KEY_SYMMETRIC_ENCRYPTED_DEK_FROM_VAULT_RECOVERY_KEY",
                        Base64.encodeToString(dek, Base64.NO_WRAP))
                    // All three values go into one edit, so none is saved without the others;
                    // apply writes to disk asynchronously.
                    editor.apply()
                    onCompleteListener?.onComplete()

                    val bundle = Bundle()
                    bundle.putString("content", "create_recovery_key")
                    FirebaseAnalytics.getInstance(app).logEvent("vault_recovery", bundle)
                } else {
                    val e = task.exception
                    if (e is FirebaseFunctionsException) {
                        // Function errors other than INTERNAL show the exception's message and
                        // stop here, while INTERNAL errors and other exceptions fall through to
                        // the generic toast and a Crashlytics report.
                        if (e.code != FirebaseFunctionsException.Code.INTERNAL) {
                            val toast = Toast.makeText(
                                EvneMexApp.getInstance(), e.message, Toast.LENGTH_LONG)
                            toast.show()
                            return null
                        }
                    }
                    val toast = Toast.makeText(
                        EvneMexApp.getInstance(), String.format("An internal error occurred: %s", e),
                        Toast.LENGTH_LONG)
                    toast.show()
                    e?.let { FirebaseCrashlytics.getInstance().recordException(it) }
                }
                return null
            }
        })
    }
}
