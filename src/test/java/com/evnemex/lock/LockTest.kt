package com.evnemex.lock

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.util.Base64
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.evnemex.ActivitiesTest
import com.evnemex.AuthActivity
import com.evnemex.TestVault
import com.evnemex.activities.ComingBackIntroActivity
import com.evnemex.activities.ExternalStoragePermissionIntroActivity
import com.evnemex.activities.MainNavActivity
import com.evnemex.data.AppDatabase
import com.evnemex.dialogs.BreakInAlertsDialogFragment
import com.evnemex.dialogs.MigrateStorageDialogFragment
import com.evnemex.model.LockType
import com.evnemex.secret.calculator.CalculatorIntroActivity
import com.evnemex.secret.calculator.R
import com.evnemex.secret.calculator.SplashScreenActivity
import com.evnemex.utils.AppStorage
import com.evnemex.utils.AppUtils
import com.evnemex.utils.VaultRecovery
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.internal.LocalCloud
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.ObjectOutputStream
import java.time.Duration

/** The start and the lock: launcher, calculator, first PIN, unlock, fake PIN, re-lock, recovery, legacy data. */
@RunWith(RobolectricTestRunner::class)
class LockTest : ActivitiesTest() {
    @get:Rule
    val vault = TestVault()
    private val app get() = vault.app
    private val prefs get() = app.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)

    @Test
    fun calculatorComputesAChainAndAnswersDivisionByZero() {
        // With a lock type stored, the first-PIN setup is skipped and the calculator just
        // calculates.
        prefs.edit().putInt("lock_type", LockType.PIN.lockValue()).commit() // past the first PIN
        val calculator = open<AuthActivity>()
        // ⌫ drops the 5, leaving 12+3×4. × binds first: 12 + 12 = 24.
        press(calculator, "12+3×45⌫")
        assertTrue(shows(calculator, "24")) // live result, × before +
        // 24 ÷ 5 = 4.8.
        press(calculator, "=÷5=")
        assertTrue(shows(calculator, "4.8"))
        // % turns 4.8 into 0.048, and ± negates it.
        press(calculator, "%±=")
        assertTrue(shows(calculator, "-0.048"))
        press(calculator, "C5÷0=")
        assertEquals(app.getString(R.string.zero_division_message), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aLoneMinusTakesNoOtherOperatorAndNoEquals() {
        prefs.edit().putInt("lock_type", LockType.PIN.lockValue()).commit()
        val calculator = open<AuthActivity>()
        // Operators typed right after a lone minus are ignored, so only -5 remains.
        press(calculator, "-+×÷%5")
        assertTrue(shows(calculator, "-5"))
        // C clears first, so "=" meets a bare minus.
        press(calculator, "C-=") // nothing to evaluate, and no crash
    }

    @Test
    fun firstPinGoesThroughConfirmAndIntroIntoTheVault() {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashScreenActivity::class.java.name, launcher.component!!.className)
        open<SplashScreenActivity>(launcher)
        val calculator = next<AuthActivity>()
        // Dismisses the dialog that comes before each PIN entry.
        ok() // "Set your PIN"
        press(calculator, "1234=")
        ok() // "Confirm your PIN"
        press(calculator, "1234=")
        tap(next<CalculatorIntroActivity>(), "DONE")
        next<MainNavActivity>()
        assertEquals(LockType.PIN.lockValue(), prefs.getInt("lock_type", -1))
        val key = app.getFileEncryptionKey(true)!!.cipherKey
        // The preference holds the SHA-256 of the file key, Base64 without line wraps.
        assertArrayEquals(AppUtils.sha256(key), Base64.decode(prefs.getString("hashed_files_encryption_key", ""), Base64.NO_WRAP))
        assertTrue(calculator.isPasswordCorrect("1234") && !calculator.isPasswordCorrect("4321"))
        val database = vault.awaitAlbums(2)
        // Albums in ID order: "Photos" first, then "My album".
        val albums = vault.offMain { database.query("SELECT Album FROM Albums ORDER BY ID", null).use { c -> List(c.count) { c.moveToNext(); c.getString(0) } } }
        assertEquals(listOf(app.getString(R.string.photos), app.getString(R.string.my_album)), albums)
    }

    @Test
    fun rightPinOpensTheVaultWrongOneRecordsABreakInThreeDigitsAreRefused() {
        setUpPin("1234")
        // A break-in photo needs both the enabled flag and the camera permission.
        prefs.edit().putBoolean("KEY_BREAK_IN_ALERT_ENABLED", true).commit()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Clearing the key locks the vault, so the calculator asks for the PIN.
        app.setFileEncryptionKey(null)
        val calculator = open<AuthActivity>()
        press(calculator, "9999=")
        // The photo is saved asynchronously, so wait for its database row.
        val photo = await { vault.offMain { AppDatabase.getInstance(app).query("SELECT FileName FROM BreakInAlert", null).use { if (it.moveToFirst()) it.getString(0) else null } } }
        assertTrue(File(photo).length() > 0)
        await { prefs.getInt("KEY_NEW_BREAK_IN_ALERTS_COUNT", 0).takeIf { it == 1 } }
        // A three-digit entry starts nothing and is not counted. The counter stays at the 1 from
        // "9999".
        press(calculator, "C123=")
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(1, prefs.getInt("KEY_FAILED_LOG_IN_ATTEMPTS_COUNTER", 0))
        press(calculator, "C1234=")
        val home = next<MainNavActivity>()
        assertTrue(app.getFileEncryptionKey(false) != null && !app.isFakeVaultActive)
        // The real PIN opens the main database. The fake PIN opens the second one.
        assertEquals(AppStorage.databasePath, AppDatabase.getInstance(app).openHelper.databaseName)
        // the new break-in is told on entering the vault, once
        assertTrue(home.supportFragmentManager.fragments.any { it is BreakInAlertsDialogFragment })
        // Showing the alert resets the new-alerts count to 0.
        assertEquals(0, prefs.getInt("KEY_NEW_BREAK_IN_ALERTS_COUNT", -1))
    }

    @Test
    fun fakePinOpensTheSecondDatabase() {
        setUpPin("1234")
        // the fake vault's setup, as its settings page starts it; that page turns the flag on at RESULT_OK
        val setup = open<AuthActivity>(Intent(app, AuthActivity::class.java).putExtra("setup_fake_vault", true))
        ok()
        press(setup, "5678=")
        ok()
        press(setup, "5678=")
        assertEquals(Activity.RESULT_OK, shadowOf(setup).resultCode)
        // Set by hand, as that settings page would on RESULT_OK.
        prefs.edit().putBoolean("KEY_FAKE_VAULT_ENABLED", true).commit()
        app.setFileEncryptionKey(null)
        press(open<AuthActivity>(), "5678=")
        next<MainNavActivity>()
        assertTrue(app.isFakeVaultActive)
        assertEquals(AppStorage.secondDatabasePath, AppDatabase.getInstance(app).openHelper.databaseName)
    }

    @Test
    fun comingBackFromTheBackgroundShowsTheCalculator() {
        setUpPin("1234")
        // Stop, an idle second, then restart takes the process to the background and back, which
        // must bring up the calculator.
        resetProcessLifecycle()
        val home = Robolectric.buildActivity(MainNavActivity::class.java).setup()
        home.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        home.restart().resume()
        val calculator = next<AuthActivity>()
        assertTrue(calculator.intent.getBooleanExtra("KEY_WAS_STATE_RESTORED_FROM_BACKGROUND", false))
        press(calculator, "1234=")
        // the calculator closes onto the vault it covered
        assertTrue(calculator.isFinishing)
        // Nothing new is started: finishing uncovers the existing vault.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun forgottenPinIsResetWithTheRecoveryKeyFromTheOutbox() {
        setUpPin("1234")
        val key = app.getFileEncryptionKey(true)!!.cipherKey
        val calculator = open<AuthActivity>()
        // This entry asks for recovery. With recovery off, only a toast appears.
        press(calculator, "11223344=")
        assertEquals(app.getString(R.string.vault_recovery_is_disabled, "PIN"), ShadowToast.getTextOfLatestToast())

        // vault recovery turned on, as the settings do: signed in by e-mail code, recovery key made
        signIn("me@example.com")
        VaultRecovery.createRecoveryKey(null, null)
        // Lets the posted work of creating and sending the key finish.
        idle()
        app.setFileEncryptionKey(null)

        press(calculator, "C11223344=")
        ok() // "Send recovery key"
        val keyDialog = ShadowDialog.getLatestDialog() as AlertDialog
        keyDialog.findViewById<EditText>(R.id.recovery_key_edit_text)!!.setText("RK-AAAA-BBBB-CCCC")
        keyDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A wrong key only toasts; the dialog stays open for another try.
        assertEquals(app.getString(R.string.wrong_recovery_key), ShadowToast.getTextOfLatestToast())
        // The newest code in the outbox is the recovery key that was sent.
        keyDialog.findViewById<EditText>(R.id.recovery_key_edit_text)!!.setText(lastCode())
        keyDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val change = next<AuthActivity>()
        ok() // "Set your PIN"
        press(change, "4321=")
        ok()
        press(change, "4321=")
        // Robolectric does not deliver activity results itself, so the change activity's result is
        // handed back by hand.
        val request = shadowOf(calculator).nextStartedActivityForResult
        shadowOf(calculator).receiveResult(request.intent, shadowOf(change).resultCode, null)
        idle()

        val relocked = next<AuthActivity>()
        app.setFileEncryptionKey(null)
        // The old PIN no longer opens the vault; the next line shows the new one does.
        press(relocked, "1234=")
        assertNull(shadowOf(app).nextStartedActivity)
        press(relocked, "C4321=")
        next<MainNavActivity>()
        // Resetting the PIN keeps the same file key, so stored files stay readable.
        assertArrayEquals(key, app.getFileEncryptionKey(true)!!.cipherKey)
    }

    @Test
    fun pinEntryTakesFourToEightDigitsOnlyAndAMatchingConfirmation() {
        // No lock type is stored, so this is the first-PIN setup.
        val calculator = open<AuthActivity>()
        ok()
        press(calculator, "+")
        assertEquals(app.getString(R.string.only_digits_pin_error), ShadowToast.getTextOfLatestToast())
        press(calculator, "123=")
        assertEquals(app.getString(R.string.pin_length_error), ShadowToast.getTextOfLatestToast())
        // Cleared so the next toast must come from the ninth digit, not from "123=".
        ShadowToast.reset()
        // "123" plus "456789" makes nine digits, so 12345678 is kept.
        press(calculator, "456789") // the 9th digit is refused
        assertEquals(app.getString(R.string.pin_length_error), ShadowToast.getTextOfLatestToast())
        press(calculator, "=")
        ok() // "Confirm your PIN"
        // Differs from 12345678 only in the last digit.
        press(calculator, "12345679=")
        assertEquals(app.getString(R.string.pin_codes_not_match), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)
        press(calculator, "C12345678=")
        next<CalculatorIntroActivity>()
    }

    @Test
    fun welcomeBackRestoresThePreferencesBackup() {
        val legacy = AppStorage.getEncryptedMarkerFile().apply { mkdirs() }
        // The legacy backup is a Java-serialized map in prefs.file inside the marker folder.
        ObjectOutputStream(File(legacy, "prefs.file").outputStream()).use {
            it.writeObject(hashMapOf<String, Any>("lock_type" to LockType.PIN.lockValue(), "pbkdf2_salt" to "c2FsdA==", "enable_vault_recovery" to true))
        }
        open<AuthActivity>()
        val intro = next<ComingBackIntroActivity>()
        tap(intro, "NEXT")
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        tap(intro, "DONE")
        assertEquals(AuthActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals(LockType.PIN.lockValue(), prefs.getInt("lock_type", -1))
        assertEquals("c2FsdA==", prefs.getString("pbkdf2_salt", null))
        assertFalse(prefs.contains("enable_vault_recovery")) // recovery is never restored on
    }

    @Test
    fun legacyVaultFolderMovesIntoAppStorageOnceStorageIsAllowed() {
        prefs.edit().putInt("lock_type", LockType.PIN.lockValue()).commit()
        val legacy = AppStorage.getEncryptedMarkerFile()
        File(legacy, "photos/a").apply { parentFile!!.mkdirs() }.writeBytes(byteArrayOf(1, 2, 3))
        open<AuthActivity>()
        val intro = next<ExternalStoragePermissionIntroActivity>()
        tap(intro, "DONE") // asks for the permission, and stays without it
        // Without the permission, DONE requests it instead of moving on.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).nextStartedActivity.action)
        assertFalse(intro.isFinishing)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        tap(intro, "DONE")
        val calculator = next<AuthActivity>()
        // The migration dialog closing marks the end of the move.
        await { calculator.supportFragmentManager.fragments.none { it is MigrateStorageDialogFragment }.takeIf { it } }
        assertFalse(legacy.exists())
        assertArrayEquals(byteArrayOf(1, 2, 3), File(app.encryptedMarkerFile, "photos/a").readBytes())
    }

    /** A vault with this PIN, made by the intro that the first PIN leads to. */
    private fun setUpPin(pin: String) {
        // The setupPassword extra lets the intro create the vault without going through the
        // calculator.
        val intro = open<CalculatorIntroActivity>(Intent(app, CalculatorIntroActivity::class.java).putExtra("setupPassword", pin))
        tap(intro, "DONE")
        assertEquals(MainNavActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    private fun signIn(email: String) {
        val functions = FirebaseFunctions.getInstance()
        functions.getHttpsCallable("sendVerificationCodeToEmail").call(mapOf("email" to email))
        val token = functions.getHttpsCallable("verifyVerificationCode").call(mapOf("verification_code" to lastCode())).result.data as String
        FirebaseAuth.getInstance().signInWithCustomToken(token)
    }

    /**
     * MULTILINE makes ^ and $ match each line. The last match is the newest code.
     */
    private fun lastCode() = Regex("^Code: (\\S+)$", RegexOption.MULTILINE).findAll(File(LocalCloud.dir(), "outbox.txt").readText()).last().groupValues[1]

    /**
     * ProcessLifecycleOwner is one object for the whole JVM: under Robolectric it outlives each test's
     * app and keeps counting the activities earlier tests left started. The app starts here from the
     * background, as after a fresh launch.
     */
    private fun resetProcessLifecycle() {
        val owner = ProcessLifecycleOwner.get()
        // These are private fields, found by name through reflection, so a rename in the library
        // breaks this. Zero counters and both "sent" flags set are the state after going to the
        // background.
        mapOf("mStartedCounter" to 0, "mResumedCounter" to 0, "mPauseSent" to true, "mStopSent" to true).forEach { (name, value) ->
            owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(owner, value)
        }
        (owner.lifecycle as LifecycleRegistry).currentState = Lifecycle.State.CREATED
    }
}
