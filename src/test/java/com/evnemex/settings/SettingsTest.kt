package com.evnemex.settings

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.evnemex.AuthActivity
import com.evnemex.TestVault
import com.evnemex.activities.BreakInAlertsActivity
import com.evnemex.activities.FakeVaultPreferenceActivity
import com.evnemex.activities.MainNavActivity
import com.evnemex.activities.PremiumActivity
import com.evnemex.activities.PrivateCloudActivity
import com.evnemex.activities.SettingsActivity
import com.evnemex.data.AppDatabase
import com.evnemex.extensions.crypto.CryptoKeyBuilder
import com.evnemex.model.Album
import com.evnemex.secret.calculator.R
import com.facebook.android.crypto.keychain.AndroidConceal
import com.facebook.crypto.CryptoConfig
import com.facebook.crypto.Entity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.internal.LocalCloud
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

/** Settings, vault recovery, fake vault, break-in alerts and premium, as a user reaches them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1100dp") // the whole settings list on screen
class SettingsTest {
    @get:Rule
    val vault = TestVault()
    private val app get() = vault.app
    private val prefs get() = app.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)

    @After
    fun noPurchase() = BillingClient.setTestPurchase(null)

    @Test
    fun darkThemeSwitchChangesTheNightMode() {
        val settings = openSettings()
        // Night mode is on before the first tap. One tap turns it off and saves false.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        tap(settings.root(), "Dark theme")
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        assertFalse(prefs.getBoolean("enable_dark_theme_pref", true))
        assertEquals(Configuration.UI_MODE_NIGHT_NO, settings.get().resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
    }

    @Test
    fun screenshotsOffSetsFlagSecure() {
        val settings = openSettings()
        // Infix and binds tighter than !=, so this reads (flags and FLAG_SECURE) != 0.
        fun secure() = settings.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
        assertTrue(secure())
        tap(settings.root(), "Allow screenshots")
        assertFalse(secure())
        tap(settings.root(), "Allow screenshots")
        assertTrue(secure())
        settings.get().onBackPressed()
        // the vault home recreates itself on this result, and reads the switch again
        assertEquals(122234, shadowOf(settings.get()).resultCode)
    }

    @Test
    fun changePinFromSettings() {
        setPin("1234")
        tap(open<SettingsActivity>().root(), "Change PIN")
        val change = open<AuthActivity>(started(AuthActivity::class.java)!!)
        // A wrong current PIN is refused with a toast, and the change screen stays for another
        // try.
        enter(change, "9999")
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast())
        // The current PIN, then the new one twice.
        enter(change, "1234")
        enter(change, "5678")
        enter(change, "5678")
        assertTrue(change.get().isFinishing)
        assertFalse(unlocks("1234"))
        assertTrue(unlocks("5678"))
    }

    @Test
    fun vaultRecoveryWithTheMailedCodeStoresTheRecoveryKeysAndOffClearsThem() {
        val settings = openSettings()
        tap(settings.root(), "Vault recovery")
        type(top(), "me@example.com")
        tap(top(), "Send code")
        type(top(), lastCode())
        tap(top(), "Verify")
        // Verification finishes off the main thread, so the test polls for the stored key.
        await("recovery keys") { prefs.contains("KEY_SYMMETRIC_ENCRYPTED_DEK_FROM_VAULT_RECOVERY_KEY") }
        assertTrue(prefs.getBoolean("enable_vault_recovery", false))
        assertTrue(texts(settings.root()).any { it.endsWith(", me@example.com") })
        // the key mailed when the PIN is forgotten, with the part kept here, opens the vault's file key
        FirebaseFunctions.getInstance().getHttpsCallable("sendVaultRecoveryEmail").call()
        val recoveryKey = CryptoKeyBuilder(CryptoConfig.KEY_256).apply {
            setRecoveryKey(lastCode())
            // The salt is the part kept in the preferences. The mailed code is the other part.
            setSalt(stored("KEY_LOCAL_PARTIAL_VAULT_RECOVERY_KEY"))
            deriveKey()
        }
        val fileKey = AndroidConceal.get().createDefaultCrypto(recoveryKey)
            .decrypt(stored("KEY_SYMMETRIC_ENCRYPTED_DEK_FROM_VAULT_RECOVERY_KEY"), Entity.create("file_enc_key_vault_recovery"))
        // The decrypted key must equal the vault's file key byte for byte.
        assertArrayEquals(app.getFileEncryptionKey(true)!!.cipherKey, fileKey)

        tap(settings.root(), "Vault recovery")
        assertFalse(prefs.getBoolean("enable_vault_recovery", true))
        // Turning recovery off removes every preference whose name holds RECOVERY_KEY.
        assertEquals(emptyList<String>(), prefs.all.keys.filter { it.contains("RECOVERY_KEY") })
    }

    @Test
    fun settingsOpenWithVaultRecoveryOnAndNoUserSignedIn() {
        prefs.edit().putBoolean("enable_vault_recovery", true).commit()
        val settings = openSettings()
        assertTrue(texts(settings.root()).contains("Vault recovery"))
    }

    @Test
    fun vaultRecoveryRefusesABadAddressAndAWrongCode() {
        tap(openSettings().root(), "Vault recovery")
        type(top(), "me at example")
        tap(top(), "Send code")
        assertEquals("This e-mail address is not valid", ShadowToast.getTextOfLatestToast())
        // An invalid address mails nothing.
        assertFalse(File(LocalCloud.dir(), "outbox.txt").exists())
        type(top(), "me@example.com")
        tap(top(), "Send code")
        type(top(), "wrong")
        tap(top(), "Verify")
        assertEquals("The verification code is not valid", ShadowToast.getTextOfLatestToast())
        assertTrue(texts(top()).contains("Verify")) // open for another try
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertFalse(prefs.getBoolean("enable_vault_recovery", false) || prefs.contains("KEY_LOCAL_PARTIAL_VAULT_RECOVERY_KEY"))
    }

    @Test
    fun fakeVaultNeedsPremiumThenItsPinOpensAnEmptyVault() {
        setPin("1234")
        // An album in the real vault, which the fake vault must not show.
        vault.offMain { AppDatabase.getInstance(app).albumDao().insertAlbum(Album(isMainAlbum = false, name = "Real")) }
        val screen = open<FakeVaultPreferenceActivity>()
        tap(screen.root(), "Turn on")
        assertTrue(texts(top()).contains("Premium feature"))
        // Without premium, the Turn on tap shows a dialog and starts no PIN setup.
        assertNull(started(AuthActivity::class.java))

        buyPremium()
        tap(screen.root(), "Turn on")
        val setup = started(AuthActivity::class.java)!!
        val auth = open<AuthActivity>(setup)
        // The real PIN cannot become the fake one. The toast says so and setup goes on.
        enter(auth, "1234")
        assertTrue(ShadowToast.getTextOfLatestToast().contains("real vault"))
        enter(auth, "9876")
        enter(auth, "9876")
        // Robolectric does not carry the setup screen's result back, so it is handed to the screen
        // here.
        shadowOf(screen.get()).receiveResult(setup, shadowOf(auth.get()).resultCode, null)
        assertTrue(prefs.getBoolean("KEY_FAKE_VAULT_ENABLED", false))

        assertTrue(unlocks("9876"))
        assertTrue(app.isFakeVaultActive)
        // The fake vault opens without the real vault's album.
        assertEquals(0, vault.offMain { albums(AppDatabase.getInstance(app), "Real") })

        // back in the real vault, turned off: the fake PIN is a wrong one
        assertTrue(unlocks("1234"))
        assertEquals(1, vault.offMain { albums(AppDatabase.getInstance(app), "Real") })
        tap(open<FakeVaultPreferenceActivity>().root(), "Turn off")
        tap(top(), "Turn off")
        assertFalse(unlocks("9876"))
    }

    @Test
    fun breakInAlertsListAWrongPinAttemptAndDeleteIt() {
        setPin("1234")
        buyPremium()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        tap(open<BreakInAlertsActivity>().root(), "Turn on")
        assertTrue(prefs.getBoolean("KEY_BREAK_IN_ALERT_ENABLED", false))

        assertFalse(unlocks("5555"))
        // The alert is saved off the main thread. The count and the row must both reach 1.
        await("alert saved and counted") { vault.offMain { alerts() } == 1 && prefs.getInt("KEY_NEW_BREAK_IN_ALERTS_COUNT", 0) == 1 }
        // entering the vault tells of it, and opens the list
        assertTrue(unlocks("1234"))
        open<MainNavActivity>()
        assertTrue(texts(top()).contains("1 failed unlock attempt was recorded."))
        tap(top(), "View alerts")
        val list = open<BreakInAlertsActivity>(started(BreakInAlertsActivity::class.java)!!).get().findViewById<RecyclerView>(R.id.mRecyclerView)
        // The list has two children with one alert and one child after it is deleted.
        await("alert listed") { list.childCount == 2 }
        assertTrue(texts(list).contains(SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault()).format(Date())))

        tap(list, "Options")
        val menu = views(top()).filterIsInstance<ListView>().first()
        assertEquals("Delete alert", texts(menu).single())
        menu.performItemClick(menu.getChildAt(0), 0, 0)
        idle()
        tap(top(), "Delete")
        await("alert deleted") { list.childCount == 1 }
        assertEquals(0, vault.offMain { alerts() })
    }

    @Test
    fun premiumScreenListsTheProductsAndATestPurchaseTurnsPremiumOn() {
        val premium = open<PremiumActivity>()
        idle()
        assertEquals(listOf("Premium, monthly", "$1.00", "$3.00", "Premium, lifetime", "$40.00", "$60.00"),
            texts(premium.get().findViewById(R.id.segmented_control)))
        // No purchase is set, so the flow is cancelled and premium stays off.
        tap(premium.root(), "Start free trial") // no store to pay in: cancelled
        assertFalse(app.isBackgroundSyncing)

        BillingClient.setTestPurchase("monthly_calculator_1usd")
        tap(premium.root(), "Start free trial")
        // isBackgroundSyncing is the flag these tests read as premium on.
        assertTrue(app.isBackgroundSyncing)
        assertTrue(premium.get().findViewById<View>(R.id.premium_layout).isShown)
        // acknowledged, or the store would refund it
        var acknowledged = false
        BillingClient.newBuilder(app).setListener { _, _ -> }.build().apply {
            startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) =
                    queryPurchasesAsync(BillingClient.SkuType.SUBS) { _, owned -> acknowledged = owned.single().isAcknowledged }
                override fun onBillingServiceDisconnected() {}
            })
        }
        idle()
        assertTrue(acknowledged)
    }

    @Test
    fun unpaidGatesRefuseAndTheFakeVaultIsNeverPremium() {
        prefs.edit().putInt("lock_type", 1).commit()
        tap(open<BreakInAlertsActivity>().root(), "Turn on")
        assertFalse(prefs.getBoolean("KEY_BREAK_IN_ALERT_ENABLED", false))
        tap(top(), "Go premium")
        assertNotNull(started(PremiumActivity::class.java))
        tap(open<PrivateCloudActivity>().root(), "Turn on")
        assertTrue(texts(top()).contains("Premium feature"))

        // in the fake vault a purchase makes no premium, and settings hide the lock and the premium features
        app.isFakeVaultActive = true
        BillingClient.setTestPurchase("calculator_lifetime_premium_40usd")
        open<PremiumActivity>()
        idle()
        // In the fake vault the purchase leaves the flag off.
        assertFalse(app.isBackgroundSyncing)
        val shown = texts(open<SettingsActivity>().root())
        assertTrue(shown.contains("Dark theme"))
        assertFalse(shown.contains("Change PIN") || shown.contains("Fake vault"))
    }

    private fun openSettings(): ActivityController<SettingsActivity> {
        prefs.edit().putInt("lock_type", 1).commit()
        return open()
    }

    /** Sets the PIN as the app does once a recovery key was accepted: change_lock without the old PIN. */
    private fun setPin(pin: String) {
        prefs.edit().putInt("lock_type", 1).commit()
        val auth = open<AuthActivity>(Intent(app, AuthActivity::class.java)
            .putExtra("change_lock", true).putExtra("should_verify_password", false))
        enter(auth, pin)
        enter(auth, pin)
        assertTrue(auth.get().isFinishing)
    }

    /** The store reports a purchase; the premium screen reads it as the app does. */
    private fun buyPremium() {
        BillingClient.setTestPurchase("calculator_lifetime_premium_40usd")
        open<PremiumActivity>()
        await("premium") { app.isBackgroundSyncing }
    }

    /** Types the PIN on the lock screen's calculator; true when the vault opens. */
    private fun unlocks(pin: String): Boolean {
        enter(open<AuthActivity>(), pin)
        return started(MainNavActivity::class.java) != null
    }

    /**
     * C clears the calculator first, so "1234" is pressed as C, 1, 2, 3, 4, =.
     */
    private fun enter(auth: ActivityController<AuthActivity>, pin: String) = "C$pin=".forEach { tap(auth.root(), it.toString()) }

    private fun albums(database: AppDatabase, name: String) =
        database.query("SELECT COUNT(*) FROM Albums WHERE Album = ?", arrayOf(name)).use { it.moveToFirst(); it.getInt(0) }

    private fun alerts() = AppDatabase.getInstance(app).query("SELECT COUNT(*) FROM BreakInAlert", null).use { it.moveToFirst(); it.getInt(0) }

    private fun stored(key: String) = Base64.decode(prefs.getString(key, ""), Base64.NO_WRAP)

    private fun lastCode() = Regex("^Code: (\\S+)$", RegexOption.MULTILINE)
        .findAll(File(LocalCloud.dir(), "outbox.txt").readText()).last().groupValues[1]

    private inline fun <reified T : Activity> open(intent: Intent = Intent(app, T::class.java)) =
        Robolectric.buildActivity(T::class.java, intent).setup().also { idle() }

    /** The activity started last (all started are taken off the list), if it is one of cls. */
    private fun started(cls: Class<*>): Intent? =
        generateSequence { shadowOf(app).nextStartedActivity }.toList().firstOrNull()?.takeIf { it.component?.className == cls.name }

    /**
     * Advances the clock 100 ms, so posts delayed up to that long also run.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun await(what: String, done: () -> Boolean) {
        // Up to 200 tries of at least 120 ms each, about 24 s, before failing.
        repeat(200) {
            idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("Timed out: $what")
    }

    private fun ActivityController<out Activity>.root(): View = get().window.decorView

    /** The top window: the last dialog or popup menu shown (windows stack by type, then by age). */
    @Suppress("UNCHECKED_CAST")
    private fun top(): View {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        return (global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>)
            .filter { it.isShown }.sortedBy { (it.layoutParams as WindowManager.LayoutParams).type }.last()
    }

    private fun views(v: View): Sequence<View> = sequence {
        if (v.isShown) {
            yield(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(views(v.getChildAt(i)))
        }
    }

    private fun texts(root: View) = views(root).mapNotNull { (it as? TextView)?.text?.toString() }.filter { it.isNotEmpty() }.toList()

    private fun type(root: View, text: String) = views(root).filterIsInstance<EditText>().first().setText(text)

    /** Taps the view showing the text or description (or its nearest clickable parent). */
    private fun tap(root: View, text: String) {
        // Climbs parents until one is clickable. null when none is.
        fun clickable(v: View?): View? = if (v == null || v.isClickable) v else clickable(v.parent as? View)
        val view = views(root).firstOrNull { v ->
            ((v as? TextView)?.text ?: v.contentDescription)?.toString() == text && clickable(v) != null
        } ?: return fail("Nothing shows \"$text\"")
        clickable(view)!!.performClick()
        idle()
    }
}
