package com.evnemex.albums

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.evnemex.TestVault
import com.evnemex.TestWorkManager
import com.evnemex.ViewIds
import com.evnemex.activities.MainNavActivity
import com.evnemex.activities.PremiumActivity
import com.evnemex.adapters.AlbumGridAdapter
import com.evnemex.awaitDrawn
import com.evnemex.data.AppDatabase
import com.evnemex.extensions.glide.PhotoCryptoFile
import com.evnemex.externalshare.AlbumsFragment
import com.evnemex.externalshare.GalleryFragment
import com.evnemex.find
import com.evnemex.frame
import com.evnemex.label
import com.evnemex.touch
import com.evnemex.model.Album
import com.evnemex.model.PhotoItem
import com.evnemex.secret.calculator.R
import com.evnemex.utils.CryptoUtils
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
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Date

/** The albums of the vault's home (MainNavActivity), as a user reaches them. */
@RunWith(RobolectricTestRunner::class)
class AlbumsTest {
    /**
     * As a rule, a fresh database and file key are in place before each test.
     */
    @get:Rule
    val vault = TestVault()
    private lateinit var database: AppDatabase
    private lateinit var activity: MainNavActivity

    @After
    fun clearPurchase() = BillingClient.setTestPurchase(null)

    @Test
    fun defaultAlbumsShowMyAlbumInTheListAndPhotosThroughTheDrawer() {
        start()
        // Only the user album is listed; the other default album, id 1, is reached through the
        // drawer as Photos.
        assertEquals(listOf("My album"), albumNames())

        tap("Open menu")
        tap("Photos")
        val photos = shown() as GalleryFragment
        assertEquals(1, photos.requireArguments().getInt("albumId"))
        await("the Photos title") { photos.requireView().findViewById<Toolbar>(ViewIds.mNormalToolbar).title?.takeIf { it.toString() == "Photos" } }

        tap("Open menu")
        tap("Albums")
        await("the album list again") { albumNames().takeIf { it == listOf("My album") } }
        // the drawer stays tied to the toolbar shown, whose button follows it (closed: "open")
        val toolbar = shown().requireView().findViewById<Toolbar>(ViewIds.toolbar)
        // The toggle's description follows the drawer, so "Open menu" means the drawer is closed.
        await("the drawer closed") { toolbar.navigationContentDescription?.takeIf { it.toString() == "Open menu" } }
    }

    @Test
    fun createdAlbumAppearsAndRenamedOneShowsItsNewName() {
        start()
        tap("Create album")
        type(R.id.album_name_edit_text, "Trips")
        tap("Create")
        // The new album comes first, because the list shows the newest first.
        await("the new album") { albumNames().takeIf { it == listOf("Trips", "My album") } }

        tap("Trips", long = true)
        tap("Rename")
        type(R.id.album_name_edit_text, "Holidays")
        tap("Rename")
        await("the new name") { albumNames().takeIf { it == listOf("Holidays", "My album") } }
    }

    @Test
    fun sortingByNameReordersTheList() {
        // Dated Date(0), so it is older than My album and lists after it.
        vault.offMain { vault.awaitAlbums(2).albumDao().insertAlbum(Album(isMainAlbum = false, name = "Zoo", creationDate = Date(0))) }
        start()
        assertEquals(listOf("My album", "Zoo"), albumNames()) // newest first

        tap("Sort")
        tap("Name")
        tap("Sort")
        await("the albums by name, descending") { albumNames().takeIf { it == listOf("Zoo", "My album") } }
    }

    @Test
    fun deletedAlbumAndItsFilesAreGone() {
        // The encrypted file exists before the row naming it is added; 100 zero bytes are enough.
        val file = PhotoCryptoFile("holiday.jpg").apply { encrypt(ByteArray(100).inputStream(), null) }
        vault.offMain { vault.awaitAlbums(2).photoDao().insert(PhotoItem(0, Date(), 2, "holiday.jpg", "image/jpeg", Date(), null, null, null)) }
        start()

        tap("My album", long = true)
        tap("Delete")
        tap("Delete") // the confirmation
        await("the empty list") { albumNames().isEmpty().takeIf { it && isShown("No albums yet") } }
        assertNull(vault.offMain { database.albumDao().getAlbumById(2) })
        assertEquals(0, vault.offMain { database.photoDao().getPhotosByAlbum(2).size })
        // Deleting the album removes the encrypted file from disk as well.
        assertFalse(File(file.getAbsolutePath()).exists())
    }

