package com.evnemex.share

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.widget.EditText
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.evnemex.ActivitiesTest
import com.evnemex.AuthActivity
import com.evnemex.TestVault
import com.evnemex.activities.AddMediaToAlbumActivity
import com.evnemex.activities.MainNavActivity
import com.evnemex.activities.ShareMediaReceiverActivity
import com.evnemex.data.AppDatabase
import com.evnemex.extensions.glide.PhotoCryptoFile
import com.evnemex.secret.calculator.CalculatorIntroActivity
import com.evnemex.secret.calculator.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.Executors

/** Share into the vault: another app's share sheet, the PIN, an album picked or created, the import. */
@RunWith(RobolectricTestRunner::class)
class ShareTest : ActivitiesTest() {
    @get:Rule
    val vault = TestVault()
    private val app get() = vault.app
    private lateinit var database: AppDatabase

    /** Another app's files, shared by content URI; its rows answer the receiver's media query. */
    class SharingAppProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * Must match where shared() writes: the cache's shared folder plus the URI's last segment.
         */
        private fun file(uri: Uri) = File(context!!.cacheDir, "shared/${uri.lastPathSegment}")
        override fun getType(uri: Uri) = "image/jpeg"
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = MatrixCursor(p).apply {
            // Values go in projection order, so the receiver must ask for exactly these six
            // columns. The size is not the byte count: "a.jpg" gives 1005, though the file holds
            // 3000 bytes.
            addRow(arrayOf(1L, uri.lastPathSegment, null, 1000L + uri.lastPathSegment!!.length, "image/jpeg", "Shared"))
        }
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    }

    @Before
    fun setUp() {
        // The authority must be the one in the URIs that shared() builds, or the receiver cannot
        // open them.
        Robolectric.setupContentProvider(SharingAppProvider::class.java, "com.example.sharing")
        // WorkManager on background threads, as on a device: the import workers query Room, which refuses the main thread
        val threads = Executors.newFixedThreadPool(2) { Thread(it).apply { isDaemon = true } }
        val config = Configuration.Builder(app.workManagerConfiguration).setExecutor(threads).build()
        // Replaces the WorkManager singleton, so the app's import workers run on this pool.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(threads), true))
        database = vault.awaitAlbums(2)
    }

    @Test
    fun twoSharedImagesAreImportedEncryptedIntoThePickedAlbumAfterThePin() {
        setUpPin("1234")
        // The names sort in list order, and the sizes and patterns differ. So the zip below pairs
        // each row with its own file, and a swap fails.
        val files = listOf("a.jpg" to ByteArray(3000) { it.toByte() }, "bb.jpg" to ByteArray(4000) { (it * 7).toByte() })
        val send = Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(files.map { shared(it.first, it.second) }))

        val lock = share(send)
        press(lock, "1234=")
        val screen = next<AddMediaToAlbumActivity>()
        assertTrue(shows(screen, "Add 2 selected files to:"))
        tap(screen, "My album")

        // The dialog appears only after the workers finish off the main thread, so the test polls
        // for it.
        val done = await { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(R.id.filesAddedTxtView) }
        assertEquals("2 files added to My album", done.text.toString())
        ok()
        assertTrue(screen.isFinishing)
        // Room refuses the main thread. Sorting by name lines the rows up with the files.
        val rows = vault.offMain { database.photoDao().getPhotosByAlbum(2) }.sortedBy { it.originalDisplayName }
        assertEquals(files.map { it.first }, rows.map { it.originalDisplayName })
        for ((row, file) in rows.zip(files)) {
            assertArrayEquals(file.second, PhotoCryptoFile(row.title!!).openStream().readBytes())
            // The stored file must differ from the plaintext, which shows the bytes are encrypted
            // at rest rather than copied.
            assertFalse(File(PhotoCryptoFile(row.title!!).getAbsolutePath()).readBytes().contentEquals(file.second))
        }
    }

    @Test
    fun aSharedImageGoesIntoANewlyCreatedAlbum() {
        setUpPin("1234")
        val bytes = ByteArray(2000) { (it * 3).toByte() }
        val send = Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, shared("c.jpg", bytes))

        press(share(send), "1234=")
        val screen = next<AddMediaToAlbumActivity>()
        tap(screen, app.getString(R.string.create_album))
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.album_name_edit_text).setText("Trips")
        ok()

        val done = await { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(R.id.filesAddedTxtView) }
        assertEquals("1 file added to Trips", done.text.toString())
        // Id 3 is the first after the two albums that setUp waits for.
        val album = vault.offMain { database.albumDao().getAlbumById(3)!! }
        assertEquals("Trips", album.name)
        val row = vault.offMain { database.photoDao().getPhotosByAlbum(3) }.single()
        assertArrayEquals(bytes, PhotoCryptoFile(row.title!!).openStream().readBytes())
    }

    @Test
    fun sharingBeforeAnyPinOrWithoutFilesOnlyTellsWhyAndImportsNothing() {
        val send = Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, shared("d.jpg", ByteArray(10)))
        val receiver = open<ShareMediaReceiverActivity>(send)
        // With no PIN yet, the receiver finishes without starting the PIN screen and only shows a
        // toast.
        assertTrue(receiver.isFinishing)
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("Calculator is not configured, please open the app to configure it", ShadowToast.getTextOfLatestToast())

        setUpPin("1234")
        // A share with no EXTRA_STREAM carries no files.
        open<ShareMediaReceiverActivity>(Intent(Intent.ACTION_SEND).setType("image/jpeg"))
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("Calculator does not support adding these files", ShadowToast.getTextOfLatestToast())
        assertTrue(vault.offMain { database.photoDao().getPhotosByAlbum(2) }.isEmpty())
    }

    /** A file of the sharing app, as the URI it shares. */
    private fun shared(name: String, bytes: ByteArray): Uri {
        File(app.cacheDir, "shared/$name").apply { parentFile!!.mkdirs() }.writeBytes(bytes)
        return Uri.parse("content://com.example.sharing/files/$name")
    }

    /** The share sheet's choice (the manifest's filter) receives the intent and asks for the PIN. */
    private fun share(send: Intent): AuthActivity {
        // Checks that the manifest's filter routes this intent to the receiver. If nothing
        // matches, resolveActivity gives null and the test fails here.
        assertEquals(ShareMediaReceiverActivity::class.java.name, app.packageManager.resolveActivity(send, 0)!!.activityInfo.name)
        // The receiver hands off at once, so the PIN screen is the next started activity.
        assertTrue(open<ShareMediaReceiverActivity>(send).isFinishing)
        return next()
    }

    /** A vault with this PIN, made by the intro that the first PIN leads to; then locked. */
    private fun setUpPin(pin: String) {
        val intro = open<CalculatorIntroActivity>(Intent(app, CalculatorIntroActivity::class.java).putExtra("setupPassword", pin))
        tap(intro, "DONE")
        assertEquals(MainNavActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // Clearing the key locks the vault, so each share must go through the PIN screen.
        app.setFileEncryptionKey(null)
    }
}
