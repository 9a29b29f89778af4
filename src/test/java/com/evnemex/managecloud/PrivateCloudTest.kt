package com.evnemex.managecloud

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkQuery
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.trackers.Trackers
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.android.billingclient.api.BillingClient
import com.evnemex.AuthActivity
import com.evnemex.TestVault
import com.evnemex.activities.MainNavActivity
import com.evnemex.activities.PremiumActivity
import com.evnemex.activities.PrivateCloudActivity
import com.evnemex.async_tasks.MoveMediaTask
import com.evnemex.data.AppDatabase
import com.evnemex.dialogs.RenameAlbumDialog
import com.evnemex.extensions.crypto.EncryptedKeyPayload
import com.evnemex.extensions.glide.PhotoCryptoFile
import com.evnemex.externalshare.AlbumsFragment
import com.evnemex.model.CloudStatus
import com.evnemex.model.PhotoItem
import com.evnemex.secret.calculator.CalculatorIntroActivity
import com.evnemex.secret.calculator.R
import com.evnemex.utils.MediaDeleteHelper
import com.evnemex.viewmodel.ImportViewModel
import com.evnemex.workers.ImportTest
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.internal.LocalCloud
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import vault.core.media.model.MediaItem
import vault.core.media.model.MediaType
import java.io.File
import java.util.concurrent.Executors

/**
 * The private cloud as a user meets it: the vault home reads the purchase, the private cloud screen
 * turns the cloud on with the e-mail code from the outbox, and the workers sync against the local
 * cloud folder. A second install is the same device with its app data wiped (the cloud folder stays).
 */
@RunWith(RobolectricTestRunner::class)
class PrivateCloudTest {
    @get:Rule val vault = TestVault()
    @get:Rule val folder = TemporaryFolder()
    private val app get() = vault.app
    private val prefs get() = app.getSharedPreferences("AppPreferences", 0)
    private val uid get() = FirebaseAuth.getInstance().uid!!
    private lateinit var wm: WorkManagerImpl
    /**
     * 5000 bytes counting 0, 1, … 255 and wrapping to 0 (toByte of 256 is 0). This lets a byte
     * comparison tell plain from encrypted content.
     */
    private val jpeg = ByteArray(5000) { it.toByte() }

    @Before
    fun setUp() {
        // LocalCloud keeps its files under this folder. wipe never touches it, so a later install
        // finds the earlier one's cloud. tearDown clears the property.
        System.setProperty(LocalCloud.DIR_PROPERTY, folder.newFolder("cloud").path)
        // network runs before newInstall because it replaces the WorkManager, and the intro's work
        // must run on one that reads this network.
        network(wifi = true)
        Robolectric.setupContentProvider(ImportTest.GalleryProvider::class.java, "test.gallery")
        // cacheDir is outside what wipe deletes, so this file is written once for every install in
        // a test.
        File(app.cacheDir, "gallery.jpg").writeBytes(jpeg)
        newInstall(PIN)
    }

    @After
    fun tearDown() {
        // The test purchase is static state. Clearing it makes the next test start as a free user.
        BillingClient.setTestPurchase(null)
        System.clearProperty(LocalCloud.DIR_PROPERTY)
    }

