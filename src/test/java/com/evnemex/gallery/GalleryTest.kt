package com.evnemex.gallery

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.evnemex.TestVault
import com.evnemex.ViewIds
import com.evnemex.activities.MainNavActivity
import com.evnemex.awaitDrawn
import com.evnemex.data.AppDatabase
import com.evnemex.extensions.glide.PhotoCryptoFile
import com.evnemex.extensions.glide.ThumbnailCryptoFile
import com.evnemex.externalshare.GalleryFragment
import com.evnemex.find
import com.evnemex.frame
import com.evnemex.label
import com.evnemex.touch
import com.evnemex.model.PhotoItem
import com.evnemex.model.VideoItem
import com.evnemex.secret.calculator.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Date
import java.util.concurrent.Executors

/** An album's grid (GalleryFragment in MainNavActivity, opened from the album list). */
@RunWith(RobolectricTestRunner::class)
class GalleryTest {
    @get:Rule
    val vault = TestVault()
    private lateinit var database: AppDatabase
    private lateinit var activity: MainNavActivity
    private lateinit var workManager: WorkManagerImpl

    /**
     * The device's media store, as far as the grid uses it: picked items are read from it (and
     * deleted once imported), exports are written into it. Rows and files live in this process.
     */
    class MediaStoreProvider : ContentProvider() {
        companion object {
            /**
             * Kept in the companion, so it outlives any one provider instance; setUp clears it for
             * each test.
             */
            val rows = LinkedHashMap<Long, ContentValues>()
            var refuseWrites = false
        }

