/*
 * Runs the calculator screen that also serves as the PIN lock. Intent extras pick one of three
 * modes: unlocking, setting or changing the real vault PIN, or setting a fake vault PIN. Every
 * finished entry arrives through the view model's shortResult LiveData. In setup modes the first
 * entry is held in setupPassword and the second must match it. In unlock mode the entry goes to
 * verifyPassword, which derives a key from the PIN and the stored salt, unwraps the stored file
 * key and checks its SHA-256, then falls back to the fake vault. On success the file key goes to
 * the app singleton before navigating; on failure counters in the "AppPreferences" preferences are
 * bumped and a front-camera photo may be saved.
 */
package com.evnemex

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Base64
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.facebook.android.crypto.keychain.AndroidConceal
import com.facebook.cipher.IntegrityException
import com.facebook.crypto.CryptoConfig
import com.facebook.crypto.Entity
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.evnemex.activities.AddMediaToAlbumActivity
import com.evnemex.activities.ComingBackIntroActivity
import com.evnemex.activities.ExternalStoragePermissionIntroActivity
import com.evnemex.activities.MainNavActivity
import com.evnemex.data.AppDatabase
import com.evnemex.calculator.databinding.CalculatorBinding
import com.evnemex.dialogs.MigrateStorageDialogFragment
import com.evnemex.dialogs.RecoveryKeyDialog
import com.evnemex.dialogs.VaultRecoveryDialogFragment
import com.evnemex.extensions.crypto.CryptoKeyBuilder
import com.evnemex.extensions.crypto.EncryptedKeyPayload
import com.evnemex.extensions.glide.GlideApp
import com.evnemex.model.BreakInAlert
import com.evnemex.model.LockType
import com.evnemex.secret.calculator.CalculatorIntroActivity
import com.evnemex.secret.calculator.CalculatorViewModel
import com.evnemex.secret.calculator.ConfirmFakePinDialogFragment
import com.evnemex.secret.calculator.ConfirmPinDialogFragment
import com.evnemex.secret.calculator.EnterOriginPinDialogFragment
import com.evnemex.secret.calculator.R
import com.evnemex.secret.calculator.SetupFakePinDialogFragment
import com.evnemex.secret.calculator.SetupPinDialogFragment
import com.evnemex.settings.callback.ActionCallback
import com.evnemex.utils.AppStorage
import com.evnemex.utils.AppUtils
import com.evnemex.utils.OnCompleteListener
import com.evnemex.utils.VaultRecovery
import com.evnemex.workers.private_cloud.upload.UploadVaultEncryptedKeysWorker
import java.io.File
import java.util.Arrays
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Acts as its own coroutine scope tied to masterJob. It receives callbacks from the vault recovery
 * dialogs, which chain an emailed recovery into a recovery key check and then a forced PIN change.
 */
