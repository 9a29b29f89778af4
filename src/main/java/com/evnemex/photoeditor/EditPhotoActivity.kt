/*
 * Runs the photo editing screen for a photo record passed in the launching intent's extras. The
 * encrypted photo is loaded through Glide into a PhotoEditorView, and the user can draw, add text
 * or emoji, apply filters, or crop. Cropping goes out to CropPhotoActivity and the result comes
 * back through onActivityResult. Saving flattens the editor into a cache PNG, encrypts it under an
 * "edited_" name, points the database record at it and may queue a cloud upload. Reverting
 * recreates the activity with photoReverted kept in the saved state. The flags hasUnsavedChanges,
 * croppedUri, photoReverted and hasRevertItem decide which menu items show and what Back does.
 */
package com.evnemex.photoeditor

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnticipateOvershootInterpolator
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.net.toFile
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.ChangeBounds
import androidx.transition.TransitionManager
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evnemex.EvneMexApp
import com.evnemex.ViewIds
import com.evnemex.data.AppDatabase
import com.evnemex.extensions.glide.GlideApp
import com.evnemex.extensions.glide.PhotoCryptoFile
import com.evnemex.model.PhotoItem
import com.evnemex.photoeditor.BottomPropertiesDialog.PropertiesListener
import com.evnemex.photoeditor.EmojiBottomSheet.EmojiListener
import com.evnemex.photoeditor.base.BaseActivity
import com.evnemex.photoeditor.listener.FilterAdapter
import com.evnemex.photoeditor.listener.FilterListener
import com.evnemex.secret.calculator.R
import com.evnemex.workers.private_cloud.upload.UploadPhotoContentFileWorker
import com.evnemex.workers.private_cloud.upload.UploadPhotoMetadataWorker
import com.theartofdev.edmodo.cropper.CropImage

import ja.burhanrashid52.photoeditor.OnPhotoEditorListener
import ja.burhanrashid52.photoeditor.PhotoEditor
import ja.burhanrashid52.photoeditor.PhotoEditorView
import ja.burhanrashid52.photoeditor.PhotoFilter
import ja.burhanrashid52.photoeditor.SaveSettings
import ja.burhanrashid52.photoeditor.TextStyleBuilder
import ja.burhanrashid52.photoeditor.ViewType

import java.io.File
import java.io.IOException

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Acts as its own listener for the editor, the click handlers, the brush properties sheet, the
 * emoji sheet and the filter list. Its CoroutineScope ties the save coroutines to the activity's
 * lifetime.
 */