    @Test
    fun withPrivateCloudOnADeletedAlbumIsDeletedInTheCloudToo() {
        vault.awaitAlbums(2) // the default albums are made while the private cloud is off
        signIn()
        vault.app.getSharedPreferences("AppPreferences", 0).edit().putBoolean("KEY_PRIVATE_CLOUD_ENABLED", true).commit()
        // The app's own configuration with inline executors, so the cloud delete runs within the
        // test.
        TestWorkManager.initialize(vault.app, vault.app.workManagerConfiguration)
        start()

        tap("My album", long = true)
        tap("Delete")
        tap("Delete")
        await("the empty list") { albumNames().isEmpty().takeIf { it } }
        // The list hides the row once it is flagged; the cloud delete then removes it.
        await("the row removed") { (vault.offMain { database.albumDao().getAlbumById(2) } == null).takeIf { it } }
        assertEquals(1L, FirebaseFunctions.getInstance().getHttpsCallable("getServerUSN").call().result.data)
    }

    @Test
    fun lockedAlbumAsksForThePasswordRefusesAWrongOneAndOpensWithTheRightOne() {
        BillingClient.setTestPurchase("calculator_lifetime_premium_40usd")
        start()
        // Setting a lock needs premium (see freeUserSettingALockGetsThePremiumDialog), so the
        // purchase must be read first.
        await("premium read from the purchases") { vault.app.isBackgroundSyncing.takeIf { it } }

        tap("My album", long = true)
        tap("Set album lock")
        type(R.id.album_password_edit_text, "secret")
        // A mismatched confirmation is refused, and the dialog stays open for a second try.
        type(R.id.album_password_confirm_edit_text, "secrets")
        tap("Set")
        assertEquals("The passwords do not match", ShadowToast.getTextOfLatestToast())
        type(R.id.album_password_confirm_edit_text, "secret")
        tap("Set")
        awaitListed { it.hashedPassword != null }
        // The album stores the key derived from the password, not the password itself.
        assertArrayEquals(CryptoUtils.deriveKey("secret"), myAlbum().hashedPassword)

        tap("My album")
        type(R.id.album_password_edit_text, "wrong")
        tap("Enter")
        assertEquals("Wrong password, try again", ShadowToast.getTextOfLatestToast())
        // A wrong password keeps the user on the album list.
        assertTrue(shown() is AlbumsFragment)
        type(R.id.album_password_edit_text, "secret")
        tap("Enter")
        assertEquals(2, (shown() as GalleryFragment).requireArguments().getInt("albumId"))
    }

    @Test
    fun removingTheLockOpensTheAlbumDirectly() {
        lockMyAlbum()
        start()

        tap("My album", long = true)
        tap("Remove album lock")
        type(R.id.album_password_edit_text, "wrong")
        tap("Remove")
        // A wrong password leaves the lock in place.
        assertEquals("Wrong password, try again", ShadowToast.getTextOfLatestToast())
        assertNotNull(myAlbum().hashedPassword)
        type(R.id.album_password_edit_text, "secret")
        tap("Remove")
        awaitListed { it.hashedPassword == null }

        tap("My album")
        assertEquals(2, (shown() as GalleryFragment).requireArguments().getInt("albumId"))
    }

