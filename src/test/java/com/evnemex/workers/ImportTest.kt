package com.evnemex.workers

import android.content.ContentProvider
import android.content.ContentValues
import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.work.WorkInfo
import com.evnemex.TestVault
import com.evnemex.TestWorkManager
import com.evnemex.extensions.glide.PhotoCryptoFile
import com.evnemex.viewmodel.ImportViewModel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import vault.core.media.model.MediaItem
import vault.core.media.model.MediaType
import java.io.File
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ImportTest {
    @get:Rule
    val vault = TestVault()

    /** A gallery app's provider with one JPEG, served as a video under /videos. */
    class GalleryProvider : ContentProvider() {
        override fun onCreate() = true
        // The type follows the path alone, so /videos claims video/mp4 while serving the same JPEG
        // bytes.
        override fun getType(uri: Uri) = if (uri.path!!.startsWith("/videos")) "video/mp4" else "image/jpeg"
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(context!!.cacheDir, "gallery.jpg"), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun contentUriBecomesAnEncryptedFileAndARowInTheAlbum() {
        val database = vault.awaitAlbums(2)
        val jpeg = ByteArray(5000) { it.toByte() }
        // Compared below as a Date, so the row must keep the milliseconds of taken.time exactly.
        val taken = Date(1_500_000_000_000)

        val picked = MediaItem(1, "gallery.jpg", "/sdcard/DCIM/gallery.jpg", "Camera", "image/jpeg",
            Uri.parse("content://test.gallery/images/1"), MediaType.IMAGE, taken.time)

        assertEquals(WorkInfo.State.SUCCEEDED, import(picked, jpeg))
        val photo = vault.offMain { database.photoDao().getPhotosByAlbum(2).single() }
        assertEquals(listOf("image/jpeg", taken, "/sdcard/DCIM/gallery.jpg", "Camera"), listOf(photo.mimeType, photo.originalDateCreated, photo.path, photo.originalBucketName))
        assertArrayEquals(jpeg, PhotoCryptoFile(photo.title!!).openStream().readBytes())
        assertEquals(false, File(PhotoCryptoFile(photo.title!!).getAbsolutePath()).readBytes().contentEquals(jpeg))
    }

    @Test
    fun videoWithoutADurationEntryIsImportedWithLengthZero() {
        val database = vault.awaitAlbums(2)
        val uri = Uri.parse("content://test.gallery/videos/1")
        // A frame for this URI lets the retriever decode the video. No duration is registered, and
        // the test expects 0 for it.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(vault.app, uri), 1, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888))
        val picked = MediaItem(1, "clip.mp4", "/sdcard/DCIM/clip.mp4", "Camera", "video/mp4", uri, MediaType.VIDEO, 0)

        assertEquals(WorkInfo.State.SUCCEEDED, import(picked, ByteArray(5000) { it.toByte() }))
        assertEquals(0L, vault.offMain { database.videoDao().getVideosByAlbum(2).single() }.duration)
    }

    /** Imports what was picked into album 2, the gallery serving [bytes] for it; the import's end state. */
    private fun import(picked: MediaItem, bytes: ByteArray): WorkInfo.State {
        val workManager = TestWorkManager.initialize(vault.app, vault.app.workManagerConfiguration)
        Robolectric.setupContentProvider(GalleryProvider::class.java, "test.gallery")
        File(vault.app.cacheDir, "gallery.jpg").writeBytes(bytes)
        return vault.offMain {
            ImportViewModel(2).enqueueImport(arrayListOf(picked), false)
            // The tag carries the album id. single() fails unless exactly one work item was
            // enqueued under it.
            workManager.getWorkInfosByTag("UNIQUE_IMPORT_ITEMS_WORK_NAME.2").get().single().state
        }
    }
}