    @Test
    fun turningOnUploadsTheVaultKeysAlbumsAndFiles() {
        importPhoto()
        buyPremium()
        val screen = turnOn()

        assertTrue(prefs.getBoolean("KEY_PRIVATE_CLOUD_ENABLED", false))
        val docs = cloudDocs()
        assertEquals(prefs.getString("symmetric_encrypted_files_encryption_key", null),
            docs.getValue("management_files/vault_data")["symmetric_encrypted_files_encryption_key"])
        // The intro creates exactly two albums with ids 1 and 2 (newInstall waits for both).
        val albums = vault.offMain { listOf(1L, 2L).map { db().albumDao().getUuidById(it) } }
        assertEquals(albums.map { "albums/$it" }.toSet(), docs.keys.filter { it.startsWith("albums/") }.toSet())
        val photo = onlyPhoto()
        val stored = LocalCloud.file("storage", "users/$uid/photos/${photo.title}").readBytes()
        assertArrayEquals(File(PhotoCryptoFile(photo.title!!).getAbsolutePath()).readBytes(), stored)
        // The upload matches the vault's encrypted file byte for byte and never the plain JPEG.
        assertFalse(stored.contentEquals(jpeg))
        // keys, two albums and the photo: each change got the next USN
        assertEquals((1L..4L).toList(), docs.values.map { it["USN"] }.sortedBy { it as Long })
        // The install keeps the highest USN it assigned: the fourth change leaves 4.
        assertEquals(4L, prefs.getLong("KEY_CURRENT_USN", 0))
        // the screen restarts as the manage screen: the account and what is backed up
        assertEquals(PrivateCloudActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        val manage = launchCloud()
        assertEquals(EMAIL, text(manage, R.id.private_cloud_user_email_txt))
        assertEquals("1 item backed up", text(manage, R.id.backed_up_items_txt))
    }

    @Test
    fun anEmptyInstallOfTheSameAccountRestoresTheVaultAndOpensItWithThePin() {
        importPhoto()
        buyPremium()
        turnOn()
        val photo = onlyPhoto()

        newInstall("5678")
        importPhoto()
        buyPremium()
        val screen = launchCloud()
        click(screen, R.id.turn_on_private_cloud_btn)
        signIn()
        // the cloud holds another vault: cancelling keeps this one and leaves the cloud off
        dialogButton(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(prefs.getBoolean("KEY_PRIVATE_CLOUD_ENABLED", false))
        // The local photo is this install's own import, so its title differs from the cloud
        // copy's.
        assertFalse(onlyPhoto().title == photo.title)
        click(screen, R.id.turn_on_private_cloud_btn)
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        awaitWork()

        // The restored vault belongs to the first install, so the first PIN opens it and the new
        // install's 5678 is replaced.
        unlock(PIN)
        assertNotNull(app.getFileEncryptionKey(false))
        assertEquals(photo.title, onlyPhoto().title)
        assertArrayEquals(jpeg, PhotoCryptoFile(photo.title!!).openStream().readBytes())
        assertEquals(listOf("Photos", "My album"), vault.offMain { listOf(1L, 2L).map { db().albumDao().getAlbumById(it)!!.name } })
    }

    @Test
    fun aPhotoDeletedOnOneSideIsDeletedOnTheOtherAfterSync() {
        importPhoto()
        buyPremium()
        turnOn()
        val photo = onlyPhoto()
        // Taken before newInstall wipes filesDir and the preferences. comeBack puts them back.
        val first = leave()
        newInstall("5678")
        restore()

        // MediaDeleteHelper reads Room, so it runs off the main thread.
        vault.offMain { MediaDeleteHelper.deleteMedia(app, db().photoDao().getPhotoByFileName(photo.title!!)!!) }
        awaitWork()
        // The cloud marks the deletion with is_delete rather than removing the document. The
        // stored file itself is removed.
        assertEquals(true, cloudDocs()["photos/${photo.title}"]!!["is_delete"])
        assertFalse(LocalCloud.file("storage", "users/$uid/photos/${photo.title}").exists())

        comeBack(first)
        // opening the vault home syncs from the USN this install last saw
        Robolectric.buildActivity(MainNavActivity::class.java).setup()
        awaitWork()
        assertNull(vault.offMain { db().photoDao().getPhotoByFileName(photo.title!!) })
        assertFalse(File(PhotoCryptoFile(photo.title!!).getAbsolutePath()).exists())
    }

    @Test
    fun turningOffStopsTheCloudWork() {
        network(wifi = false)
        importPhoto()
        buyPremium()
        // Without Wi-Fi the upload stays queued. Only work tagged UPLOADS may remain pending.
        turnOn(waiting = UPLOADS)
        val manage = launchCloud()
        assertEquals("Waiting for Wi-Fi", text(manage, R.id.cloud_action_status_txt))

        click(manage, R.id.turn_off_private_cloud_btn)
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        assertFalse(prefs.getBoolean("KEY_PRIVATE_CLOUD_ENABLED", true))
        // The one queued upload is cancelled, not removed, so it is still listed.
        assertEquals(listOf(WorkInfo.State.CANCELLED), wm.getWorkInfosByTag(UPLOADS).get().map { it.state })
        importPhoto()
        // The count is still 1, only the cancelled upload. With the cloud off, an import queues no
        // new one.
        assertEquals(1, wm.getWorkInfosByTag(UPLOADS).get().size)
        assertTrue(launchCloud().supportFragmentManager.fragments.single() is TurnOnPrivateCloudFragment)
    }

    @Test
    fun aFreeUserIsRefused() {
        Robolectric.buildActivity(MainNavActivity::class.java).setup()
        val screen = launchCloud()
        click(screen, R.id.turn_on_private_cloud_btn)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.premium_feature), dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        // No outbox means no sign-in code was mailed to a free user.
        assertFalse(File(LocalCloud.dir(), "outbox.txt").exists())
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals(PremiumActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertFalse(prefs.getBoolean("KEY_PRIVATE_CLOUD_ENABLED", false))
    }

    @Test
    fun theWifiOnlySwitchLetsQueuedUploadsUseAnyNetwork() {
        network(wifi = false)
        buyPremium()
        turnOn()
        // a photo added after turning on waits for Wi-Fi
        importPhoto(waiting = UPLOADS)
        val manage = launchCloud()
        assertEquals("1 items left to back up", text(manage, R.id.cloud_items_left_txt))

        // Turning the switch off lets the queued upload run on the mobile network set up above.
        click(manage, R.id.wifi_sync_only_switch)
        awaitWork()
        assertFalse(prefs.getBoolean("KEY_SYNC_OVER_WIFI_ONLY", true))
        assertEquals(CloudStatus.SYNCED, onlyPhoto().cloudStatus)
        assertTrue(LocalCloud.file("storage", "users/$uid/photos/${onlyPhoto().title}").exists())
    }

    @Test
    fun signInRefusesAWrongCodeAndResendAsksForTheAddressAgain() {
        buyPremium()
        val screen = launchCloud()
        click(screen, R.id.turn_on_private_cloud_btn)
        enterAndConfirm(R.id.user_email_address_edit_text, "not an address")
        assertEquals(app.getString(R.string.email_is_invalid), ShadowToast.getTextOfLatestToast())
        assertFalse(File(LocalCloud.dir(), "outbox.txt").exists())
        enterAndConfirm(R.id.user_email_address_edit_text, EMAIL)
        val code = ShadowDialog.getLatestDialog() as AlertDialog
        // A leading 0 makes the code wrong whatever it is.
        enterAndConfirm(R.id.verification_code_edit_text, "0" + outboxCode())
        assertEquals("The verification code is not valid", ShadowToast.getTextOfLatestToast())
        // A wrong code leaves the code dialog open and nobody signed in.
        assertTrue(code.isShowing)
        assertNull(FirebaseAuth.getInstance().currentUser)

        code.findViewById<View>(R.id.resend_verification_code_txt_view)!!.performClick()
        idle()
        assertNotNull((ShadowDialog.getLatestDialog() as AlertDialog).findViewById<EditText>(R.id.user_email_address_edit_text))
        assertFalse(prefs.getBoolean("KEY_PRIVATE_CLOUD_ENABLED", false))
    }

    @Test
    fun turningOnAgainWithTheSameVaultAsksNothingAndUploadsWhatWasAdded() {
        buyPremium()
        turnOn()
        click(launchCloud(), R.id.turn_off_private_cloud_btn)
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        importPhoto()
        val screen = launchCloud()
        assertEquals("1 item not backed up", text(screen, R.id.non_backed_up_items_txt))

        // still signed in: the cloud's vault is this one, so no restore question and no new keys
        click(screen, R.id.turn_on_private_cloud_btn)
        awaitWork()
        assertTrue(prefs.getBoolean("KEY_PRIVATE_CLOUD_ENABLED", false))
        // USN 1 is the first turn-on's keys document. Nothing rewrote it, so no new keys were
        // made.
        assertEquals(1L, cloudDocs().getValue("management_files/vault_data")["USN"])
        assertTrue(LocalCloud.file("storage", "users/$uid/photos/${onlyPhoto().title}").exists())
    }

    @Test
    fun fromTheStorageIntroAnAccountWithoutACloudVaultIsRefused() {
        buyPremium()
        val screen = launchCloud(Intent().putExtra("KEY_IS_COMING_FROM_INTRO_PAGE", true))
        click(screen, R.id.turn_on_private_cloud_btn)
        signIn()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You don't have a configured vault"))
        assertFalse(prefs.getBoolean("KEY_PRIVATE_CLOUD_ENABLED", false))
        // The refusal happens before any document is written for the account.
        assertTrue(cloudDocs().isEmpty())
    }

    @Test
    fun changesAfterTurningOnReachTheCloud() {
        importPhoto()
        buyPremium()
        turnOn()
        val photo = onlyPhoto()
        // main is album 1 and mine is album 2, the one renamed and then deleted.
        val (main, mine) = vault.offMain { listOf(1L, 2L).map { db().albumDao().getUuidById(it)!! } }

        MoveMediaTask(1, "Photos", arrayOf(photo), BottomSheetDialogFragment()).execute()
        awaitWork()
        val home = Robolectric.buildActivity(MainNavActivity::class.java).setup().get()
        RenameAlbumDialog().apply { arguments = Bundle().apply { putInt("albumId", 2) } }.show(home.supportFragmentManager, null)
        idle()
        enterAndConfirm(R.id.album_name_edit_text, "Holidays")
        // The rename's sync starts off the main thread, so waiting for empty work alone could
        // return before it is queued.
        awaitWork { cloudDocs()["albums/$mine"]?.get("KEY_ALBUM_NAME") == "Holidays" }
        changePin("5678")
        home.supportFragmentManager.fragments.filterIsInstance<AlbumsFragment>().single().DeleteAlbumTask(2).execute()
        awaitWork { cloudDocs()["albums/$mine"]?.get("is_delete") == true }

        // USNs after turnOn's 4 go in order: move 5, rename 6, PIN change 7 (new salt in
        // vault_data), album delete 8.
        val docs = cloudDocs()
        // The moved photo's storage metadata now names album 1's UUID.
        val metadata = LocalCloud.readJson(LocalCloud.file("storage_metadata", "users/$uid/photos/${photo.title}.json"))!!
        assertEquals(main, metadata.getJSONObject("customMetadata").getString("KEY_ALBUM_UUID"))
        assertEquals(5L, docs.getValue("photos/${photo.title}")["USN"])
        assertEquals(listOf("Holidays", true, 8L), listOf("KEY_ALBUM_NAME", "is_delete", "USN").map { docs.getValue("albums/$mine")[it] })
        val vaultData = docs.getValue("management_files/vault_data")
        assertEquals(listOf(prefs.getString("pbkdf2_salt", null), 7L), listOf(vaultData["pbkdf2_salt"], vaultData["USN"]))
        assertEquals(8L, prefs.getLong("KEY_CURRENT_USN", 0))
    }

    @Test
    fun movingAPhotoWithoutAnOriginalDateUpdatesItsCloudMetadata() {
        importPhoto()
        buyPremium()
        turnOn()
        // as a photo kept since before the vault recorded original dates
        vault.offMain { db().openHelper.writableDatabase.execSQL("UPDATE Photos SET RealCreationDate = NULL") }
        val photo = onlyPhoto()

        MoveMediaTask(1, "Photos", arrayOf(photo), BottomSheetDialogFragment()).execute()
        awaitWork()

        val metadata = LocalCloud.readJson(LocalCloud.file("storage_metadata", "users/$uid/photos/${photo.title}.json"))!!.getJSONObject("customMetadata")
        assertEquals(listOf(CloudStatus.SYNCED, 1), listOf(onlyPhoto().cloudStatus, onlyPhoto().albumId))
        // With no original date, KEY_DATE_CREATED falls back to the added date in epoch
        // milliseconds.
        assertEquals(photo.addedDate.time.toString(), metadata.getString("KEY_DATE_CREATED"))
    }

    private fun db() = AppDatabase.getInstance(app)

    private fun onlyPhoto(): PhotoItem = vault.offMain { listOf(1, 2).flatMap { db().photoDao().getPhotosByAlbum(it) }.single() }

    /** The documents of the signed-in account in the cloud folder, by path under users/<uid>. */
    private fun cloudDocs(): Map<String, Map<String, Any?>> {
        // The uid fallback avoids the !! when signed out. An absent folder yields no documents.
        val root = LocalCloud.file("firestore", "users/${FirebaseAuth.getInstance().uid ?: "none"}")
        return root.walkTopDown().filter { it.isFile }.associate { file ->
            val path = file.relativeTo(root).path.removeSuffix(".json")
            path to LocalCloud.readDocument("users/$uid/$path")!!
        }
    }

    private fun network(wifi: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Both the NetworkInfo and the NetworkCapabilities describe the same network, so either
        // kind of query agrees.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            if (wifi) ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Only Wi-Fi is unmetered here. That is what separates the two cases.
        if (wifi) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        shadowOf(caps).addTransportType(if (wifi) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // A new WorkManager, so its network tracker starts from this state.
        newWorkManager()
    }

    /** App data wiped (the cloud folder stays), a new process, the first PIN set through the intro. */
    private fun newInstall(pin: String) {
        wipe()
        val intro = Robolectric.buildActivity(CalculatorIntroActivity::class.java, Intent().putExtra("setupPassword", pin)).setup()
        clickText(intro.get(), "DONE")
        // finished, so destroyed as on a device (its last slide's animation would finish it again, with a new key)
        intro.pause().stop().destroy()
        vault.awaitAlbums(2)
    }

    private fun wipe() {
        // These are the two preference files an install owns. Clearing them with commit ends
        // before the next line.
        listOf("AppPreferences", "local_firebase_auth").forEach { app.getSharedPreferences(it, 0).edit().clear().commit() }
        app.filesDir.listFiles()?.forEach { it.deleteRecursively() }
        // Each install gets a new database, file key and sync flag, as a new process would.
        AppDatabase.clear()
        app.setFileEncryptionKey(null)
        app.isBackgroundSyncing = false
        newWorkManager()
    }

    /**
     * WorkManager on background threads, as on a device (workers may not query Room on the main
     * thread), with a new network tracker (a process-wide one, which would keep an earlier test's
     * network).
     */
    private fun newWorkManager() {
        // The cached Trackers instance is cleared by reflection before the WorkManager below is
        // built.
        Trackers::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // Daemon threads, so the pool left behind by each replacement never keeps the JVM alive.
        val threads = Executors.newFixedThreadPool(3) { Thread(it).apply { isDaemon = true } }
        val config = Configuration.Builder(app.workManagerConfiguration).setExecutor(threads).build()
        wm = WorkManagerImpl(app, config, WorkManagerTaskExecutor(threads), true)
        WorkManagerImpl.setDelegate(wm)
    }

    private class Install(val prefs: Map<String, *>, val account: Map<String, *>, val files: File, val key: EncryptedKeyPayload?)

    /** Puts this install's data aside (another install takes the device); comeBack brings it back. */
    private fun leave(): Install {
        val files = folder.newFolder()
        /**
         * The database is closed before copying, so its files are complete on disk.
         */
        db().close()
        app.filesDir.copyRecursively(files, true)
        /**
         * These are copies, because wipe clears the live preferences.
         */
        return Install(prefs.all.toMap(), app.getSharedPreferences("local_firebase_auth", 0).all.toMap(), files, app.getFileEncryptionKey(false))
    }

    private fun comeBack(install: Install) {
        wipe()
        install.files.copyRecursively(app.filesDir, true)
        for ((name, values) in listOf("AppPreferences" to install.prefs, "local_firebase_auth" to install.account)) {
            val editor = app.getSharedPreferences(name, 0).edit()
            // Only String, Boolean, Long and Int values are restored. Any other type is dropped.
            values.forEach { (k, v) -> when (v) { is String -> editor.putString(k, v); is Boolean -> editor.putBoolean(k, v); is Long -> editor.putLong(k, v); is Int -> editor.putInt(k, v) } }
            editor.commit()
        }
        app.setFileEncryptionKey(install.key)
    }

    private fun importPhoto(waiting: String? = null) {
        vault.offMain { ImportViewModel(2).enqueueImport(arrayListOf(MediaItem(1, "gallery.jpg", "/sdcard/DCIM/gallery.jpg",
            "Camera", "image/jpeg", Uri.parse("content://test.gallery/images/1"), MediaType.IMAGE, 1_500_000_000_000)), false) }
        awaitWork(waiting)
    }

    /** A purchase the store reports, read by the vault home's billing as at every start. */
    private fun buyPremium() {
        BillingClient.setTestPurchase("secret_calculator_lifetime_premium")
        Robolectric.buildActivity(MainNavActivity::class.java).setup()
        idle()
    }

    private fun launchCloud(extras: Intent = Intent()): PrivateCloudActivity {
        shadowOf(app).clearNextStartedActivities()
        val intent = Intent(extras).setClass(app, PrivateCloudActivity::class.java)
        // The intent is copied, so the caller's extras are kept and only the class is set.
        return Robolectric.buildActivity(PrivateCloudActivity::class.java, intent).setup().get().also { settle() }
    }

    /** Turn on from the private cloud screen, signing in with the outbox code; the sync has run. */
    private fun turnOn(waiting: String? = null): PrivateCloudActivity {
        val screen = launchCloud()
        click(screen, R.id.turn_on_private_cloud_btn)
        signIn()
        awaitWork(waiting)
        return screen
    }

    /** Turn on when the cloud holds another vault, and restore it. */
    private fun restore() {
        buyPremium()
        click(launchCloud(), R.id.turn_on_private_cloud_btn)
        signIn()
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        awaitWork()
        unlock(PIN)
    }

    private fun signIn() {
        enterAndConfirm(R.id.user_email_address_edit_text, EMAIL)
        enterAndConfirm(R.id.verification_code_edit_text, outboxCode())
    }

    private fun enterAndConfirm(field: Int, text: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(field)!!.setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun dialogButton(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        idle()
    }

    /**
     * The last code counts, because every send appends one to the outbox.
     */
    private fun outboxCode() = Regex("^Code: (\\S+)$", RegexOption.MULTILINE)
        .findAll(File(LocalCloud.dir(), "outbox.txt").readText()).last().groupValues[1]

    /** The PIN typed on the calculator. */
    private fun unlock(pin: String) {
        app.setFileEncryptionKey(null)
        val auth = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        // The keys pressed, for example "1234=" as 1, 2, 3, 4, =.
        for (key in "$pin=") clickText(auth, key.toString())
    }

    /** Settings' change of PIN: the old PIN, then the new one twice. */
    private fun changePin(pin: String) {
        val auth = Robolectric.buildActivity(AuthActivity::class.java, Intent().putExtra("change_lock", true)).setup().get()
        // For example "1234=5678=5678=": old PIN, new PIN, then the new PIN again.
        for (key in "$PIN=$pin=$pin=") clickText(auth, key.toString())
        awaitWork()
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    private fun clickText(activity: Activity, text: String) {
        fun find(v: View): View? = if (v is TextView && v.text.toString() == text) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(activity.window.decorView)!!.performClick()
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the database's live counts reach the screen. */
    private fun settle() = repeat(10) { idle(); Thread.sleep(30) }

    /**
     * Runs the main looper until [done] holds (work started off the main thread) and no work is
     * enqueued, running or blocked (but the work tagged [waiting]).
     */
    private fun awaitWork(waiting: String? = null, done: () -> Boolean = { true }) {
        val query = WorkQuery.Builder.fromStates(listOf(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING, WorkInfo.State.BLOCKED)).build()
        // Work carrying the waiting tag is ignored, so a test can leave it queued on purpose.
        fun pending() = wm.getWorkInfos(query).get().filter { waiting == null || waiting !in it.tags }
        val deadline = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < deadline) {
            idle()
            // A second check runs after settle, because settling can enqueue follow-up work.
            if (done() && pending().isEmpty()) { settle(); if (pending().isEmpty()) return }
            Thread.sleep(10)
        }
        // This is reached after 60 s. It lists the tags of whatever is still pending.
        throw AssertionError("work still pending: " + pending().map { it.tags })
    }

    private companion object {
        const val PIN = "1234"
        const val EMAIL = "owner@example.com"
        const val UPLOADS = "KEY_UPLOAD_MEDIA_WORK"
    }
}