class EditPhotoActivity : BaseActivity(), OnPhotoEditorListener, View.OnClickListener,
        PropertiesListener, EmojiListener, FilterListener, CoroutineScope {

    /**
     * Coroutines launched from this activity start on the main thread. They are children of
     * masterJob, so cancelling that job in onDestroy stops any save still in progress.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + masterJob
    /**
     * Assigned first in onCreate. A launch before that assignment would fail on the uninitialised
     * lateinit.
     */
    private lateinit var masterJob: Job

    private lateinit var photoEditor: PhotoEditor
    private lateinit var propertiesBSFragment: BottomPropertiesDialog
    private lateinit var emojiBSFragment: EmojiBottomSheet
    private lateinit var filterViewAdapter: FilterAdapter

    /**
     * Reused by setFilterViewVisible, which clones the live layout into it each time, so it never
     * holds stale constraints.
     */
    private val constraintSet = ConstraintSet()
    /**
     * Tracks whether the filter strip is on screen. onBackPressed checks it first, so Back closes
     * the strip before anything else.
     */
    private var filterViewVisible = false

    private lateinit var photoMediaItem: PhotoItem
    /**
     * The encrypted file name the editor opens. After a revert it is the title with the "edited_"
     * prefix removed; otherwise it is the title as stored.
     */
    private lateinit var photoFileName: String

    /**
     * Becomes true only in onCreateOptionsMenu, when the photo is an edited copy whose original
     * still exists. Every later toggle of the revert item checks this flag first.
     */
    private var hasRevertItem = false
    /**
     * Set true when the editor adds a view and reset to false when all added views are removed
     * with no crop pending. onBackPressed uses it to decide whether to ask before leaving.
     */
    private var hasUnsavedChanges = false

    /**
     * Written to the saved state in onSaveInstanceState, so it survives the recreate() that
     * revertChanges triggers.
     */
    private var photoReverted = false
    /**
     * Non-null from a successful crop until a save. Its file is deleted once the edited image is
     * saved. While it is set, the save path is taken and removing every added view does not clear
     * the unsaved state.
     */
    var croppedUri: Uri? = null

    companion object {
        private val TAG = EditPhotoActivity::class.java.simpleName
    }

    /**
     * A single stateless listener used for the exit dialog's Cancel button.
     */
    private object DismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            dialog?.dismiss()
        }

    }

    /**
     * Shows the intent's data URI only when the intent MIME type starts with "image/". The Glide
     * load at the end of onCreate targets the same ImageView afterwards.
     */
    private fun loadIncomingImage(photoEditorView: ImageView) {

        intent?.takeIf { it.type?.startsWith("image/") == true }?.apply {
            intent.data?.let {
                photoEditorView.setImageURI(it)
            }
        }

    }

    /**
     * All six tool buttons share this activity as their click listener, and onClick dispatches on
     * the view id.
     */
    private fun setClickListeners() {
        findViewById<ImageView>(ViewIds.imgUndo).setOnClickListener(this)
        findViewById<ImageView>(ViewIds.imgPencil).setOnClickListener(this)
        findViewById<ImageView>(ViewIds.imgText).setOnClickListener(this)
        findViewById<ImageView>(ViewIds.imgCropper).setOnClickListener(this)
        findViewById<ImageView>(ViewIds.imgEmoji).setOnClickListener(this)
        findViewById<ImageView>(ViewIds.imgFilter).setOnClickListener(this)

    }

    /**
     * Sets the flag before recreate(), so onSaveInstanceState stores it and the new onCreate opens
     * the original file without the prefix.
     */
    private fun revertChanges() {
        photoReverted = true
        recreate()
    }

    /**
     * Both branches end with finish(). The first branch finishes from inside the save callback, so
     * the activity stays open until the encrypted write and the database update complete.
     */
    private fun saveImage() {
        // The else branch runs only when isCacheEmpty is true, no crop is pending and the photo was
        // reverted. Any other state writes the editor output as a new encrypted file.
        if (!photoEditor.isCacheEmpty || croppedUri != null || !photoReverted) {
            showProgress("Saving...")

            // Save photo to a file using PhotoEditorSDK APIs
            val file = File(cacheDir, "edited_photo.png")

            try {
                // Returns false rather than throwing when the file already exists. Only a real I/O
                // problem reaches the IOException handler below.
                file.createNewFile()

                // The same settings are used for cropping. Transparency is enabled so the PNG
                // keeps its alpha channel.
                val saveSettings = SaveSettings.Builder()
                        .setClearViewsEnabled(true)
                        .setTransparencyEnabled(true)
                        .build()

                photoEditor.saveAsFile(file.absolutePath, saveSettings, object : PhotoEditor.OnSaveListener {
                    override fun onSuccess(imagePath: String) {
                        // The cropped image is already part of the saved output, so the crop's
                        // temporary file is no longer needed.
                        croppedUri?.toFile()?.delete()
                        croppedUri = null

                        val fileUri = Uri.fromFile(File(imagePath))

                        // Adds the prefix only once. "IMG_1.jpg" becomes "edited_IMG_1.jpg", while
                        // editing "edited_IMG_1.jpg" again keeps that name and overwrites the
                        // earlier edit.
                        val editedFileName = if (!photoFileName.startsWith("edited_")) {
                            "edited_$photoFileName"
                        } else {
                            photoFileName
                        }

                        val cryptoFile = PhotoCryptoFile(editedFileName)

                        // Waits (without blocking the main thread) until the encrypted write and the
                        // database update finish. This way the progress dialog is dismissed, the
                        // upload is queued and the activity finishes only after the record points at the new file.
                        launch {
                            launch {
                                withContext(Dispatchers.IO) {
                                    // Reads the cache PNG through the content resolver and writes
                                    // it encrypted under editedFileName. The !! throws if the
                                    // resolver returns no stream.
                                    cryptoFile.encrypt(contentResolver.openInputStream(fileUri)!!, null, true)

                                    AppDatabase.getInstance(this@EditPhotoActivity).run {
                                        // Points the photo record at the edited file, so the
                                        // gallery opens the new version from now on.
                                        photoDao().updatePhotoFileName(photoMediaItem.id, editedFileName)
                                    }

                                    // Removes the unencrypted cache PNG once its encrypted copy
                                    // exists.
                                    fileUri.toFile().delete()
                                }
                            }.join()

                        dismissProgress()

                        val appPreferences = EvneMexApp.getInstance()
                                .getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)

                        // Defaults to true when the preference was never set, which makes the
                        // upload wait for an unmetered network.
                        val syncOverWifiOnly = appPreferences
                                .getBoolean("KEY_SYNC_OVER_WIFI_ONLY", true)

                        // Upload is queued only when private cloud is enabled and the real vault
                        // is open.
                        if (appPreferences.getBoolean("KEY_PRIVATE_CLOUD_ENABLED", false) && !EvneMexApp.getInstance().isFakeVaultActive) {
                            // Each upload request is tagged with the photo id as well as the
                            // general cloud tags, and carries that id as input data.
                            val uploadPhotoWorker = OneTimeWorkRequestBuilder<UploadPhotoContentFileWorker>()
                                    .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                                    .addTag("KEY_UPLOAD_MEDIA_WORK")
                                    .addTag("KEY_UPLOAD_PHOTO_WORK")
                                    .addTag("KEY_MEDIA_SYNC_WORK")
                                    .addTag(photoMediaItem.id.toString())
                                    .setConstraints(
                                            Constraints.Builder()
                                                    .setRequiredNetworkType(if (syncOverWifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
                                                    .build()
                                    )
                                    .setInputData(Data.Builder().putLong("KEY_PHOTO_ID", photoMediaItem.id).build())
                                    .build()

                            // The unique name is built per photo, for example
                            // "KEY_UNIQUE_UPLOAD_PHOTO_WORK_42" for id 42. With REPLACE, a newer
                            // save of the same photo replaces a pending upload of the older file.
                            WorkManager.getInstance(this@EditPhotoActivity).enqueueUniqueWork(
                                    String.format("KEY_UNIQUE_UPLOAD_PHOTO_WORK_%s", photoMediaItem.id.toString()),
                                    ExistingWorkPolicy.REPLACE,
                                    uploadPhotoWorker
                            )
                        }

                        // Records a successful edit as an analytics event before the screen
                        // closes.
                        val bundle = Bundle()
                        bundle.putString(FirebaseAnalytics.Param.CONTENT, "success")

                        //log an event
                        FirebaseAnalytics.getInstance(this@EditPhotoActivity).logEvent("edited_photo", bundle)
                        finish()
                        }
                    }

                    // Leaves the activity open, so the user can try saving again or discard.
                    override fun onFailure(exception: Exception) {
                        dismissProgress()
                        showMessage("Failed to save Photo")
                    }
                })

            } catch (e: IOException) {
                // The !! below throws if the exception carries no message.
                e.printStackTrace()
                dismissProgress()
                showMessage(e.message!!)
            }

        } else {
            // Revert branch. Blocks the main thread until the record's name is restored, then
            // deletes the edited copy. For a title "edited_IMG_1.jpg", photoFileName is
            // "IMG_1.jpg", the record is set to that name and the file "edited_IMG_1.jpg" is
            // removed.
            runBlocking {
                launch {
                    AppDatabase.getInstance(this@EditPhotoActivity).run {
                        photoDao().updatePhotoFileName(photoMediaItem.id, photoFileName)
                    }
                }.join()

                //delete old file
                PhotoCryptoFile("edited_$photoFileName").delete()
            }

            //then update metadata
            val uploadMetadataWorker = OneTimeWorkRequestBuilder<UploadPhotoMetadataWorker>()
                    .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                    .addTag("KEY_UPLOAD_PHOTO_METADATA_WORKER_TAG")
                    .setConstraints(
                            Constraints.Builder()
                                    .setRequiredNetworkType(NetworkType.CONNECTED)
                                    .build()
                    )
                    .setInputData(Data.Builder().putLong("KEY_PHOTO_ID", photoMediaItem.id).build())
                    .build()

            // Metadata sync is enqueued through the application context without a unique name. It
            // needs any connection and ignores the Wi-Fi-only preference.
            val workOperation = WorkManager.getInstance(EvneMexApp.getInstance())
                    .enqueue(uploadMetadataWorker)

            workOperation.result
            finish()
        }

    }

    /**
     * Flattens the current edits into photo_to_crop.png and opens CropPhotoActivity on it. The
     * cropped result returns through onActivityResult, not through this method.
     */
    private fun cropImage() {
        showProgress("Loading...")

        // Save photo to a file using PhotoEditorSDK APIs
        val file = File(cacheDir, "photo_to_crop.png")

        try {

            val saveSettings = SaveSettings.Builder()
                    .setClearViewsEnabled(true)
                    .setTransparencyEnabled(true)
                    .build()

            photoEditor.saveAsFile(file.absolutePath, saveSettings, object : PhotoEditor.OnSaveListener {
                override fun onSuccess(imagePath: String) {
                    dismissProgress()

                    // A padding ratio of 0 makes the initial crop window cover the whole image.
                    CropImage.activity(Uri.fromFile(File(imagePath)))
                            .setInitialCropWindowPaddingRatio(0f)
                            .start(this@EditPhotoActivity, CropPhotoActivity::class.java)
                }

                override fun onFailure(exception: Exception) {
                    dismissProgress()
                    showMessage("Failed to load image for cropping")
                }
            })

        } catch (e: IOException) {
            e.printStackTrace()
            dismissProgress()
            showMessage(e.message!!)
        }

    }

    /**
     * When visible, the filter RecyclerView's start and end are pinned to the parent's edges, so
     * it spans the width. When hidden, its start is pinned to the parent's end and its end
     * constraint is cleared, which puts it just past the right edge.
     */
    private fun setFilterViewVisible(visible: Boolean) {
        filterViewVisible = visible

        // Cloning the live layout first means only the RecyclerView's horizontal constraints
        // change.
        constraintSet.clone(findViewById<ConstraintLayout>(ViewIds.rootLayout))
        if (visible) {
            constraintSet.clear(findViewById<RecyclerView>(ViewIds.rvFilterView).id, ConstraintSet.START)
            constraintSet.connect(findViewById<RecyclerView>(ViewIds.rvFilterView).id, ConstraintSet.START,
                    ConstraintSet.PARENT_ID, ConstraintSet.START)
            constraintSet.connect(findViewById<RecyclerView>(ViewIds.rvFilterView).id, ConstraintSet.END,
                    ConstraintSet.PARENT_ID, ConstraintSet.END)
        } else {
            constraintSet.connect(findViewById<RecyclerView>(ViewIds.rvFilterView).id, ConstraintSet.START,
                    ConstraintSet.PARENT_ID, ConstraintSet.END)
            constraintSet.clear(findViewById<RecyclerView>(ViewIds.rvFilterView).id, ConstraintSet.END)

        }
        val changeBounds = ChangeBounds()
        changeBounds.setDuration(350)
        changeBounds.setInterpolator(AnticipateOvershootInterpolator(1.0f))
        // Must run before applyTo, so the constraint change is animated over 350 ms instead of
        // jumping.
        TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(ViewIds.rootLayout),
                changeBounds)

        constraintSet.applyTo(findViewById<ConstraintLayout>(ViewIds.rootLayout))
    }

    /**
     * Save runs the full saveImage flow, Discard closes without writing anything, and Cancel only
     * closes the dialog.
     */
    private fun showExitDialog() {

        AlertDialog.Builder(this).apply {
            setMessage(getString(R.string.msg_save_image))
            setPositiveButton("Save") { _, _ ->
                saveImage()
            }
            setNegativeButton("Cancel", DismissListener)
            setNeutralButton("Discard") { _, _ ->

                this@EditPhotoActivity.finish()
            }
        }.create().show()

    }

    /**
     * Forwarded from the brush properties sheet.
     */
    override fun onColorChanged(colorCode: Int) {
        photoEditor.brushColor = colorCode
    }

    override fun onOpacityChanged(opacity: Int) {
        photoEditor.setOpacity(opacity)
    }

    /**
     * Adding any view enables undo and saving, and hides revert, so the user cannot revert over
     * unsaved edits.
     */
    override fun onAddViewListener(viewType: ViewType, numberOfAddedViews: Int) {
        Log.d(TAG, "onAddViewListener() called with: viewType = [" + viewType
                + "], numberOfAddedViews = [" + numberOfAddedViews + "]")

        findViewById<ImageView>(ViewIds.imgUndo).visibility = View.VISIBLE

        hasUnsavedChanges = true
        findViewById<Toolbar>(ViewIds.mToolbar).menu.findItem(R.id.save).isVisible = true
        if (hasRevertItem) {
            findViewById<Toolbar>(ViewIds.mToolbar).menu.findItem(R.id.revert).isVisible = false
        }
    }

    /**
     * Undo is hidden once no added views remain. The state counts as clean only if no crop is
     * pending as well. After a revert, save stays visible because the reverted state still has to
     * be saved.
     */
    override fun onRemoveViewListener(viewType: ViewType, numberOfAddedViews: Int) {
        Log.d(TAG, "onRemoveViewListener() called with: viewType = [" + viewType + "], numberOfAddedViews = [" + numberOfAddedViews + "]")

        if (numberOfAddedViews == 0) {
            findViewById<ImageView>(ViewIds.imgUndo).visibility = View.GONE
        }

        if (numberOfAddedViews == 0 && croppedUri == null) {
            if (!photoReverted) {
                findViewById<Toolbar>(ViewIds.mToolbar).menu.findItem(R.id.save).isVisible = false
            }
            if (hasRevertItem) {
                findViewById<Toolbar>(ViewIds.mToolbar).menu.findItem(R.id.revert).isVisible = true
            }
            hasUnsavedChanges = false
        } else {
            hasUnsavedChanges = true
        }
    }

    override fun onStartViewChangeListener(viewType: ViewType) {
        Log.d(TAG, "onStartViewChangeListener() called with: viewType = [$viewType]")
    }

    override fun onStopViewChangeListener(viewType: ViewType) {
        Log.d(TAG, "onStopViewChangeListener() called with: viewType = [$viewType]")
    }

    /**
     * Touches on the source image need no handling here.
     */
    override fun onTouchSourceImage(event: MotionEvent) {
    }

    /**
     * Reopens the text editor on an existing text view and applies the new text and colour to that
     * same view.
     */
    override fun onEditTextChangeListener(rootView: View, text: String, colorCode: Int) {

        TextEditorDialogFragment.show(this, text, colorCode).setOnTextEditorListener { inputText, newColorCode ->
            val styleBuilder = TextStyleBuilder()
            styleBuilder.withTextColor(newColorCode)
            photoEditor.editText(rootView, inputText, styleBuilder)
        }

    }

    /**
     * Handles only the crop request. A missing result returns early. On success the cropped image
     * replaces the editor source, and croppedUri sends the next save through the write path. On a
     * crop error the exception is reported to Crashlytics and shown in a toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data) ?: return
            if (resultCode == Activity.RESULT_OK) {
                croppedUri = result.uri

                GlideApp.with(this)
                        .load(result.uri)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(R.drawable.ic_clear)
                        .dontAnimate()
                        .into(findViewById<PhotoEditorView>(ViewIds.photoEditorView).source)

                findViewById<Toolbar>(ViewIds.mToolbar).menu.findItem(R.id.save).isVisible = true

                if (hasRevertItem) {
                    findViewById<Toolbar>(ViewIds.mToolbar).menu.findItem(R.id.revert).isVisible = false
                }

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                val error = result.error
                FirebaseCrashlytics.getInstance().recordException(error)
                Toast.makeText(this, error.toString(), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Checks are ordered so an open filter strip closes first. Any edit, pending crop or revert
     * asks before leaving, and only a clean screen falls through to the default Back behaviour.
     */
    override fun onBackPressed() {
        when {
            filterViewVisible -> setFilterViewVisible(false)
            hasUnsavedChanges || croppedUri != null || photoReverted -> showExitDialog()
            else -> super.onBackPressed()

        }
    }

    /**
     * Ids that do not match any tool are ignored.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.imgCropper -> cropImage()
            R.id.imgEmoji -> emojiBSFragment.show(supportFragmentManager, emojiBSFragment.tag)
            R.id.imgFilter -> setFilterViewVisible(true)
            R.id.imgPencil -> {
                // Brush mode is turned on before the properties sheet opens, so drawing works as
                // soon as the sheet is dismissed.
                photoEditor.setBrushDrawingMode(true)
                propertiesBSFragment.show(supportFragmentManager, propertiesBSFragment.tag)
            }
            R.id.imgText -> TextEditorDialogFragment.show(this).apply {
                setOnTextEditorListener { text, colorCode ->
                    val styleBuilder = TextStyleBuilder()
                    styleBuilder.withTextColor(colorCode)
                    photoEditor.addText(text, styleBuilder)
                }
            }
            // Removes the most recent addition. The editor then calls onRemoveViewListener with
            // the remaining count.
            R.id.imgUndo -> photoEditor.undo()
            else -> Unit
        }

    }

    /**
     * photoFileName must be set before FilterAdapter, the Glide load and onCreateOptionsMenu use
     * it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        masterJob = Job()

        setContentView(R.layout.activity_edit_photo)

        // Both !! operators throw if the intent lacks extras or the "photoMediaItem" parcelable.
        photoMediaItem = this@EditPhotoActivity.intent.extras!!
                .getParcelable("photoMediaItem")!!

        /**
         * If the photo had been reverted, open the original file
         * without the "edited_" prefix
         * */
        if (savedInstanceState != null) {
            photoReverted = savedInstanceState.getBoolean("was_photo_reverted", false)

            photoFileName = if (photoReverted) {
                // "edited_" has seven characters, so "edited_IMG_1.jpg".substring(7) gives
                // "IMG_1.jpg". This assumes a reverted photo's title carries the prefix.
                photoMediaItem.title!!.substring(7)

            } else {
                photoMediaItem.title!!
            }
        } else {
            photoFileName = photoMediaItem.title!!
        }

        setClickListeners()
        loadIncomingImage(findViewById<PhotoEditorView>(ViewIds.photoEditorView).source)

        setSupportActionBar(findViewById<Toolbar>(ViewIds.mToolbar))
        // The toolbar's navigation button takes the same path as the hardware Back button, so it
        // also gets the exit dialog.
        findViewById<Toolbar>(ViewIds.mToolbar).setNavigationOnClickListener {
            onBackPressed()
        }

        propertiesBSFragment = BottomPropertiesDialog()
        emojiBSFragment = EmojiBottomSheet()
        emojiBSFragment.setListener(this)
        // Both bottom sheets report back to this activity, which applies colour, opacity, size and
        // emoji to photoEditor.
        propertiesBSFragment.listener = this

        findViewById<RecyclerView>(ViewIds.rvFilterView).layoutManager = LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL, false)
        filterViewAdapter = FilterAdapter(this, photoFileName)
        findViewById<RecyclerView>(ViewIds.rvFilterView).adapter = filterViewAdapter

        // Pinch scaling lets the user resize added text with two fingers.
        photoEditor = PhotoEditor.Builder(this, findViewById<PhotoEditorView>(ViewIds.photoEditorView))
                .setPinchTextScalable(true)
                .build()

        photoEditor.setOnPhotoEditorListener(this)

        // Loads the encrypted file through Glide's PhotoCryptoFile model. DiskCacheStrategy.NONE
        // writes no disk cache entry for the loaded image.
        val cryptoFile = PhotoCryptoFile(photoFileName)
        GlideApp.with(this)
                .load(cryptoFile)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(R.drawable.ic_clear)
                .dontAnimate()
                .into(findViewById<PhotoEditorView>(ViewIds.photoEditorView).source)
    }

    /**
     * Shows revert and hides save only when the name carries the prefix and the unprefixed
     * original still exists. After a revert, save is shown so the reverted state can be stored.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_edit_photo, menu)

        //if this photo is already edited
        if (photoFileName.startsWith("edited_")) {
            // Strips the seven-character "edited_" prefix to find the original encrypted file.
            val restoredFileName = photoFileName.substring(7)
            val restoredFile = PhotoCryptoFile(restoredFileName)

            if (restoredFile.exists()) {
                val revertMenu = menu.findItem(R.id.revert)
                val saveMenu = menu.findItem(R.id.save)

                hasRevertItem = true
                revertMenu.isVisible = true
                saveMenu.isVisible = false
            }

        }

        //if photo had been reverted
        if (photoReverted) {
            menu.findItem(R.id.save).isVisible = true
        }
        return true
    }

    /**
     * Cancelling the job stops the coroutines launched in saveImage if the activity is destroyed
     * mid-save.
     */
    override fun onDestroy() {
        super.onDestroy()
        masterJob.cancel()
    }

    /**
     * Save and revert are handled here and return true. Other items go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.save -> saveImage()
            R.id.revert -> revertChanges()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Lets the recreated activity know it should open the unprefixed original.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("was_photo_reverted", photoReverted)
    }

    /**
     * Forwarded from FilterAdapter when the user taps a filter.
     */
    override fun onFilterSelected(photoFilter: PhotoFilter) {
        photoEditor.setFilterEffect(photoFilter)
    }

    override fun onEmojiSelected(emoji: String) {
        photoEditor.addEmoji(emoji)
    }

    /**
     * The brush size arrives as an Int and is converted to the Float that the editor's brushSize
     * takes.
     */
    override fun onSizeChanged(size: Int) {
        photoEditor.brushSize = size.toFloat()
    }
}
