package com.evnemex.camera

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evnemex.AuthActivity
import com.evnemex.TestVault
import com.evnemex.TestWorkManager
import com.evnemex.ViewIds
import com.evnemex.activities.MyCameraActivity
import com.evnemex.awaitMain
import com.evnemex.extensions.glide.PhotoCryptoFile
import com.evnemex.extensions.glide.ThumbnailCryptoFile
import com.evnemex.extensions.glide.VideoCryptoFile
import com.evnemex.model.LockType
import com.evnemex.secret.calculator.R
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.controls.Flash
import com.otaliastudios.cameraview.controls.Mode
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Job
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File

/**
 * Captures go through the real activity into album 2; rows are read off the main thread and files
 * are read back through the same crypto file types the app uses.
 */
@RunWith(RobolectricTestRunner::class)
class CameraTest {
    @get:Rule
    val vault = TestVault()

    /**
     * One of the two default albums that awaitAlbums(2) waits for.
     */
    private val album = 2

    /** The camera as the album grid's camera item opens it, with the camera and microphone allowed. */
    private fun openCamera(): ActivityController<MyCameraActivity> {
        // Granted before the activity is built, so the permissions are already in place when
        // setup() starts it.
        shadowOf(vault.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        return Robolectric.buildActivity(MyCameraActivity::class.java,
            Intent(vault.app, MyCameraActivity::class.java).putExtra("albumId", album)).setup()
            .also { idle() }
    }

    /**
     * Runs every task posted to the main looper, so clicks and callbacks settle before the next
     * step.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun MyCameraActivity.camera() = findViewById<CameraView>(ViewIds.camera)
    private fun MyCameraActivity.click(id: Int) = findViewById<View>(id).performClick().also { idle() }

    /** Taps a mode in the switcher under the capture button (0 photo, 1 video); it scrolls there and snaps. */
    private fun MyCameraActivity.pickMode(position: Int, mode: Mode) {
        // The holder is null if that position is not laid out, and the !! then fails the test at
        // this point.
        findViewById<RecyclerView>(ViewIds.camera_mode_switcher_rv).findViewHolderForAdapterPosition(position)!!
            .itemView.performClick()
        // The switcher scrolls and snaps before the camera changes mode, so this waits for the
        // camera mode rather than for the click.
        awaitMain { camera().takeIf { it.mode == mode } }
    }

    @Test
    fun photoTakenLandsAsAnEncryptedFileAndARowInTheAlbum() {
        val db = vault.awaitAlbums(2)
        val camera = openCamera().get()

        camera.click(ViewIds.capture_button)

        // singleOrNull stays null while there are zero or several rows, so this waits for exactly
        // one saved photo.
        val photo = awaitMain { vault.offMain { db.photoDao().getPhotosByAlbum(album) }.singleOrNull() }
        assertEquals("image/jpeg", photo.mimeType)
        val file = PhotoCryptoFile(photo.title!!)
        val jpeg = file.openStream().readBytes()
        assertEquals(480, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).width)
        // The bytes on disk differ from the decrypted JPEG, so the photo is never written in the
        // clear.
        assertFalse(File(file.getAbsolutePath()).readBytes().contentEquals(jpeg))
    }

    @Test
    fun videoLandsWithItsThumbnailAndLength() {
        val db = vault.awaitAlbums(2)
        val app = vault.app
        // The camera records into this cache path; the shadow retriever serves the metadata and
        // frame below for it.
        val recorded = DataSource.toDataSource(app, Uri.fromFile(File(app.cacheDir, "tmp_vid.mp4")))
        ShadowMediaMetadataRetriever.addMetadata(recorded, MediaMetadataRetriever.METADATA_KEY_DURATION, "4200")
        // The frame at time 1 becomes the thumbnail; its width of 64 is checked at the end.
        ShadowMediaMetadataRetriever.addFrame(recorded, 1, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888))
        // Without this mapping the .mp4 extension resolves to no MIME type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4")
        val camera = openCamera().get()
        camera.pickMode(1, Mode.VIDEO)
        var recording: ByteArray? = null
        // The recording is read when it ends, before the save encrypts it and removes the cache
        // file.
        camera.camera().addCameraListener(object : CameraListener() {
            override fun onVideoRecordingEnd() { recording = File(app.cacheDir, "tmp_vid.mp4").readBytes() }
        })

        camera.click(ViewIds.capture_button)
        // The first tap starts recording and shows the chronometer, and the second tap stops it.
        assertTrue(camera.camera().isTakingVideo)
        assertEquals(View.VISIBLE, camera.findViewById<Chronometer>(ViewIds.chronometer).visibility)
        camera.click(ViewIds.capture_button)

