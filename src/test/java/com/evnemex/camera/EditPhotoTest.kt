package com.evnemex.camera

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.test.core.app.ActivityScenario
import com.evnemex.TestVault
import com.evnemex.ViewIds
import com.evnemex.awaitMain
import com.evnemex.data.AppDatabase
import com.evnemex.extensions.glide.PhotoCryptoFile
import com.evnemex.model.PhotoItem
import com.evnemex.photoeditor.CropPhotoActivity
import com.evnemex.photoeditor.EditPhotoActivity
import com.evnemex.secret.calculator.R
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import ja.burhanrashid52.photoeditor.PhotoEditorView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditPhotoTest {
    @get:Rule
    val vault = TestVault()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A 120 by 90 solid red JPEG; the width of 120 is what the revert test checks.
     */
    private fun redJpeg(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.JPEG, 95, it)
    }.toByteArray()

    /** A red photo in the main album, stored as the camera stores one, under [title] (also [original] if given). */
    private fun photo(db: AppDatabase, title: String, original: String? = null): PhotoItem {
        (listOfNotNull(title, original)).forEach { PhotoCryptoFile(it).writeBytes(redJpeg()) }
        // The row is added to album 1 with the title naming the encrypted file.
        val id = vault.offMain {
            db.photoDao().insert(PhotoItem(0, Date(), 1, title, "image/jpeg", Date(), "/p/$title", title, "Pictures"))
        }
        return row(db, id)
    }

    /**
     * single fails unless exactly one row in album 1 has this id.
     */
    private fun row(db: AppDatabase, id: Long) = vault.offMain { db.photoDao().getPhotosByAlbum(1) }.single { it.id == id }

    /** The editor as the viewer's edit button opens it, once the encrypted photo shows. */
    private fun openEditor(item: PhotoItem): ActivityScenario<EditPhotoActivity> =
        ActivityScenario.launch<EditPhotoActivity>(Intent(vault.app, EditPhotoActivity::class.java).putExtra("photoMediaItem", item))
            .also { s -> awaitMain<Any> { current(s).findViewById<PhotoEditorView>(ViewIds.photoEditorView).source.drawable } }

    /**
     * onActivity runs on the main thread before returning, so the captured instance is the
     * scenario's current one.
     */
    private fun current(s: ActivityScenario<EditPhotoActivity>): EditPhotoActivity {
        var activity: EditPhotoActivity? = null
        s.onActivity { activity = it }
        return activity!!
    }

    private fun decrypt(name: String): Bitmap = PhotoCryptoFile(name).openStream().readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    @Test
    fun photoEditedWithTextIsSavedEncryptedAndTheRowPointsAtIt() {
        val db = vault.awaitAlbums(2)
        val item = photo(db, "p.jpg")
        val editor = current(openEditor(item))

        addText(editor, "HELLO")
        assertTrue(shadowOf(editor).clickMenuItem(R.id.save))

        // Saving finishes in the background; the activity finishing marks its end.
        awaitMain { editor.takeIf { it.isFinishing } }
        // The edited copy is saved under "edited_" plus the original title, and the row is
        // switched to it.
        assertEquals("edited_p.jpg", row(db, item.id).title)
        val edited = decrypt("edited_p.jpg")
        val pixels = IntArray(edited.width * edited.height).also { edited.getPixels(it, 0, edited.width, 0, 0, edited.width, edited.height) }
        // Strongly red pixels show the photo is still there.
        assertTrue(pixels.any { Color.red(it) > 200 && Color.green(it) < 60 })
        // Near-white pixels, which the red photo has none of, show the text was drawn into it.
        assertTrue(pixels.any { Color.red(it) > 200 && Color.green(it) > 200 && Color.blue(it) > 200 })
        // The raw file does not decode as an image, so the edited copy is stored encrypted.
        assertFalse(File(PhotoCryptoFile("edited_p.jpg").getAbsolutePath()).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) != null })
        // The temporary PNG of the edit is removed after saving.
        assertFalse(File(editor.cacheDir, "edited_photo.png").exists())
    }

    @Test
    fun backAfterAddingTextAsksToSaveInsteadOfClosing() {
        val editor = current(openEditor(photo(vault.awaitAlbums(2), "b.jpg")))
        addText(editor, "HELLO")
        // With unsaved text, back shows a dialog instead of finishing.
        editor.onBackPressed()
        idle()
        assertFalse(editor.isFinishing)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun revertPointsTheRowBackAtTheOriginalAndDropsTheEditedFile() {
        val db = vault.awaitAlbums(2)
        // An edited photo whose original q.jpg is also stored.
        val item = photo(db, "edited_q.jpg", original = "q.jpg")
        val scenario = openEditor(item)
        // Reverting may restart the activity, so the current instance is fetched again below.
        assertTrue(shadowOf(current(scenario)).clickMenuItem(R.id.revert))
        idle()

        val reopened = current(scenario)
        assertTrue(shadowOf(reopened).clickMenuItem(R.id.save))

        awaitMain { reopened.takeIf { it.isFinishing } }
        // The row points back at the original, the edited file is removed, and the original's
        // 120-pixel width is unchanged.
        assertEquals("q.jpg", row(db, item.id).title)
        assertFalse(PhotoCryptoFile("edited_q.jpg").exists())
        assertEquals(120, decrypt("q.jpg").width)
    }

    @Test
    fun cropReturnsASmallerImageToTheEditor() {
        val db = vault.awaitAlbums(2)
        val editor = current(openEditor(photo(db, "c.jpg")))

        editor.findViewById<View>(ViewIds.imgCropper).performClick()
        val request = awaitMain { shadowOf(editor).nextStartedActivityForResult }
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, request.requestCode)
        // Robolectric does not start activities itself, so the crop activity is built from the
        // request intent.
        val crop = Robolectric.buildActivity(CropPhotoActivity::class.java, request.intent).setup().get()
        val view = crop.findViewById<CropImageView>(ViewIds.cropImageView)
        // The rectangle is empty until the image has loaded into the crop view.
        val whole = awaitMain { view.wholeImageRect?.takeIf { !it.isEmpty } }
        // The top-left quarter: for example, 120 by 90 gives 60 by 45.
        view.setCropRect(Rect(0, 0, whole.width() / 2, whole.height() / 2))
        crop.findViewById<TextView>(ViewIds.cropButton).performClick()

        awaitMain { crop.takeIf { it.isFinishing } }
        val result = shadowOf(crop)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // The crop result is delivered to the editor by hand, as the system would deliver it.
        shadowOf(editor).receiveResult(request.intent, result.resultCode, result.resultIntent)
        idle()
        val cropped = BitmapFactory.decodeFile(editor.croppedUri!!.path)
        assertEquals(listOf(whole.width() / 2, whole.height() / 2), listOf(cropped.width, cropped.height))
        // The crop counts as an edit, so the save action appears.
        assertTrue(editor.findViewById<androidx.appcompat.widget.Toolbar>(ViewIds.mToolbar).menu.findItem(R.id.save).isVisible)
    }

    @Test
    fun cropWhoseImageCannotBeWrittenClosesItsProgress() {
        val editor = current(openEditor(photo(vault.awaitAlbums(2), "f.jpg")))
        // a folder where the image to crop would be written
        File(editor.cacheDir, "photo_to_crop.png").mkdirs()
        editor.findViewById<View>(ViewIds.imgCropper).performClick()
        // The directory makes writing the image fail, and the failure is reported by this toast.
        awaitMain { ShadowToast.getTextOfLatestToast()?.takeIf { it == "Failed to load image for cropping" } }
        // The progress dialog opened for the crop must not stay up after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    /** Text typed in the editor's text tool and placed on the photo. */
    private fun addText(editor: EditPhotoActivity, text: String) {
        editor.findViewById<View>(ViewIds.imgText).performClick()
        idle()
        // The text tool opens exactly one dialog fragment; single fails otherwise.
        val dialog = editor.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single().requireView()
        dialog.findViewById<EditText>(R.id.add_text_edit_text).setText(text)
        dialog.findViewById<TextView>(R.id.add_text_done_tv).performClick()
        idle()
    }
}