class AuthActivity : AppCompatActivity(), CoroutineScope, VaultRecoveryDialogFragment.RecoveryEmailListener,
    RecoveryKeyDialog.RecoveryKeyListener {
    /**
     * Obtained through ViewModelProvider, so the same instance and its entry mode survive
     * configuration changes while this activity is recreated.
     */
    private lateinit var calculatorViewModel: CalculatorViewModel
    /**
     * The first PIN typed during setup. Null means the next entry is a first entry; any other
     * value means the next entry is compared against it. It is saved and restored across
     * recreation.
     */
    private var setupPassword: String? = null
    /**
     * Becomes true once the current PIN has been checked in change-lock mode, so later entries are
     * treated as the new PIN instead of being checked again.
     */
    private var didVerifyPassword = false
    private var setupFakeVault = false
    private var changeLock = false
    private var shouldVerifyPassword = false
    /**
     * Written from the probe thread in onCreate and read in navigateAfterLogin, where it blocks
     * navigation after a correct PIN.
     */
    private var databaseError = false
    /**
     * Assigned only inside initFrontCamera's provider listener. handleWrongPassword uses it only
     * when break-in alerts are enabled.
     */
    private lateinit var imageCapture: ImageCapture
    /**
     * Created in onCreate and cancelled in onDestroy, so coroutines started with launch end with
     * the activity.
     */
    private lateinit var masterJob: Job

    override val coroutineContext: CoroutineContext
        get() {
            // Coroutines started from this activity run on the main thread and are cancelled
            // together through masterJob.
            return Dispatchers.Main.plus(masterJob)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FirebaseCrashlytics.getInstance().setCustomKey("Locale", Locale.getDefault().toString())
        masterJob = Job()
        val prefs = getSharedPreferences("AppPreferences", MODE_PRIVATE)
        // A lock_type of -1 means no lock has been set up yet. The same test is repeated further
        // down to choose first-time setup.
        val isPinSetUp = prefs.getInt("lock_type", -1) != -1
        if (isPinSetUp) {
            val app = EvneMexApp.getInstance()
            // Goes to the storage permission intro when write permission is missing and either the
            // device is below Android Q or the vault directory exists.
            if (!app.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || !app.isVaultDirectoryMissing())
            ) {
                startActivity(
                    Intent(
                        this@AuthActivity,
                        ExternalStoragePermissionIntroActivity::class.java
                    )
                )
                // Finishing right away keeps this screen out of the back stack behind the
                // permission intro.
                finish()
            } else if (!app.isVaultDirectoryMissing()) {
                // The fragment manager restores a dialog that is already showing after recreation,
                // so the dialog is only shown on first creation to avoid stacking copies. It
                // cannot be dismissed.
                if (savedInstanceState == null) {
                    val migrateStorageDialogFragment = MigrateStorageDialogFragment()
                    migrateStorageDialogFragment.isCancelable = false
                    migrateStorageDialogFragment.show(supportFragmentManager, null)
                }
            } else {
                // Probe the database off the main thread so a broken database is reported early
                Thread {
                    try {
                        // Only success or failure matters here, so the cursor is closed
                        // immediately.
                        AppDatabase.getInstance(this@AuthActivity)
                            .query("SELECT * FROM ALBUMS WHERE ID = 1", null).close()
                    } catch (throwable: Exception) {
                        FirebaseCrashlytics.getInstance().recordException(throwable)
                        // Setting this flag makes a later correct PIN show the database error
                        // instead of leaving this screen.
                        databaseError = true
                        // A Toast has to be made on the UI thread, so it is posted back from the
                        // worker thread.
                        runOnUiThread {
                            Toast.makeText(
                                applicationContext,
                                "Failure to access database, please contact our support team via " + resources.getString(
                                    R.string.app_email
                                ) + " for further assistance.",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                    // Runs after the probe whether or not it failed.
                    GlideApp.with(this@AuthActivity)
                }.start()
            }
        }
        calculatorViewModel = ViewModelProvider(this).get(
            CalculatorViewModel::class.java
        )
        // Each of these three event observers reacts only to true; null and false emissions are
        // ignored.
        calculatorViewModel.errorEvent.observe(
            this,
            object : Observer<Boolean?> {
                override fun onChanged(value: Boolean?) {
                    if (value != null && value) {
                        showZeroDivisionToast()
                    }
                }
            })
        calculatorViewModel.onlyDigitsEvent.observe(
            this,
            object : Observer<Boolean?> {
                override fun onChanged(value: Boolean?) {
                    if (value != null && value) {
                        showOnlyDigitsErrorToast()
                    }
                }
            })
        calculatorViewModel.digitLimitEvent.observe(
            this,
            object : Observer<Boolean?> {
                override fun onChanged(value: Boolean?) {
                    if (value != null && value) {
                        showPinLengthToast()
                    }
                }
            })
        // Routes every finished entry. In PIN entry mode it drives verification of the old PIN and
        // the two-step new-PIN setup; otherwise it treats the entry as an unlock attempt.
        calculatorViewModel.shortResult.observe(this, object : Observer<String> {
            override fun onChanged(result: String) {
                if (calculatorViewModel.isPinEntryMode) {
                    // Change-lock with verification still pending, so the first entry must be the
                    // current PIN.
                    if (changeLock && shouldVerifyPassword && !didVerifyPassword) {
                        if (isPasswordCorrect(result)) {
                            val setupPinDialogFragment = SetupPinDialogFragment()
                            setupPinDialogFragment.show(supportFragmentManager, null)
                            // From here on, entries fall into the setup branch below, and the
                            // display is cleared for the new PIN.
                            didVerifyPassword = true
                            calculatorViewModel.clear()
                        } else {
                            Toast.makeText(
                                this@AuthActivity,
                                getString(R.string.wrong_pin),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } else {
                        if (setupPassword == null) {
                            // The fake vault may not use this code, because the unlock path below
                            // treats the same code as the trigger for vault recovery.
                            if (setupFakeVault && result == "11223344") {
                                Toast.makeText(
                                    this@AuthActivity,
                                    "This PIN code is already in use to reset your PIN in case you forget your PIN",
                                    Toast.LENGTH_LONG
                                ).show()
                            } else {
                                // When changing the real PIN, a value equal to the fake vault PIN
                                // is refused. The early return leaves setupPassword null so the
                                // next entry is again a first entry.
                                if (changeLock) {
                                    val fakeVaultEnabled = matchesFakeVaultPassword(result)
                                    if (fakeVaultEnabled) {
                                        val str = String.format(
                                            "You are already using that %s for your fake vault, please pick another %s",
                                            LockType.PIN.getDisplayName(), LockType.PIN.getDisplayName()
                                        )
                                        Toast.makeText(
                                            this@AuthActivity,
                                            str,
                                            Toast.LENGTH_LONG
                                        ).show()
                                        return
                                    }
                                }
                                // The reverse check: a new fake vault PIN may not open the real
                                // vault.
                                if (setupFakeVault) {
                                    val vaultEnabled = matchesRealVaultPassword(result)
                                    if (vaultEnabled) {
                                        val str = String.format(
                                            "You are already using that %s for your real vault, please pick another %s",
                                            LockType.PIN.getDisplayName(), LockType.PIN.getDisplayName()
                                        )
                                        Toast.makeText(
                                            this@AuthActivity,
                                            str,
                                            Toast.LENGTH_LONG
                                        ).show()
                                        return
                                    }
                                }
                                // Keeps the first entry and clears the display so the confirm
                                // dialog starts from an empty calculator.
                                setupPassword = result
                                calculatorViewModel.clear()
                                if (setupFakeVault) {
                                    val confirmFakePinDialogFragment =
                                        ConfirmFakePinDialogFragment()
                                    confirmFakePinDialogFragment.show(
                                        supportFragmentManager,
                                        null
                                    )
                                } else {
                                    val confirmPinDialogFragment = ConfirmPinDialogFragment()
                                    confirmPinDialogFragment.show(supportFragmentManager, null)
                                }
                            }
                        } else if (setupPassword == result) {
                            if (changeLock) {
                                // Re-wraps the existing file key under the new PIN, so the vault
                                // contents stay readable without re-encrypting them.
                                savePasswordKeys(result)
                                Toast.makeText(
                                    this@AuthActivity,
                                    getString(R.string.lock_changed),
                                    Toast.LENGTH_SHORT
                                ).show()
                                setResult(RESULT_OK)
                                finish()
                            } else if (setupFakeVault) {
                                saveFakeVaultPassword(result)
                                setResult(RESULT_OK)
                                finish()
                            } else {
                                // First-time setup: the confirmed PIN is handed to the intro
                                // activity as an extra, and nothing is stored here.
                                val starter =
                                    Intent(this@AuthActivity, CalculatorIntroActivity::class.java)
                                starter.putExtra("setupPassword", result)
                                startActivity(starter)
                                finish()
                            }
                        } else {
                            // setupPassword is kept, so the user retries the confirmation against
                            // the same first entry rather than starting over.
                            showPinMismatchToast()
                        }
                    }
                } else {
                    // The callback runs only from handleWrongPassword. So the recovery code is
                    // acted on only when it opened neither the real nor the fake vault, and only
                    // after the failure was counted.
                    verifyPassword(result, object : ActionCallback {
                        override fun onDone() {
                            if (result == "11223344") {
                                // Recovery is offered only if the user enabled it; otherwise a
                                // toast explains that it is off.
                                if (prefs.getBoolean(
                                        "enable_vault_recovery",
                                        false
                                    )
                                ) {
                                    VaultRecoveryDialogFragment().show(
                                        supportFragmentManager,
                                        null
                                    )
                                } else {
                                    Toast.makeText(
                                        this@AuthActivity,
                                        getString(
                                            R.string.vault_recovery_is_disabled,
                                            LockType.PIN.getDisplayName()
                                        ),
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }
                        }
                    })
                }
            }
        })
        // The layout's bindings reach the same view model, and setting the lifecycle owner lets
        // its LiveData update the views.
        val calculatorBinding: CalculatorBinding =
            DataBindingUtil.setContentView(this, R.layout.activity_calculator)
        calculatorBinding.setViewModel(calculatorViewModel)
        calculatorBinding.setLifecycleOwner(this)
        // The mode flags are read after the observers are registered, but before any entry can
        // arrive. Verifying the old PIN is on unless the extra turns it off.
        changeLock = intent.getBooleanExtra("change_lock", false)
        setupFakeVault = intent.getBooleanExtra("setup_fake_vault", false)
        shouldVerifyPassword = intent.getBooleanExtra("should_verify_password", true)
        // Dialogs and remote config are started only on first creation. On recreation, only the
        // in-progress setup state is read back from the bundle.
        if (savedInstanceState == null) {
            initRemoteConfig()
            if (changeLock) {
                calculatorViewModel.setPinEntryMode(true)
                // Normally the current PIN must be entered first. The recovery flow turns this off
                // so a forgotten PIN can be replaced.
                if (shouldVerifyPassword) {
                    val enterOriginPinDialogFragment = EnterOriginPinDialogFragment()
                    enterOriginPinDialogFragment.show(supportFragmentManager, null)
                } else {
                    val setupPinDialogFragment = SetupPinDialogFragment()
                    setupPinDialogFragment.show(supportFragmentManager, null)
                }
            } else if (setupFakeVault) {
                calculatorViewModel.setPinEntryMode(true)
                val setupFakePinDialogFragment = SetupFakePinDialogFragment()
                setupFakePinDialogFragment.show(supportFragmentManager, null)
            } else if (prefs.getInt(
                    "lock_type",
                    -1
                ) == -1
            ) {
                // With no lock set, a backup preferences file under the encrypted marker path
                // sends the user to the returning-user intro; otherwise a new PIN is set up here.
                if (!hasBackupPrefsFile()) {
                    calculatorViewModel.setPinEntryMode(true)
                    val setupPinDialogFragment = SetupPinDialogFragment()
                    setupPinDialogFragment.show(supportFragmentManager, null)
                } else {
                    startActivity(
                        Intent(
                            this@AuthActivity,
                            ComingBackIntroActivity::class.java
                        )
                    )
                    finish()
                }
            }
        } else {
            setupPassword = savedInstanceState.getString("setupPassword")
            didVerifyPassword = savedInstanceState.getBoolean("didVerifyPassword")
        }
        // If camera permission was revoked, break-in alerts are switched off. This keeps
        // handleWrongPassword from using imageCapture, which would never be initialized without a
        // camera.
        if (prefs.getBoolean("KEY_BREAK_IN_ALERT_ENABLED", false)) {
            val permission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            if (permission != PackageManager.PERMISSION_GRANTED) {
                prefs.edit()
                    .putBoolean("KEY_BREAK_IN_ALERT_ENABLED", false)
                    .apply()
            } else {
                initFrontCamera()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the app singleton's lifecycle listener stays off while this
        // screen is in front.
        EvneMexApp.getInstance().setLifecycleListenerActive(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels masterJob, which stops any pending break-in alert database insert started with
        // launch.
        masterJob.cancel()
    }

    private fun hasBackupPrefsFile(): Boolean {
        // The path is built by appending "/prefs.file" to the marker file's absolute path, so the
        // marker path acts as a directory here.
        val prefsBackup =
            File(AppStorage.getEncryptedMarkerFile().getAbsolutePath() + "/prefs.file")
        return prefsBackup.exists()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The bundle gets setupPassword only when it is set, so a restored null keeps its meaning
        // of "awaiting first entry".
        if (setupPassword != null) {
            outState.putString("setupPassword", setupPassword)
        }
        outState.putBoolean("didVerifyPassword", didVerifyPassword)
    }

    /**
     * Derives a key from the entry and the real vault's salt, then unwraps the stored file key
     * with it. A wrong key raises IntegrityException, which is reported as no match. The unwrapped
     * bytes are compared with the file key the app currently holds in memory. If crypto is
     * unavailable, or the app returns no key, this throws instead.
     */
    private fun matchesRealVaultPassword(hashedPassword: String): Boolean {
        val prefs = getSharedPreferences("AppPreferences", MODE_PRIVATE)
        val realVaultPbkdf2Salt: ByteArray =
            Base64.decode(prefs.getString("pbkdf2_salt", ""), Base64.NO_WRAP)
        val builder = CryptoKeyBuilder(CryptoConfig.KEY_256)
        builder.setPassword(hashedPassword)
        builder.setSalt(realVaultPbkdf2Salt)
        builder.deriveKey()
        val crypto = AndroidConceal.get().createDefaultCrypto(builder)
        if (!crypto.isAvailable) {
            throw RuntimeException("Crypto is not Available")
        }
        val realVaultEncDek: ByteArray =
            Base64.decode(
                prefs.getString("symmetric_encrypted_files_encryption_key", ""),
                Base64.NO_WRAP
            )
        val realVaultDek: ByteArray
        try {
            realVaultDek = crypto.decrypt(realVaultEncDek, Entity.create("files_enc_key_256"))
        } catch (ignored: IntegrityException) {
            return false
        }
        val keysResponse = EvneMexApp.getInstance().getFileEncryptionKey(true)!!
        return Arrays.equals(realVaultDek, keysResponse.cipherKey)
    }

    /**
     * Follows the same derive-and-unwrap steps as matchesRealVaultPassword. Instead of the
     * in-memory key, it checks the SHA-256 of the unwrapped key against the stored hash, so it
     * needs only preferences. It is the check used for the old PIN in change-lock mode.
     */
    fun isPasswordCorrect(hashedPassword: String): Boolean {
        val prefs = EvneMexApp.getInstance()
            .getSharedPreferences("AppPreferences", MODE_PRIVATE)
        val pbkdf2Salt = Base64.decode(
            prefs.getString(
                "pbkdf2_salt",
                ""
            ), Base64.NO_WRAP
        )
        val builder = CryptoKeyBuilder(CryptoConfig.KEY_256)
        builder.setPassword(hashedPassword)
        builder.setSalt(pbkdf2Salt)
        builder.deriveKey()
        val crypto = AndroidConceal.get().createDefaultCrypto(builder)
        if (!crypto.isAvailable) {
            throw RuntimeException("Crypto is not Available")
        }
        val symmetricEncryptedFilesEncryptionKey =
            Base64.decode(
                prefs.getString(
                    "symmetric_encrypted_files_encryption_key",
                    ""
                ), Base64.NO_WRAP
            )
        val decryptedKeyBytes: ByteArray
        decryptedKeyBytes = try {
            crypto.decrypt(
                symmetricEncryptedFilesEncryptionKey,
                Entity.create("files_enc_key_256")
            )
        } catch (ignored: IntegrityException) {
            return false
        }
        val hashedFilesEncryptionKey =
            Base64.decode(
                prefs.getString(
                    "hashed_files_encryption_key",
                    ""
                ), Base64.NO_WRAP
            )
        return Arrays.equals(AppUtils.sha256(decryptedKeyBytes), hashedFilesEncryptionKey)
    }

    /**
     * The fake vault stores no wrapped key. It stores the key derived from its PIN and salt, so a
     * match means the derived key equals that stored value byte for byte. It is always false when
     * the fake vault is disabled.
     */
    private fun matchesFakeVaultPassword(hashedPassword: String): Boolean {
        val prefs = getSharedPreferences("AppPreferences", MODE_PRIVATE)
        val fakeVaultEnabled = prefs.getBoolean("KEY_FAKE_VAULT_ENABLED", false)
        if (fakeVaultEnabled) {
            val fakeVaultLockHashedPassword =
                Base64.decode(
                    prefs.getString(
                        "KEY_FAKE_VAULT_HASHED_PASSWORD",
                        ""
                    ), Base64.NO_WRAP
                )
            val fakeVaultPbkdf2Salt =
                Base64.decode(
                    prefs.getString("KEY_FAKE_VAULT_PBKDF2_SALT", ""),
                    Base64.NO_WRAP
                )
            val builder = CryptoKeyBuilder(CryptoConfig.KEY_256)
            builder.setPassword(hashedPassword)
            builder.setSalt(fakeVaultPbkdf2Salt)
            builder.deriveKey()
            // cipherKey is read only after deriveKey has run; the non-null assertion throws if the
            // builder produced nothing.
            val hashed = builder.cipherKey!!
            return Arrays.equals(hashed, fakeVaultLockHashedPassword)
        }
        return false
    }

    /**
     * No salt is set before deriveKey, and getSalt is read back afterwards. The stored salt and
     * derived key together become the verifier that matchesFakeVaultPassword and tryFakeVaultLogin
     * recompute.
     */
    private fun saveFakeVaultPassword(hashedPassword: String) {
        val keyBuilder = CryptoKeyBuilder(CryptoConfig.KEY_256)
        keyBuilder.setPassword(hashedPassword)
        keyBuilder.deriveKey()
        val prefs = getSharedPreferences("AppPreferences", MODE_PRIVATE)
        val prefsEditor = prefs.edit()
        prefsEditor.putString(
            "KEY_FAKE_VAULT_PBKDF2_SALT",
            Base64.encodeToString(keyBuilder.getSalt(), Base64.NO_WRAP)
        )
        prefsEditor.putString(
            "KEY_FAKE_VAULT_HASHED_PASSWORD",
            Base64.encodeToString(keyBuilder.cipherKey, Base64.NO_WRAP)
        )
        // These bytes are what tryFakeVaultLogin later passes to onLoginSuccess as the file key
        // for the fake vault session.
        prefsEditor.putString(
            "KEY_FAKE_VAULT_DEK",
            Base64.encodeToString(AppStorage.getKeyBytes(), Base64.NO_WRAP)
        )
        // apply writes to disk asynchronously, but later reads through the same preferences see
        // the new values immediately.
        prefsEditor.apply()
        val sharedPreferences =
            getSharedPreferences("AppPreferences", MODE_PRIVATE)
        val vaultPrivateCloudEnabled = sharedPreferences.getBoolean(
            "KEY_PRIVATE_CLOUD_ENABLED", false
        )
        // The upload is queued only when private cloud is on and the real vault is the active
        // session. It waits for a connected network, and the two tags let the work be found or
        // cancelled in groups.
        if (vaultPrivateCloudEnabled && !EvneMexApp.getInstance().isFakeVaultActive) {
            val builder = OneTimeWorkRequest.Builder(UploadVaultEncryptedKeysWorker::class.java)
            builder.addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
            builder.addTag("KEY_UPLOAD_VAULT_DATA_WORKER")
            val constraints = Constraints.Builder()
            constraints.setRequiredNetworkType(NetworkType.CONNECTED)
            builder.setConstraints(constraints.build())
            val uploadKeysWork = builder.build()
            WorkManager.getInstance(this)
                .beginWith(uploadKeysWork)
                .enqueue()
        }
    }

    /**
     * Replaces the lock on the real vault. The in-memory file key is encrypted under a key derived
     * from the new PIN with a fresh salt, and its SHA-256 is stored beside it. The salt, wrapped
     * key and hash are written in one editor, because verifyPassword and isPasswordCorrect read
     * them as a set. A null key from the app throws here.
     */
    private fun savePasswordKeys(lockPassword: String) {
        val prefs = getSharedPreferences("AppPreferences", MODE_PRIVATE)
        val app = EvneMexApp.getInstance()
        val filesEncryptionKeyResponse =
            app.getFileEncryptionKey(true)
        val filesEncryptionKeyBytes = filesEncryptionKeyResponse!!.cipherKey
        val keyBuilder = CryptoKeyBuilder(CryptoConfig.KEY_256)
        keyBuilder.setPassword(lockPassword)
        keyBuilder.deriveKey()
        val prefsEditor = prefs.edit()
        prefsEditor.putString(
            "pbkdf2_salt",
            Base64.encodeToString(keyBuilder.getSalt(), Base64.NO_WRAP)
        )
        val crypto = AndroidConceal.get().createDefaultCrypto(keyBuilder)
        if (!crypto.isAvailable) {
            throw RuntimeException("Crypto is not Available")
        }
        val filesEncryptionKeyEncrypted = crypto.encrypt(
            filesEncryptionKeyBytes,
            Entity.create("files_enc_key_256")
        )
        prefsEditor.putString(
            "symmetric_encrypted_files_encryption_key",
            Base64.encodeToString(filesEncryptionKeyEncrypted, Base64.NO_WRAP)
        )
        prefsEditor.putString(
            "hashed_files_encryption_key",
            Base64.encodeToString(AppUtils.sha256(filesEncryptionKeyBytes), Base64.NO_WRAP)
        )
        prefsEditor.apply()
        val vaultPrivateCloudEnabled = prefs.getBoolean(
            "KEY_PRIVATE_CLOUD_ENABLED", false
        )
        if (vaultPrivateCloudEnabled && !app.isFakeVaultActive) {
            val builder = OneTimeWorkRequest.Builder(UploadVaultEncryptedKeysWorker::class.java)
            builder.addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
            builder.addTag("KEY_UPLOAD_VAULT_DATA_WORKER")
            val constraints = Constraints.Builder()
            constraints.setRequiredNetworkType(NetworkType.CONNECTED)
            builder.setConstraints(constraints.build())
            val uploadKeysWork = builder.build()
            WorkManager.getInstance(this)
                .beginWith(uploadKeysWork)
                .enqueue()
        }
    }

    /**
     * Unlocks the real vault when the derived key both unwraps the stored file key and reproduces
     * its stored hash. Either failure falls back to the fake vault, and only if that also fails is
     * the attempt recorded as wrong.
     */
    private fun verifyPassword(hashedPassword: String, callback: ActionCallback) {
        val prefs = getSharedPreferences("AppPreferences", MODE_PRIVATE)
        val pbkdf2Salt = Base64.decode(
            prefs.getString(
                "pbkdf2_salt",
                ""
            ), Base64.NO_WRAP
        )
        val builder = CryptoKeyBuilder(CryptoConfig.KEY_256)
        builder.setPassword(hashedPassword)
        builder.setSalt(pbkdf2Salt)
        builder.deriveKey()
        val crypto = AndroidConceal.get().createDefaultCrypto(builder)
        if (!crypto.isAvailable) {
            throw RuntimeException("Crypto is not Available")
        }
        val symmetricEncryptedFilesEncryptionKey =
            Base64.decode(
                prefs.getString(
                    "symmetric_encrypted_files_encryption_key",
                    ""
                ), Base64.NO_WRAP
            )
        val decryptedKeyBytes: ByteArray
        decryptedKeyBytes = try {
            crypto.decrypt(
                symmetricEncryptedFilesEncryptionKey,
                Entity.create("files_enc_key_256")
            )
        } catch (ignored: IntegrityException) {
            // IntegrityException means the derived key did not fit the wrapped key; a wrong PIN
            // normally ends here.
            if (!tryFakeVaultLogin(hashedPassword)) {
                handleWrongPassword(callback)
            }
            return
        }
        val hashedFilesEncryptionKey64 =
            prefs.getString("hashed_files_encryption_key", "")
        val hashedFilesEncryptionKey =
            Base64.decode(hashedFilesEncryptionKey64, Base64.NO_WRAP)
        // Decryption worked, but the result does not match the stored hash, so it is not accepted
        // as the file key.
        if (!Arrays.equals(AppUtils.sha256(decryptedKeyBytes), hashedFilesEncryptionKey)) {
            if (!tryFakeVaultLogin(hashedPassword)) {
                handleWrongPassword(callback)
            }
            return
        }
        onLoginSuccess(decryptedKeyBytes, false)
    }

    /**
     * Returns true after logging into the fake vault, which already starts navigation. It returns
     * false when the fake vault is off or the derived key differs, leaving the caller to report a
     * wrong PIN.
     */
    private fun tryFakeVaultLogin(hashedPassword: String): Boolean {
        val prefs = getSharedPreferences("AppPreferences", MODE_PRIVATE)
        val fakeVaultEnabled = prefs.getBoolean("KEY_FAKE_VAULT_ENABLED", false)
        if (fakeVaultEnabled) {
            val fakeVaultHashedEncryptionKey =
                Base64.decode(
                    prefs.getString(
                        "KEY_FAKE_VAULT_HASHED_PASSWORD",
                        ""
                    ), Base64.NO_WRAP
                )
            val fakeVaultPbkdf2Salt =
                Base64.decode(
                    prefs.getString(
                        "KEY_FAKE_VAULT_PBKDF2_SALT",
                        ""
                    ), Base64.NO_WRAP
                )
            val builder = CryptoKeyBuilder(CryptoConfig.KEY_256)
            builder.setPassword(hashedPassword)
            builder.setSalt(fakeVaultPbkdf2Salt)
            builder.deriveKey()
            val hashedEncryptionKey = builder.cipherKey!!
            if (Arrays.equals(hashedEncryptionKey, fakeVaultHashedEncryptionKey)) {
                val fakeVaultDek =
                    Base64.decode(
                        prefs.getString("KEY_FAKE_VAULT_DEK", ""),
                        Base64.NO_WRAP
                    )
                onLoginSuccess(fakeVaultDek, true)
                return true
            }
        }
        return false
    }

    private fun onLoginSuccess(filesEncryptionKeyBytes: ByteArray, switchToFakeVault: Boolean) {
        val prefs = getSharedPreferences("AppPreferences", MODE_PRIVATE)
        val prefsEditor = prefs.edit()
        // A success resets the failure counter to 0 and overwrites the last-failure timestamp with
        // the current time.
        prefsEditor.putInt("KEY_FAILED_LOG_IN_ATTEMPTS_COUNTER", 0)
        val calendar = Calendar.getInstance()
        val timeInMillis = calendar.timeInMillis
        prefsEditor.putLong("KEY_LAST_FAIL_LOG_IN_ATTEMPT_TIMESTAMP", timeInMillis)
        prefsEditor.apply()
        val app = EvneMexApp.getInstance()
        app.setFileEncryptionKey(
            EncryptedKeyPayload(
                filesEncryptionKeyBytes,
                CryptoConfig.KEY_256
            )
        )
        // Must run before isFakeVaultActive is updated, because navigateAfterLogin compares the
        // previous session type with the new one. For example, a fake vault session resumed with
        // the real PIN compares true against false and opens the main screen instead of just
        // finishing.
        navigateAfterLogin(switchToFakeVault)
        app.isFakeVaultActive = switchToFakeVault
    }

    private fun navigateAfterLogin(switchToFakeVault: Boolean) {
        // A failed database probe stops here, so a correct PIN still leaves the user on this
        // screen, although the key has already been handed to the app.
        if (databaseError) {
            Toast.makeText(
                applicationContext,
                "Failure to access database, please contact our support team via " + resources.getString(
                    R.string.app_email
                ) + " for further assistance.",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        val launchIntent = intent
        val isStartedFromShare =
            launchIntent.getBooleanExtra("KEY_IS_STARTED_FROM_EXTERNAL_SHARE", false)
        // Launched by an external share, so the shared items and read access to their URIs are
        // passed on to the album picker.
        if (isStartedFromShare) {
            val intent = Intent(this@AuthActivity, AddMediaToAlbumActivity::class.java)
            val filesList =
                launchIntent.getParcelableArrayListExtra<Parcelable>("KEY_IMAGES_LIST")
            intent.putExtra("KEY_IMAGES_LIST", filesList)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(intent)
        } else if (launchIntent.getBooleanExtra("KEY_WAS_STATE_RESTORED_FROM_BACKGROUND", false)
            && EvneMexApp.getInstance().isFakeVaultActive == switchToFakeVault
        ) {
            finish()
        } else {
            val intent = Intent(this, MainNavActivity::class.java)
            // Clearing the task removes anything left below, so Back from the main screen cannot
            // reach this screen.
            intent.flags =
                Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
        }
    }

    /**
     * When break-in alerts are on, it captures a front-camera photo to filesDir/break_in under a
     * random UUID name. It then bumps the failure counter, stamps the time and calls the callback.
     * The photo is asynchronous, so the counter update and callback do not wait for it.
     */
    private fun handleWrongPassword(callback: ActionCallback) {
        val prefs = getSharedPreferences("AppPreferences", MODE_PRIVATE)
        val breakInAlertEnabled = prefs.getBoolean(
            "KEY_BREAK_IN_ALERT_ENABLED", false
        )
        if (breakInAlertEnabled) {
            val breakInsDir = File(filesDir, "break_in")
            val imageFile =
                File(breakInsDir, UUID.randomUUID().toString() + ".jpg")
            imageFile.parentFile?.mkdirs()
            val outputOptions = ImageCapture.OutputFileOptions.Builder(imageFile).build()
            // The capture callbacks run on a new single-thread executor, not the main thread.
            imageCapture.takePicture(
                outputOptions,
                Executors.newSingleThreadExecutor(),
                object : ImageCapture.OnImageSavedCallback {
                    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                        val breakInAlert = BreakInAlert(
                            fileName = imageFile.absolutePath,
                            incorrectPin = 0,
                            lockType = LockType.PIN
                        )
                        // The database row is inserted in a coroutine in this activity's scope, so
                        // it is dropped if the activity is destroyed first.
                        launch {
                            val dao = AppDatabase.getInstance(applicationContext).breakInAlertDao()
                            dao.insertBreakInAlert(breakInAlert)
                        }
                        // The unseen-alert count is bumped only after a photo was saved, for
                        // example from 2 to 3.
                        val newBreakInsCount =
                            prefs.getInt("KEY_NEW_BREAK_IN_ALERTS_COUNT", 0)
                        prefs.edit()
                            .putInt(
                                "KEY_NEW_BREAK_IN_ALERTS_COUNT",
                                newBreakInsCount + 1
                            )
                            .apply()
                    }

                    // A failed capture is only reported to Crashlytics; no alert row or count
                    // change follows.
                    override fun onError(exception: ImageCaptureException) {
                        val crashlytics = FirebaseCrashlytics.getInstance()
                        crashlytics.recordException(exception)
                    }
                })
        }
        val failedCounts = prefs.getInt(
            "KEY_FAILED_LOG_IN_ATTEMPTS_COUNTER",
            0
        )
        // For example, a stored count of 4 becomes 5, with the current time recorded as the latest
        // failure.
        val updatedCount = failedCounts + 1
        val calendar = Calendar.getInstance()
        val timeInMillis = calendar.timeInMillis
        val prefsEditor = prefs.edit()
        prefsEditor.putInt("KEY_FAILED_LOG_IN_ATTEMPTS_COUNTER", updatedCount)
        prefsEditor.putLong("KEY_LAST_FAIL_LOG_IN_ATTEMPT_TIMESTAMP", timeInMillis)
        prefsEditor.apply()
        callback.onDone()
    }

    private fun initFrontCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor once the provider is ready. Until then,
        // imageCapture is unassigned.
        cameraProviderFuture.addListener(Runnable {
            val cameraProvider = cameraProviderFuture.get()
            val imageCaptureBuilder = ImageCapture.Builder()
            imageCaptureBuilder.setCaptureMode(1)
            imageCaptureBuilder.setTargetAspectRatio(1)
            imageCapture = imageCaptureBuilder.build()
            val cameraSelectorBuilder = CameraSelector.Builder()
            cameraSelectorBuilder.requireLensFacing(CameraSelector.LENS_FACING_FRONT)
            val cameraSelector = cameraSelectorBuilder.build()
            // Binding to this activity's lifecycle lets the camera open and close with the screen.
            cameraProvider.bindToLifecycle(this@AuthActivity, cameraSelector, imageCapture)
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Applies a one-hour minimum fetch interval and XML defaults before fetching. Values fetched
     * after that are activated by FetchCompleteListener.
     */
    private fun initRemoteConfig() {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val settingsBuilder = FirebaseRemoteConfigSettings.Builder()
        settingsBuilder.setMinimumFetchIntervalInSeconds(3600L)
        val configSettings = settingsBuilder.build()
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        remoteConfig.fetchAndActivate().addOnCompleteListener(FetchCompleteListener(remoteConfig))
    }

    private fun showOnlyDigitsErrorToast() {
        Toast.makeText(this, getString(R.string.only_digits_pin_error), Toast.LENGTH_SHORT).show()
    }

    private fun showZeroDivisionToast() {
        Toast.makeText(this, R.string.zero_division_message, Toast.LENGTH_SHORT).show()
    }

    private fun showPinLengthToast() {
        Toast.makeText(this, getString(R.string.pin_length_error), Toast.LENGTH_SHORT).show()
    }

    private fun showPinMismatchToast() {
        Toast.makeText(this, getString(R.string.pin_codes_not_match), Toast.LENGTH_SHORT).show()
    }

    /**
     * Only on a successful fetch does it call activate.
     */
    private class FetchCompleteListener(remoteConfig: FirebaseRemoteConfig) :
        com.google.android.gms.tasks.OnCompleteListener<Boolean> {
        private val remoteConfig: FirebaseRemoteConfig

        init {
            this.remoteConfig = remoteConfig
        }

        override fun onComplete(task: Task<Boolean>) {
            if (task.isSuccessful) {
                remoteConfig.activate()
            }
        }
    }

    /**
     * The next step after the recovery email is entering the recovery key.
     */
    override fun onRecoveryEmailSent() {
        val recoveryKeyDialog = RecoveryKeyDialog()
        recoveryKeyDialog.show(supportFragmentManager, null)
    }

    override fun onRecoveryKeyVerified() {
        // After a valid recovery key, a second instance of this screen opens in change-lock mode
        // with old-PIN verification skipped. Its result comes back under request code 1010.
        val auth = Intent(this@AuthActivity, AuthActivity::class.java)
        auth.putExtra("change_lock", true)
        auth.putExtra("should_verify_password", false)
        startActivityForResult(auth, 1010)

        // Push some analytics data
        val params = Bundle()
        params.putString("content", "recovered_successfully")
        FirebaseAnalytics.getInstance(this@AuthActivity)
            .logEvent("vault_recovery", params)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a finished PIN change (RESULT_OK from the nested screen) creates a new recovery
        // key. The screen then restarts with its original intent and no transition animation, so
        // the user unlocks with the new PIN.
        if (requestCode == 1010 && resultCode == RESULT_OK) {
            VaultRecovery.createRecoveryKey(this, object : OnCompleteListener {
                override fun onComplete() {
                    calculatorViewModel.clear()
                    startActivity(intent)
                    finish()
                    overridePendingTransition(0, 0)
                }
            })
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // finishAffinity closes every activity in this task's affinity, so Back from the lock
        // screen leaves the app instead of revealing a screen underneath.
        finishAffinity()
    }
}