        val video = awaitMain { vault.offMain { db.videoDao().getVideosByAlbum(album) }.singleOrNull() }
        // 4200 is the duration registered above, so the length comes from the retriever.
        assertEquals(listOf("video/mp4", 4200L), listOf(video.mimeType, video.duration))
        assertArrayEquals(recording, VideoCryptoFile(video.title!!).openStream()!!.readBytes())
        assertFalse(File(app.cacheDir, "tmp_vid.mp4").exists()) // no unencrypted copy stays behind
        val thumbnail = ThumbnailCryptoFile(video.title!!).openStream()!!.readBytes()
        assertEquals(64, BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.size).width)
    }

    @Test
    fun flashButtonCyclesAndPhotoModeKeepsItsChoice() {
        val camera = openCamera().get()
        // Returns the flash mode after each tap, in order.
        fun taps(n: Int) = (1..n).map { camera.click(ViewIds.flash_camera_button); camera.camera().flash }

        // Photo mode cycles through four modes and wraps: the fifth tap is back at AUTO.
        assertEquals(listOf(Flash.AUTO, Flash.ON, Flash.TORCH, Flash.OFF, Flash.AUTO), taps(5))
        assertEquals(R.drawable.ic_noun_flash_auto,
            shadowOf(camera.findViewById<ImageView>(ViewIds.flash_camera_button).drawable).createdFromResId)
        camera.pickMode(1, Mode.VIDEO)
        // Video mode starts with the flash off and only toggles between TORCH and OFF.
        assertEquals(Flash.OFF, camera.camera().flash)
        assertEquals(listOf(Flash.TORCH, Flash.OFF), taps(2))
        camera.pickMode(0, Mode.PICTURE)
        // Going back to photo mode restores the AUTO left there, not the video mode's choice.
        assertEquals(Flash.AUTO, camera.camera().flash)
    }

    @Test
    fun uploadIsQueuedOnlyWithPrivateCloudOn() {
        val db = vault.awaitAlbums(2)
        val workManager = TestWorkManager.initialize(vault.app, vault.app.workManagerConfiguration)
        val camera = openCamera().get()
        fun photo(n: Int): Long {
            camera.click(ViewIds.capture_button)
            // Waits until the nth row exists; the largest id is the photo just taken.
            return awaitMain { vault.offMain { db.photoDao().getPhotosByAlbum(album) }.takeIf { it.size == n } }.maxOf { it.id }
        }
        // The unique work name carries the photo id, so each photo's upload is counted apart.
        fun uploads(id: Long) = workManager.getWorkInfosForUniqueWork("KEY_UNIQUE_UPLOAD_PHOTO_WORK_$id").get().size

        val cloudOff = photo(1)
        // The save reads the setting after its insert: it is turned on once that save has ended.
        awaitMain { camera.coroutineContext[Job]!!.children.none().takeIf { it } }
        vault.app.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).edit()
            .putBoolean("KEY_PRIVATE_CLOUD_ENABLED", true).commit()
        val cloudOn = photo(2)

        // The upload is queued asynchronously, so this waits for it before checking that the first
        // photo has none.
        awaitMain { uploads(cloudOn).takeIf { it == 1 } }
        assertEquals(0, uploads(cloudOff))
    }

    @Test
    fun photoThatCannotBeEncryptedLeavesNothingAndSaysSo() {
        val db = vault.awaitAlbums(2)
        val camera = openCamera().get()
        // The key is removed after the activity has opened, so the camera works but the save
        // cannot encrypt.
        vault.app.setFileEncryptionKey(null)

        camera.click(ViewIds.capture_button)

        val message = awaitMain { snackbarText(camera) }
        assertEquals(camera.getString(R.string.failed_saving_photo), message)
        assertEquals(0, vault.offMain { db.photoDao().getPhotosByAlbum(album) }.size)
        // The pics folder stays empty, so no partial encrypted file is left behind.
        assertEquals(0, File(vault.app.encryptedMarkerFile, "pics").list()!!.size)
    }

    private fun snackbarText(camera: MyCameraActivity): String? {
        // Depth-first search of the view tree for the first snackbar layout.
        fun find(v: View): Snackbar.SnackbarLayout? = v as? Snackbar.SnackbarLayout
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(camera.window.decorView)?.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()
    }

    @Test
    fun withoutAKeyTheCameraOpensTheLockScreenAndClosesCleanly() {
        // With no key and a PIN lock set, opening the camera must send the user to the lock
        // screen.
        vault.app.setFileEncryptionKey(null)
        vault.app.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).edit().putInt("lock_type", LockType.PIN.lockValue()).commit()
        val controller = openCamera()

        assertEquals(AuthActivity::class.java.name, shadowOf(vault.app).nextStartedActivity.component!!.className)
        // The rest of the lifecycle must run without throwing even though the camera never got a
        // key.
        controller.pause().stop().destroy()
    }
}