    @Test
    fun albumLockRecoveryWithTheMailedKeyResetsTheLock() {
        lockMyAlbum()
        start()
        tap("My album")
        tap("Enter")
        tap("Forgot your password?")
        // Recovery is refused until vault recovery is turned on, and the toast says so.
        assertEquals("Turn on vault recovery in the settings to recover your album password.", ShadowToast.getTextOfLatestToast())

        // vault recovery on: an e-mail signed in to the cloud
        vault.app.getSharedPreferences("AppPreferences", 0).edit().putBoolean("enable_vault_recovery", true).commit()
        signIn()

        tap("Forgot your password?")
        tap("Send recovery key")
        // A malformed key is refused, and the lock stays.
        type(R.id.recovery_key_edit_text, "----")
        tap("Verify")
        assertEquals("The recovery key is not valid", ShadowToast.getTextOfLatestToast())
        assertNotNull(myAlbum().hashedPassword)
        // This is the newest code in the outbox, the one Send recovery key mailed after the
        // sign-in code.
        type(R.id.recovery_key_edit_text, mailedCode())
        tap("Verify")
        assertNull(myAlbum().hashedPassword)
        assertEquals("The album lock was reset", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun freeUserSettingALockGetsThePremiumDialog() {
        start()
        tap("My album", long = true)
        tap("Set album lock")
        tap("Go premium")
        // The premium screen is started instead, and no lock is set.
        assertEquals(PremiumActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertNull(myAlbum().hashedPassword)
    }

    private fun start() {
        // Both default albums must exist before the activity opens, so the list starts complete.
        database = vault.awaitAlbums(2)
        activity = Robolectric.buildActivity(MainNavActivity::class.java).setup().get()
        await("the album list") { albumNames().takeIf { it.isNotEmpty() } }
    }

    /** An e-mail address signed in to the cloud, with the code the server mailed. */
    private fun signIn() {
        val functions = FirebaseFunctions.getInstance()
        // The mailed code is read back from LocalCloud's outbox by mailedCode.
        functions.getHttpsCallable("sendVerificationCodeToEmail").call(mapOf("email" to "me@example.com"))
        val token = functions.getHttpsCallable("verifyVerificationCode").call(mapOf("verification_code" to mailedCode())).result.data
        FirebaseAuth.getInstance().signInWithCustomToken(token as String)
    }

    /**
     * The lock is stored as a derived key, the same form that setting it through the screen
     * leaves.
     */
    private fun lockMyAlbum() = vault.offMain { vault.awaitAlbums(2).albumDao().setAlbumPassword(2, CryptoUtils.deriveKey("secret")) }

    private fun myAlbum() = vault.offMain { database.albumDao().getAlbumById(2)!! }

    /**
     * MULTILINE makes ^ and $ match each line; last() takes the newest code and throws if there is
     * none.
     */
    private fun mailedCode() = Regex("^Code: (\\S+)$", RegexOption.MULTILINE)
        .findAll(File(LocalCloud.dir(), "outbox.txt").readText()).last().groupValues[1]

    private fun shown() = activity.supportFragmentManager.findFragmentById(R.id.frame_layout)!!

    /** The album names the list shows, in its order. */
    private fun albumNames(): List<String> {
        val list = activity.findViewById<RecyclerView?>(ViewIds.recyclerView)?.takeIf { it.isShown } ?: return emptyList()
        // Children come in layout order, so sorting by adapter position gives the list's order;
        // only rows bound on screen are seen.
        return (0 until list.childCount).map { list.getChildAt(it) }.sortedBy { list.getChildAdapterPosition(it) }
            .map { it.findViewById<TextView>(R.id.album_name).text.toString() }
    }

    /** The topmost window: the last dialog still showing, else the activity. */
    private fun top(): View = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }?.window?.decorView ?: activity.window.decorView

    private fun isShown(text: String) = find(activity.window.decorView) { label(it) == text } != null

    /**
     * Waits for the field, because the dialog holding it may still be opening.
     */
    private fun type(id: Int, text: String) = await("a field to type in") { top().findViewById<EditText>(id) }.setText(text)

    /** Waits until the list shows its (first) album as the test wants it. */
    private fun awaitListed(test: (Album) -> Boolean) = await("the list updated") {
        val list = activity.findViewById<RecyclerView>(ViewIds.recyclerView)
        (list.adapter as AlbumGridAdapter).takeIf { test(it.getAlbum(0).album) && !list.isLayoutRequested && !list.hasPendingAdapterUpdates() }
    }

    /** Taps (or long-presses) what shows the text on the top window, as a finger would. */
    private fun tap(text: String, long: Boolean = false) {
        touch(await("\"$text\"") { find(top()) { label(it) == text } }, long)
        // Ten frames after each tap let dialogs and drawers finish moving.
        repeat(10) { frame() }
    }

    private fun frame() = frame(activity.window.decorView)

    private fun <T : Any> await(what: String, value: () -> T?) = awaitDrawn(what, activity.window.decorView, value)
}