        /**
         * One file per row id, under the cache directory.
         */
        private fun file(uri: Uri) = File(context!!.cacheDir, "media_store/${ContentUris.parseId(uri)}")
        override fun onCreate() = true
        override fun getType(uri: Uri) = rows[ContentUris.parseId(uri)]?.getAsString(MediaStore.MediaColumns.MIME_TYPE)
        /**
         * Creates the folder on the first open, so writes into a new row succeed.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file(uri).apply { parentFile!!.mkdirs() }, ParcelFileDescriptor.parseMode(mode))
        /**
         * Ignores projection, selection and order, and returns zero or one row with these three
         * columns.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATE_TAKEN)).apply {
                rows[ContentUris.parseId(uri)]?.let { addRow(arrayOf(it.get(MediaStore.MediaColumns.DISPLAY_NAME), it.get(MediaStore.MediaColumns.MIME_TYPE), it.get(MediaStore.MediaColumns.DATE_TAKEN))) }
            }
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            // Refusing writes the way the media store does without permission.
            if (refuseWrites) throw SecurityException("No permission to write to the media store")
            // The next id is the largest plus one, starting at 1 when empty; for example, rows 1
            // and 3 give 4.
            val id = rows.keys.maxOrNull() ?: 0L
            rows[id + 1] = ContentValues(values)
            return ContentUris.withAppendedId(uri, id + 1)
        }
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) =
            rows[ContentUris.parseId(uri)]?.let { it.putAll(values); 1 } ?: 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) =
            rows.remove(ContentUris.parseId(uri))?.let { file(uri).delete(); 1 } ?: 0
    }

    @Before
    fun setUp() {
        MediaStoreProvider.rows.clear()
        MediaStoreProvider.refuseWrites = false
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        // WorkManager on background threads, as on a device: the import workers query Room, which
        // refuses the main thread
        val threads = Executors.newFixedThreadPool(2) { Thread(it).apply { isDaemon = true } }
        // The config keeps the app's WorkManager settings but runs work on these threads.
        val config = Configuration.Builder(vault.app.workManagerConfiguration).setExecutor(threads).build()
        workManager = WorkManagerImpl(vault.app, config, WorkManagerTaskExecutor(threads), true)
        // Makes WorkManager.getInstance return this instance to the app.
        WorkManagerImpl.setDelegate(workManager)
        database = vault.awaitAlbums(2)
    }

    @Test
    fun albumShowsItsPhotosAndVideosAsThumbnails() {
        val (first, second) = photos(2)
        val video = vault.offMain {
            ThumbnailCryptoFile("clip.mp4").encrypt(jpeg().inputStream(), null)
            // 65,000 ms is shown as "1:05" below.
            database.videoDao().insert(VideoItem(0, Date(3000), 2, "clip.mp4", "video/mp4", Date(), null, null, null, 65_000))
        }
        openMyAlbum()

        // Newest first: the video, dated 3000, comes before the photos dated 2000 and 1000.
        assertEquals(listOf(video to VideoItem::class, second to PhotoItem::class, first to PhotoItem::class), shownItems())
        await("the thumbnails decrypted") { cells().takeIf { c -> c.all { it.findViewById<ImageView>(R.id.image).drawable is BitmapDrawable } } }
        assertEquals("1:05", cells()[0].findViewById<TextView>(R.id.txt_video_duration).text.toString())
    }

    @Test
    fun twoPickedImagesAreImportedEncryptedIntoTheAlbum() {
        val picked = listOf(jpeg(), jpeg(7)).mapIndexed { i, bytes -> pickable("pic$i.jpg", bytes, taken = 1000L * (i + 1)) }
        openMyAlbum()

        tap("Import")
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val result = Intent().apply {
            // Several picked items arrive as ClipData, the way a multi-select picker returns them.
            clipData = ClipData.newRawUri(null, picked[0].first).apply { addItem(ClipData.Item(picked[1].first)) }
        }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, result)

        await("two items in the grid") { cells().takeIf { it.size == 2 } }
        val rows = vault.offMain { database.photoDao().getPhotosByAlbum(2) }.sortedBy { it.originalDisplayName }
        assertEquals(listOf("pic0.jpg", "pic1.jpg"), rows.map { it.originalDisplayName })
        for ((row, pick) in rows.zip(picked)) {
            assertArrayEquals(pick.second, PhotoCryptoFile(row.title!!).openStream().readBytes())
            assertFalse(File(PhotoCryptoFile(row.title!!).getAbsolutePath()).readBytes().contentEquals(pick.second))
        }
        // the originals are deleted from the device once encrypted
        assertTrue(MediaStoreProvider.rows.isEmpty())
        await("the progress hidden") { view(ViewIds.mProgressLayout).takeIf { !it.isShown } }
    }

    @Test
    fun nothingPickedImportsNothing() {
        openMyAlbum()
        // A cancel, and an OK with no data, both mean nothing was picked.
        for (answer in listOf(Activity.RESULT_CANCELED to null, Activity.RESULT_OK to Intent())) {
            tap("Import")
            val pick = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(pick.intent, answer.first, answer.second)
            repeat(10) { frame() }
        }
        // No import work was queued for album 2.
        assertTrue(workManager.getWorkInfosByTag("UNIQUE_IMPORT_ITEMS_WORK_NAME.2").get().isEmpty())
        assertTrue(isShown("No photos or videos yet"))
    }

    @Test
    fun itemsDragSelectedAndExportedAreDecryptedIntoTheGalleryAndLeaveTheVault() {
        val items = photos(3)
        openMyAlbum()

        dragSelect(0, 1)
        // In selection mode the title is the count of selected items.
        assertEquals("2", toolbarTitle(ViewIds.mEditToolbar))
        tap("Export", viaOverflow = true)
        tap("Export") // into the public folder (the items have no original folder)

        await("the export") { ShadowToast.getTextOfLatestToast()?.takeIf { it.startsWith("Files exported") } }
        assertEquals("Files exported to \"Calculator Public\" folder in your gallery", ShadowToast.getTextOfLatestToast())
        val exported = MediaStoreProvider.rows.entries.associate { it.value.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) to it }
        // The first two cells are the newest, p2 and p1; each is named "photoguard_public_" plus
        // its title.
        assertEquals(setOf("photoguard_public_p2.jpg", "photoguard_public_p1.jpg"), exported.keys)
        for ((name, row) in exported) {
            // The shade is read back from the digit in the name, so each export must equal that
            // photo's plaintext.
            assertArrayEquals(jpeg(name.last { it.isDigit() }.digitToInt()), File(vault.app.cacheDir, "media_store/${row.key}").readBytes())
            // IS_PENDING is 0 once the write has finished.
            assertEquals(listOf(0, "DCIM/Calculator Public"), listOf(row.value.getAsInteger(MediaStore.MediaColumns.IS_PENDING), row.value.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)))
        }
        // Exported items are removed from the grid, the database and the encrypted store.
        await("the rest in the grid") { shownItems().takeIf { it == listOf(items[0] to PhotoItem::class) } }
        assertEquals(listOf("p0.jpg"), vault.offMain { database.photoDao().getPhotosByAlbum(2) }.map { it.title })
        assertFalse(File(PhotoCryptoFile("p1.jpg").getAbsolutePath()).exists())
        assertTrue(toolbar(ViewIds.mNormalToolbar).isShown)
    }

    @Test
    fun exportRefusedByTheMediaStoreKeepsTheItemsInTheVault() {
        photos(1)
        MediaStoreProvider.refuseWrites = true
        openMyAlbum()

        select(0)
        tap("Export", viaOverflow = true)
        tap("Export")

        await("the failure") { ShadowToast.getTextOfLatestToast()?.takeIf { it == "Failed exporting a file to gallery, please try again later." } }
        // After a refused export, the row and the encrypted file both remain.
        assertEquals(1, vault.offMain { database.photoDao().getPhotosByAlbum(2) }.size)
        assertTrue(File(PhotoCryptoFile("p0.jpg").getAbsolutePath()).exists())
        await("the selection ended") { toolbar(ViewIds.mNormalToolbar).takeIf { it.isShown } }
    }

    @Test
    fun deletedItemLeavesTheGridTheDatabaseAndItsFile() {
        val (first, _) = photos(2)
        openMyAlbum()

        select(0)
        tap("Delete", viaOverflow = true)
        tap("Delete") // the confirmation

        await("one item left") { shownItems().takeIf { it == listOf(first to PhotoItem::class) } }
        assertEquals(listOf(first), vault.offMain { database.photoDao().getPhotosByAlbum(2) }.map { it.id })
        assertFalse(File(PhotoCryptoFile("p1.jpg").getAbsolutePath()).exists())
        assertTrue(File(PhotoCryptoFile("p0.jpg").getAbsolutePath()).exists())
    }

    @Test
    fun sharedItemsAreSentAsReadableContentUris() {
        photos(2)
        openMyAlbum()

        dragSelect(0, 1)
        tap("Share", viaOverflow = true)

        val chooser = await("the share sheet") { shadowOf(activity).nextStartedActivity }
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.action)
        assertTrue(share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uris = share.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Every URI goes through the app's FileProvider.
        assertEquals(listOf("com.evnemex.secret.calculator.fileprovider"), uris.map { it.authority }.distinct())
        // Compared as a set, so the order of the shared items is not checked; the bytes are
        // decrypted plaintext.
        assertEquals(setOf(jpeg(1).toList(), jpeg(0).toList()), uris.map { vault.app.contentResolver.openInputStream(it)!!.use { s -> s.readBytes().toList() } }.toSet())
    }

    @Test
    fun movedItemGoesToTheOtherAlbum() {
        val (first, second) = photos(2)
        openMyAlbum()

        select(0)
        tap("Move", viaOverflow = true)
        tap("Photos") // the main album, in the sheet's list

        await("one item left") { shownItems().takeIf { it == listOf(first to PhotoItem::class) } }
        assertEquals("1 item moved to Photos", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(second), vault.offMain { database.photoDao().getPhotosByAlbum(1) }.map { it.id })
    }

    @Test
    fun sortingByDateAddedAscendingReversesTheOrder() {
        val items = photos(3)
        openMyAlbum()
        // The default order is date added, newest first.
        assertEquals(items.reversed(), shownItems().map { it.first }) // newest first

        tap("Sort", viaOverflow = true)
        tap("Ascending")
        // This tap finds "Sort" on the topmost window, the one opened by the first tap.
        tap("Sort")

        await("the oldest first") { shownItems().map { it.first }.takeIf { it == items } }
    }

    /** Photos p0.jpg, p1.jpg, ... in My album, added in that order; their ids. */
    private fun photos(count: Int): List<Long> = vault.offMain {
        (0 until count).map {
            PhotoCryptoFile("p$it.jpg").encrypt(jpeg(it).inputStream(), null)
            // Added dates 1000, 2000, ..., so p0 is the oldest.
            database.photoDao().insert(PhotoItem(0, Date(1000L * (it + 1)), 2, "p$it.jpg", "image/jpeg", Date(), null, null, null))
        }
    }

