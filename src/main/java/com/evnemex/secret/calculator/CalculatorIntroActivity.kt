/*
 * Last step of first-time setup. It shows an intro with an optional storage-permission slide and a
 * closing slide. When the intro finishes, it turns the setup password into stored key material and
 * then opens the main screen. initializeEncryption derives a key from the password and generates a
 * random file key. It stores the file key wrapped by the derived key, along with its hash and the
 * derivation salt, in "AppPreferences", and hands the raw key to the app instance.
 */
package com.evnemex.secret.calculator

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Base64
import androidx.fragment.app.Fragment
import com.facebook.android.crypto.keychain.AndroidConceal
import com.facebook.android.crypto.keychain.SecureRandomFix
import com.facebook.crypto.CryptoConfig
import com.facebook.crypto.Entity
import com.evnemex.EvneMexApp
import com.evnemex.activities.MainNavActivity
import com.evnemex.data.AppDatabase
import com.evnemex.extensions.BaseIntroActivity
import com.evnemex.extensions.crypto.CryptoKeyBuilder
import com.evnemex.extensions.crypto.EncryptedKeyPayload
import com.evnemex.intro.allset.IntroAllSetFragment
import com.evnemex.intro.permission.StoragePermissionFragment
import com.evnemex.model.LockType
import com.evnemex.utils.HashUtil

class CalculatorIntroActivity : BaseIntroActivity() {
    /**
     * Filled from the launching intent's "setupPassword" extra; onCreate throws if that extra is
     * missing.
     */
    private lateinit var mSetupPassword: String

    private fun initializeEncryption(passwordString: String) {
        val keyChainLength = CryptoConfig.KEY_256
        val builder = CryptoKeyBuilder(keyChainLength)
        builder.setPassword(passwordString)
        // Must run before the builder is passed to createDefaultCrypto below, which uses it as the
        // key chain that wraps the file key.
        builder.deriveKey()
        val prefs = getSharedPreferences("AppPreferences", MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putString("pbkdf2_salt", Base64.encodeToString(builder.salt, Base64.NO_WRAP))
        val sRandom = SecureRandomFix.createLocalSecureRandom()
        // 32 random bytes, which is 256 bits. This key, not the one derived from the password, is
        // what the app instance receives.
        val fileEncryptionKey = ByteArray(32)
        sRandom.nextBytes(fileEncryptionKey)
        val aCrypto = AndroidConceal.get()
        val crypto = aCrypto.createDefaultCrypto(builder)
        // Throwing here happens before editor.apply, so none of the buffered preference writes,
        // including the salt, are saved.
        if (!crypto.isAvailable) {
            throw RuntimeException("Crypto is not Available")
        }
        // here we store the Symmetric Key in an encrypted form to ensure secure storage of Key
        editor.putString(
                "symmetric_encrypted_files_encryption_key", Base64.encodeToString(
                crypto.encrypt(fileEncryptionKey, Entity.create("files_enc_key_256")),
                Base64.NO_WRAP
        )
        )
        // Only the Base64 of HashUtil.hash over the raw key is written here, not the key itself.
        editor.putString(
                "hashed_files_encryption_key",
                Base64.encodeToString(HashUtil.hash(fileEncryptionKey), Base64.NO_WRAP)
        )
        // New setups start with the PIN lock type.
        editor.putInt("lock_type", LockType.PIN.lockValue())
        editor.apply()
        EvneMexApp.getInstance().setFileEncryptionKey(EncryptedKeyPayload(fileEncryptionKey, keyChainLength))
        AppDatabase.getInstance(this)
    }

    private fun openMainNav() {
        val mainNavIntent = Intent(this, MainNavActivity::class.java)
        startActivity(mainNavIntent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mSetupPassword = intent.getStringExtra("setupPassword")!!
        val version = Build.VERSION.SDK_INT
        // Below Android 10 (API 29), the storage slide is added and the permission is requested.
        // For example, API 28 gets two slides, while API 29 and later get only the all-set slide.
        if (version < Build.VERSION_CODES.Q) {
            addSlide(StoragePermissionFragment())
        }
        addSlide(IntroAllSetFragment())

        // Hide Skip button
        setSkipButtonEnabled(false)
        setOffScreenPageLimitMaxSize()

        if (version < Build.VERSION_CODES.Q) {
            askForPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
        }

        setVibrate(true)
        setVibrateDuration(30)
    }

    override fun onIntroFinished() {
        super.onIntroFinished()
        // Order matters: the marker directory is created, then the keys are set up, and only then
        // is the main screen opened and this activity finished.
        EvneMexApp.getInstance().encryptedMarkerFile.mkdirs()
        initializeEncryption(mSetupPassword)
        openMainNav()
    }

    override fun onSkipPressed(currentFragment: Fragment?) {
        super.onSkipPressed(currentFragment)
    }
}