    /** A small JPEG, told apart from others by its shade. */
    private fun jpeg(shade: Int = 0): ByteArray = ByteArrayOutputStream().also {
        // shade * 30 goes into the blue byte; for example, shade 7 gives 210.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF000000.toInt() or shade * 30) }
            .compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray() + byteArrayOf(shade.toByte())

    /** An image on the device, in the media store: its URI and bytes. */
    private fun pickable(name: String, bytes: ByteArray, taken: Long): Pair<Uri, ByteArray> {
        val uri = vault.app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            put(MediaStore.MediaColumns.DATE_TAKEN, taken)
        })!!
        vault.app.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
        return uri to bytes
    }

    private fun openMyAlbum() {
        activity = Robolectric.buildActivity(MainNavActivity::class.java).setup().get()
        tap("My album")
        await("the album's title") { toolbarTitle(ViewIds.mNormalToolbar).takeIf { it == "My album" } }
        // A few frames let the grid lay out its cells.
        repeat(5) { frame() }
    }

    private fun gallery() = activity.supportFragmentManager.findFragmentById(R.id.frame_layout) as GalleryFragment

    private fun view(id: Int): View = gallery().requireView().findViewById(id)

    private fun toolbar(id: Int) = view(id) as Toolbar

    private fun toolbarTitle(id: Int) = (activity.supportFragmentManager.findFragmentById(R.id.frame_layout) as? GalleryFragment)
        ?.view?.findViewById<Toolbar>(id)?.title?.toString()

    private fun grid() = view(ViewIds.mRecyclerView) as RecyclerView

    /** The grid's cells in their order. */
    private fun cells(): List<View> {
        // A hidden grid counts as having no cells.
        val grid = grid().takeIf { it.isShown } ?: return emptyList()
        // A RecyclerView's child order need not match the adapter order, so cells are sorted by
        // position.
        return (0 until grid.childCount).map { grid.getChildAt(it) }.sortedBy { grid.getChildAdapterPosition(it) }
    }

    /** The items the cells show, in order: database id and kind, from the cells' stable ids. */
    private fun shownItems() = cells().map { cell ->
        val id = grid().getChildItemId(cell)
        // Queried for each cell, so the lookup reflects the current rows.
        val all = vault.offMain { database.photoDao().getPhotosByAlbum(2).map { it.id to PhotoItem::class } + database.videoDao().getVideosByAlbum(2).map { it.id to VideoItem::class } }
        // The stable id is the hash of, for example, "PhotoItem.5"; single fails on no match or on
        // a clash.
        all.single { (itemId, kind) -> "${kind.simpleName}.$itemId".hashCode().toLong() == id }
    }

    /** A long press on a cell: the selection starts with it. */
    private fun select(position: Int) {
        cells()[position].performLongClick()
        repeat(5) { frame() }
    }

    /** A long press on one cell, then the finger drags to another: the cells between are selected. */
    private fun dragSelect(from: Int, to: Int) {
        select(from)
        val start = SystemClock.uptimeMillis()
        for ((action, cell) in listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to)) {
            val v = cells()[cell]
            // Every event shares the same down time and hits the centre of its cell.
            val event = MotionEvent.obtain(start, SystemClock.uptimeMillis(), action, v.left + v.width / 2f, v.top + v.height / 2f, 0)
            grid().dispatchTouchEvent(event)
            event.recycle()
        }
        repeat(5) { frame() }
    }

    /** The windows shown, the topmost first. */
    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<View> {
        // WindowManagerGlobal is hidden API, so reflection is used to list every window, including
        // dialogs and popups.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>
        // Windows are added in order, so reversing puts the topmost first.
        return views.filter { it.isShown }.reversed()
    }

    private fun isShown(text: String) = find(activity.window.decorView) { label(it) == text } != null

    /** Taps what shows the text on the topmost window that shows it; a toolbar item may be in the overflow. */
    private fun tap(text: String, viaOverflow: Boolean = false) {
        // Opens the overflow only if no window already shows the text.
        if (viaOverflow && windows().none { w -> find(w) { label(it) == text } != null }) tap("More options")
        // Waits until some window draws the text, then taps it.
        touch(await("\"$text\"") { windows().firstNotNullOfOrNull { w -> find(w) { label(it) == text } } })
        repeat(10) { frame() }
    }

    private fun frame() = frame(activity.window.decorView)

    private fun <T : Any> await(what: String, value: () -> T?) = awaitDrawn(what, activity.window.decorView, value)
}
