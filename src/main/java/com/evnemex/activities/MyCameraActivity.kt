/*
 * Captures photos and videos with a CameraView and stores each one in the vault. A picture's JPEG
 * bytes or a recording's cache file are written through PhotoCryptoFile or VideoCryptoFile. A
 * PhotoItem or VideoItem row is then inserted for the album passed in the intent, and an upload
 * may be queued with WorkManager. Camera listener callbacks hand results to handleSavePhotoTask or
 * handleSaveVideoTask, which launch coroutines on the main dispatcher under masterJob and switch
 * to the IO dispatcher for file and database work. setupCamera wires the flash, facing, zoom
 * slider and chronometer controls, and it runs only once camera and microphone permissions are
 * held.
 */
package com.evnemex.activities

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.PointF
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.webkit.MimeTypeMap
import android.widget.Chronometer
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.facebook.crypto.exception.CryptoInitializationException
import com.facebook.crypto.exception.KeyChainException
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraOptions
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.VideoResult
import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.Flash
import com.otaliastudios.cameraview.controls.Mode
import com.evnemex.EvneMexApp
import com.evnemex.ViewIds
import com.evnemex.adapters.CameraModeAdapter
import com.evnemex.data.AppDatabase
import com.evnemex.extensions.ItemSpacingDecoration
import com.evnemex.extensions.glide.PhotoCryptoFile
import com.evnemex.extensions.glide.ThumbnailCryptoFile
import com.evnemex.extensions.glide.VideoCryptoFile
import com.evnemex.model.PhotoItem
import com.evnemex.model.VideoItem
import com.evnemex.secret.calculator.R
import com.evnemex.utils.AppStorage
import com.evnemex.workers.private_cloud.upload.UploadPhotoContentFileWorker
import com.evnemex.workers.private_cloud.upload.UploadVideoContentWorker
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper
import java.io.File
import java.io.IOException
import java.util.Date
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MyCameraActivity : AppCompatActivity(), CoroutineScope {
    companion object {
        /**
         * Both permissions must be granted, because hasPermissions checks every entry; a denied
         * microphone therefore blocks the camera as well.
         */
        private val REQUIRED_PERMISSIONS: Array<String> = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    }

    /**
     * Parent of every coroutine started by launch in this activity. onDestroy cancels it, which
     * also cancels saves still running inside withContext(Dispatchers.IO).
     */
    private var masterJob: Job = Job()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + masterJob
    /**
     * Album that new PhotoItem and VideoItem rows belong to, read from the intent extra; it stays
     * -1 when the extra is missing.
     */
    private var albumId: Int = -1
    /**
     * Last flash mode chosen by a tap in picture mode. onCameraOpened restores it when the camera
     * opens in picture mode, and it is null until the first such tap.
     */
    private var savedPhotoFlash: Flash? = null
    /**
     * Milliseconds the zoom slider stays visible after the latest zoom change.
     */
    private val zoomHideDelay:Long = 3000

    /**
     * Posted on the slider container. Each zoom change removes the pending copy before posting a
     * new one, so the slider hides 3000 ms after the latest change rather than after the first.
     */
    private val hideZoomSliderRunnable = Runnable {
        val sliderContainer: LinearLayout = findViewById(ViewIds.zoomSliderLayout)
        sliderContainer.visibility = View.GONE
    }

    /**
     * Passed to launch for photo and video saves. Each handler logs the exception to Crashlytics
     * and shows a snackbar.
     */
    private val photoSaveErrorHandler = PhotoSaveErrorHandler(this)
    private val videoSaveErrorHandler = VideoSaveErrorHandler(this)

    private val zoomSliderListener = object : SeekBar.OnSeekBarChangeListener {

        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            // Only user drags drive the camera. Progress set by onZoomChanged arrives with
            // fromUser false, so the two listeners do not feed each other in a loop.
            if (fromUser) {
                val sliderContainer: LinearLayout = findViewById(ViewIds.zoomSliderLayout)
                sliderContainer.visibility = View.VISIBLE
                sliderContainer.removeCallbacks(hideZoomSliderRunnable)
                sliderContainer.postDelayed(hideZoomSliderRunnable, zoomHideDelay)

                val camera = findViewById<CameraView>(ViewIds.camera)
                // Progress is divided by 100 to give the camera's zoom value; for example,
                // progress 35 gives zoom 0.35. onZoomChanged does the reverse.
                camera.zoom = progress.toFloat() / 100f
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {
        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
        }
    }

    /**
     * True only when every entry of REQUIRED_PERMISSIONS is granted. onRequestPermissionsResult
     * checks it again instead of reading grantResults.
     */
    private fun hasPermissions(): Boolean = REQUIRED_PERMISSIONS.all {
        ContextCompat.checkSelfPermission(baseContext, it) == PackageManager.PERMISSION_GRANTED
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // When no file encryption key is available (the process was restarted), the activity skips
        // all setup and saved state and opens the lock screen.
        if (EvneMexApp.getInstance().getFileEncryptionKey(false) == null) {
            super.onCreate(null)
            EvneMexApp.getInstance().launchStartScreen()
        } else {
            super.onCreate(savedInstanceState)
            val preferences: SharedPreferences = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
            // Unless the user allowed screenshots (default false), FLAG_SECURE blocks screenshots
            // and screen recording of the preview.
            if (!preferences.getBoolean("allow_screenshots_pref", false)) {
                window.setFlags(
                        WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE)
            }
            setContentView(R.layout.activity_camera)
            albumId = intent.getIntExtra("albumId", -1)
            // setupCamera runs now if the permissions are held, otherwise after the grant arrives
            // in onRequestPermissionsResult. Request code 10 must match the check there.
            if (hasPermissions()) {
                setupCamera()
            } else {
                ActivityCompat.requestPermissions(
                        this, REQUIRED_PERMISSIONS, 10)
            }

            val cameraModesRecyclerView = findViewById<RecyclerView>(ViewIds.camera_mode_switcher_rv)
            cameraModesRecyclerView.layoutManager = LinearLayoutManager(this,
                    LinearLayoutManager.HORIZONTAL, false)
            OverScrollDecoratorHelper.setUpOverScroll(
                    findViewById<RecyclerView>(ViewIds.camera_mode_switcher_rv), OverScrollDecoratorHelper.ORIENTATION_HORIZONTAL)
            // The snap helper centres one mode item after a fling. The scroll listener reads the
            // snapped view to pick the camera mode.
            val snapHelper = LinearSnapHelper()
            snapHelper.attachToRecyclerView(findViewById(ViewIds.camera_mode_switcher_rv))
            val cameraModeAdapter = CameraModeAdapter()
            cameraModeAdapter.setOnItemClickListener { position ->
                findViewById<RecyclerView>(ViewIds.camera_mode_switcher_rv).smoothScrollToPosition(
                        position)
            }
            // Posted because the RecyclerView's width is still 0 before its first layout; half the
            // measured width is passed as the spacing.
            findViewById<RecyclerView>(ViewIds.camera_mode_switcher_rv).post {
                findViewById<RecyclerView>(ViewIds.camera_mode_switcher_rv).addItemDecoration(ItemSpacingDecoration(findViewById<RecyclerView>(ViewIds.camera_mode_switcher_rv).width / 2))
            }
            cameraModesRecyclerView.adapter = cameraModeAdapter
            cameraModesRecyclerView.setHasFixedSize(true)
            cameraModesRecyclerView.setNestedScrollingEnabled(false)
            cameraModesRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                // Adapter position of the highlighted mode item; it starts at 0, the picture
                // entry.
                var lastPosition = 0
                var first = true
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // The first callback only greys out the item at position 1, so at start only
                    // the picture entry looks enabled.
                    if (first) {
                        val firstView = findViewById<RecyclerView>(ViewIds.camera_mode_switcher_rv).layoutManager!!.findViewByPosition(
                                1)!!
                        val txt1 = firstView
                                .findViewById<TextView>(R.id.camera_mode_txt)
                        txt1.setTextColor(ContextCompat.getColor(this@MyCameraActivity,
                                R.color.cam_text_light_disabled))
                        first = false
                    } else {
                        val snapView = snapHelper.findSnapView(findViewById<RecyclerView>(ViewIds.camera_mode_switcher_rv).layoutManager)!!
                        val currentPosition: Int = findViewById<RecyclerView>(ViewIds.camera_mode_switcher_rv).getChildAdapterPosition(snapView)

                        // Work is done only when the snapped item changes: the old item is greyed,
                        // the new one highlighted and the mode set. Position 0 selects PICTURE and
                        // 1 selects VIDEO; any other position recolours the items but leaves the
                        // mode unchanged.
                        if (lastPosition != currentPosition) {
                            // The previous item may be off screen and have no view, and then only
                            // the new item is recoloured.
                            recyclerView.layoutManager!!.findViewByPosition(lastPosition)?.let {
                                val txt1 = it.findViewById<TextView>(R.id.camera_mode_txt)
                                txt1.setTextColor(ContextCompat.getColor(
                                        this@MyCameraActivity,
                                        R.color.cam_text_light_disabled))
                            }
                            val txt2 = snapView.findViewById<TextView>(R.id.camera_mode_txt)
                            txt2.setTextColor(ContextCompat.getColor(this@MyCameraActivity,
                                    R.color.cam_text_light_enabled))
                            lastPosition = currentPosition
                            when {
                                currentPosition == 0 -> {
                                    findViewById<CameraView>(ViewIds.camera).mode = Mode.PICTURE
                                }
                                currentPosition == 1 -> {
                                    findViewById<CameraView>(ViewIds.camera).mode = Mode.VIDEO
                                }
                            }
                        }
                    }
                }
            })

            val btnTakePhoto = findViewById<ImageView>(ViewIds.capture_button)
            btnTakePhoto.setOnClickListener {
                val camera = findViewById<CameraView>(ViewIds.camera)
                // One button serves both modes. In PICTURE mode a tap is ignored while a recording
                // runs; in any other mode a tap starts recording or stops the running one.
                when (camera.mode) {
                    // takePicture() captures a picture, takeVideo(file) records a video into the given file
                    Mode.PICTURE -> if (camera.isTakingVideo.not()) findViewById<CameraView>(ViewIds.camera).takePicture()
                    else -> if (camera.isTakingVideo.not()) findViewById<CameraView>(ViewIds.camera).takeVideo(File(cacheDir, "tmp_vid.mp4")) else findViewById<CameraView>(
                            ViewIds.camera).stopVideo()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // If a video save is cancelled while writing the video, saveVideo's CancellationException
        // branch removes the partial file.
        masterJob.cancel()
    }

    /**
     * Counts from zero because base is set to the current elapsedRealtime. ChronometerTickListener
     * renders each tick as HH:MM:SS.
     */
    private fun startChronometer() {
        val chronometer: Chronometer = findViewById(ViewIds.chronometer)
        chronometer.onChronometerTickListener = ChronometerTickListener
        chronometer.base = SystemClock.elapsedRealtime()
        chronometer.visibility = View.VISIBLE
        chronometer.start()
    }

    private fun handleSavePhotoTask(image: ByteArray) {
        // photoSaveErrorHandler receives any exception the save throws. The analytics event is
        // logged only after savePhoto returns normally.
        launch(photoSaveErrorHandler) {
            savePhoto(image)

            val bundle = Bundle()
            bundle.putString("value", "take_picture")
            FirebaseAnalytics.getInstance(this@MyCameraActivity).logEvent("use_camera", bundle)
        }
    }

    private fun handleSaveVideoTask(videoFile: File) {
        // The loading layout is shown during the save. onBackPressed ignores back while it is
        // visible, so the activity is not left mid-save.
        launch(videoSaveErrorHandler) {
            val loadingIndicator = findViewById<ConstraintLayout>(ViewIds.loadingLayout)
            loadingIndicator.visibility = View.VISIBLE
            saveVideo(videoFile)
            loadingIndicator.visibility = View.GONE
        }
    }

    /**
     * Requests immersive sticky full screen; onWindowFocusChanged applies it again each time the
     * window regains focus.
     */
    private fun hideSystemUi() {
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    /**
     * Sets camera.flash and the flash button icon together for each of the four modes. This keeps
     * the icon matching the value the tap handler reads from camera.flash to pick the next mode.
     */
    private fun applyFlashModeSwitch(newMode: Flash) {
        when (newMode) {
            Flash.AUTO -> {
                val camera = findViewById<CameraView>(ViewIds.camera)
                camera.flash = Flash.AUTO
                val btnFlash = findViewById<ImageView>(ViewIds.flash_camera_button)
                btnFlash.setImageResource(R.drawable.ic_noun_flash_auto)
            }
            Flash.ON -> {
                val camera = findViewById<CameraView>(ViewIds.camera)
                camera.flash = Flash.ON
                val btnFlash = findViewById<ImageView>(ViewIds.flash_camera_button)
                btnFlash.setImageResource(R.drawable.ic_noun_flash_on)
            }
            Flash.TORCH -> {
                val camera = findViewById<CameraView>(ViewIds.camera)
                camera.flash = Flash.TORCH
                val btnFlash = findViewById<ImageView>(ViewIds.flash_camera_button)
                btnFlash.setImageResource(R.drawable.ic_noun_torch)
            }
            Flash.OFF -> {
                val camera = findViewById<CameraView>(ViewIds.camera)
                camera.flash = Flash.OFF
                val btnFlash = findViewById<ImageView>(ViewIds.flash_camera_button)
                btnFlash.setImageResource(R.drawable.ic_noun_flash_off)
            }
        }
    }

    private fun setupCamera() {
        val camera = findViewById<CameraView>(ViewIds.camera)
        // Facing is read from this activity's own preferences (getPreferences, not AppPreferences)
        // and defaults to BACK. The flip button stores camera.facing.toString(), the enum name, so
        // Facing.valueOf can read it back.
        val defaultCameraFacingName: String = getPreferences(Context.MODE_PRIVATE).getString(
                "DEFAULT_CAMERA_FACING_KEY_NAME", Facing.BACK.name)!!
        val defaultCameraFacing = Facing.valueOf(
                defaultCameraFacingName)
        camera.facing = defaultCameraFacing
        val btnTakePhoto = findViewById<ImageView>(ViewIds.capture_button)
        btnTakePhoto.setImageResource(R.drawable.camera_pic_effect)
        val rec: Chronometer = findViewById(ViewIds.chronometer)
        // The chronometer is hidden and reset to 00:00:00 until a recording starts.
        rec.visibility = View.INVISIBLE
        rec.text = "00:00:00"
        camera.addCameraListener(object : CameraListener() {
            // Runs when the camera opens and adapts the zoom slider, flash and flip button to what
            // the device reports in options.
            override fun onCameraOpened(options: CameraOptions) {
                super.onCameraOpened(options)
                // The slider listener is attached only when zoom is supported; without it,
                // dragging the slider does not change the camera.
                if(options.isZoomSupported) {
                    val zoomSlider: SeekBar = findViewById(ViewIds.zoomSlider)
                    zoomSlider.setOnSeekBarChangeListener(zoomSliderListener)
                }
                val camera = findViewById<CameraView>(ViewIds.camera)
                // Video mode shows the video capture icon and forces flash OFF. Picture mode
                // restores the last flash chosen by tap, or OFF if none was chosen.
                if (camera.mode == Mode.VIDEO) {
                    btnTakePhoto.setImageResource(R.drawable.camera_vid_effect)
                    applyFlashModeSwitch(Flash.OFF)
                    val rec: Chronometer = findViewById(ViewIds.chronometer)
                    rec.visibility = View.VISIBLE
                } else {
                    btnTakePhoto.setImageResource(R.drawable.camera_pic_effect)
                    val rec: Chronometer = findViewById(ViewIds.chronometer)
                    rec.visibility = View.INVISIBLE

                    if (savedPhotoFlash != null)
                        applyFlashModeSwitch(savedPhotoFlash!!)
                    else
                        applyFlashModeSwitch(Flash.OFF)
                }

                // The flip button is shown only when exactly two facings are supported. Each tap
                // toggles the facing and saves it as the default that setupCamera reads next time.
                if (options.supportedFacing.size == 2) {
                    val btnFacing = findViewById<ImageView>(ViewIds.flip_camera_button)
                    btnFacing.visibility = View.VISIBLE

                    val rotateAnimation = AnimationUtils.loadAnimation(this@MyCameraActivity, R.anim.rotate_anim)
                    btnFacing.setOnClickListener {
                        it.startAnimation(rotateAnimation)
                        val camera = findViewById<CameraView>(ViewIds.camera)
                        camera.toggleFacing()
                        val editor: SharedPreferences.Editor = getPreferences(Context.MODE_PRIVATE).edit()
                        editor.putString(
                                "DEFAULT_CAMERA_FACING_KEY_NAME", camera.facing.toString())
                        editor.apply()
                    }
                } else {
                    val btnFacing = findViewById<ImageView>(ViewIds.flip_camera_button)
                    btnFacing.visibility = View.INVISIBLE
                }
                // The flash button is shown only if TORCH is supported, since both the picture
                // cycle and the video toggle can select TORCH.
                if (options.supportedFlash.contains(Flash.TORCH)) {
                    val btnFlash = findViewById<ImageView>(ViewIds.flash_camera_button)
                    btnFlash.visibility = View.VISIBLE
                    btnFlash.setOnClickListener {
                        val camera = findViewById<CameraView>(ViewIds.camera)
                        if (camera.mode == Mode.PICTURE) {
                            // Picture mode cycles AUTO to ON to TORCH to OFF and back to AUTO. For
                            // example, a tap while ON selects TORCH and stores it in
                            // savedPhotoFlash.
                            val flag: Flash = when (camera.flash) {
                                Flash.AUTO -> {
                                    Flash.ON
                                }
                                Flash.ON -> {
                                    Flash.TORCH
                                }
                                Flash.TORCH -> {
                                    Flash.OFF
                                }
                                Flash.OFF -> {
                                    Flash.AUTO
                                }
                            }
                            applyFlashModeSwitch(flag)
                            savedPhotoFlash = flag
                        } else if (camera.mode == Mode.VIDEO) {
                            // In video mode a tap maps OFF to TORCH, and maps everything else to
                            // OFF.
                            when (camera.flash) {
                                Flash.OFF -> applyFlashModeSwitch(Flash.TORCH)
                                Flash.TORCH -> applyFlashModeSwitch(Flash.OFF)
                                else -> {
                                    applyFlashModeSwitch(Flash.OFF)
                                }
                            }
                        }
                    }
                } else {
                    val btnFlash = findViewById<ImageView>(ViewIds.flash_camera_button)
                    btnFlash.visibility = View.INVISIBLE
                }
            }

            override fun onPictureTaken(result: PictureResult) {
                super.onPictureTaken(result)
                // The capture overlay is shown for 60 ms as a shutter effect, while the JPEG bytes
                // are passed to handleSavePhotoTask.
                val animation: FrameLayout = findViewById(ViewIds.capture_effect_overlay_layout)
                animation.visibility = View.VISIBLE
                findViewById<FrameLayout>(ViewIds.capture_effect_overlay_layout).postDelayed(
                        {
                            val animation: FrameLayout = findViewById(ViewIds.capture_effect_overlay_layout)
                            animation.visibility = View.GONE
                        }, 60)
                val byteArray: ByteArray = result.data
                handleSavePhotoTask(byteArray)
            }

            override fun onVideoRecordingEnd() {
                super.onVideoRecordingEnd()
                // Restores the idle video screen: video capture icon, a stopped chronometer reset
                // to 00:00:00, and the mode switcher and flip button shown again.
                btnTakePhoto.setImageResource(R.drawable.camera_vid_effect)
                val rec: Chronometer = findViewById(ViewIds.chronometer)
                rec.stop()
                rec.visibility = View.INVISIBLE
                rec.text = "00:00:00"
                val overlay: FrameLayout = findViewById(ViewIds.camera_mode_switcher_layout)
                overlay.visibility = View.VISIBLE
                val btnFacing = findViewById<ImageView>(ViewIds.flip_camera_button)
                btnFacing.visibility = View.VISIBLE
            }

            override fun onVideoRecordingStart() {
                super.onVideoRecordingStart()
                // While recording, the mode switcher and flip button are hidden so mode and facing
                // cannot change, and the chronometer starts from zero.
                val overlay: FrameLayout = findViewById(ViewIds.camera_mode_switcher_layout)
                overlay.visibility = View.INVISIBLE
                val btnFacing = findViewById<ImageView>(ViewIds.flip_camera_button)
                btnFacing.visibility = View.INVISIBLE
                val btnTakePhoto = findViewById<ImageView>(ViewIds.capture_button)
                btnTakePhoto.setImageResource(R.drawable.camera_vid_recording_effect)
                startChronometer()
            }

            override fun onVideoTaken(result: VideoResult) {
                // result.file is the cache file passed to takeVideo; saveVideo copies it and then
                // deletes it.
                val videoFile: File = result.file
                handleSaveVideoTask(videoFile)
            }

            override fun onZoomChanged(newValue: Float, bounds: FloatArray, fingers: Array<PointF>?) {
                super.onZoomChanged(
                        newValue, bounds, fingers)

                // Zoom changes such as a pinch show the slider, restart the hide timer and move
                // the slider to match.
                val sliderContainer: LinearLayout = findViewById(ViewIds.zoomSliderLayout)
                sliderContainer.visibility = View.VISIBLE
                sliderContainer.removeCallbacks(hideZoomSliderRunnable)
                sliderContainer.postDelayed(hideZoomSliderRunnable, zoomHideDelay)

                val zoomSlider: SeekBar = findViewById(ViewIds.zoomSlider)
                // Rounds to the nearest step; for example, zoom 0.357 gives progress 36. Setting
                // progress here reaches the slider listener with fromUser false, so the camera
                // zoom is not set again.
                zoomSlider.progress = (newValue * 100).roundToInt()
            }
        })
        // Binds the CameraView to this activity's lifecycle so the camera opens and closes with
        // it.
        camera.setLifecycleOwner(this)
    }

    /**
     * Runs on the IO dispatcher. It writes the JPEG bytes to a PhotoCryptoFile named after a
     * random UUID, inserts a PhotoItem row, then may queue an upload. Each catch block records the
     * error, deletes any partly written file and rethrows, so no row or upload is created and
     * photoSaveErrorHandler reports the failure.
     */
    private suspend fun savePhoto(bytes: ByteArray) = withContext(Dispatchers.IO) {
        val uuid = UUID.randomUUID().toString()
        val filename = String.format("%s.%s", uuid, "jpg")
        val photoFile = PhotoCryptoFile(filename)
        try {
            photoFile.writeBytes(bytes)
        } catch (e: KeyChainException) {
            FirebaseCrashlytics.getInstance().recordException(e)
            if (photoFile.exists()) {
                photoFile.delete()
            }
            throw e
        } catch (e: CryptoInitializationException) {
            FirebaseCrashlytics.getInstance().recordException(e)
            if (photoFile.exists()) {
                photoFile.delete()
            }
            throw e
        } catch (e: IOException) {
            FirebaseCrashlytics.getInstance().recordException(e)
            if (photoFile.exists()) {
                photoFile.delete()
            }
            throw e
        }

        val timeTaken = Date()
        val saveUri = File(AppStorage.publicDirectory, photoFile.getName()).absolutePath
        val encryptedFilename = photoFile.getName()
        val rootDirectory = AppStorage.publicDirName
        val db = AppDatabase.getInstance(this@MyCameraActivity)
        // The capture time fills both date fields, and the MIME type is fixed to image/jpeg.
        val photo = PhotoItem(0, timeTaken, albumId, filename, "image/jpeg", timeTaken,
                saveUri, encryptedFilename, rootDirectory)
        // insert returns the new row id, which becomes the worker input and part of the unique
        // work name.
        val photoId = db.photoDao().insert(photo)

        val prefs: SharedPreferences = applicationContext.getSharedPreferences(
                "AppPreferences",
                Context.MODE_PRIVATE
        )
        // Wi-Fi-only defaults to true and cloud sync defaults to false, so nothing is uploaded
        // unless sync was switched on.
        val syncOverWifiOnly: Boolean = prefs.getBoolean("KEY_SYNC_OVER_WIFI_ONLY", true)
        val privateCloudEnabled: Boolean = prefs.getBoolean(
                "KEY_PRIVATE_CLOUD_ENABLED",
                false
        )
        // An upload is queued only when private cloud sync is enabled and the real vault is
        // open. Otherwise the photo is only saved locally.
        if (privateCloudEnabled && !EvneMexApp.getInstance().isFakeVaultActive) {
            // UNMETERED waits for an unmetered network such as Wi-Fi, while CONNECTED accepts any
            // connection.
            val requiredNetworkType = if (syncOverWifiOnly) {
                NetworkType.UNMETERED
            } else {
                NetworkType.CONNECTED
            }
            val constraints = Constraints.Builder()
                    .setRequiredNetworkType(requiredNetworkType)
                    .build()
            val inputData = Data.Builder()
                    .putLong("KEY_PHOTO_ID", photoId)
                    .build()
            // The tags let other code observe or cancel all cloud work, all media uploads, all
            // photo uploads, or the upload of this one photo by id.
            val uploadWork: OneTimeWorkRequest =
                    OneTimeWorkRequest.Builder(UploadPhotoContentFileWorker::class.java)
                            .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                            .addTag("KEY_UPLOAD_MEDIA_WORK")
                            .addTag("KEY_UPLOAD_PHOTO_WORK")
                            .addTag("KEY_MEDIA_SYNC_WORK")
                            .addTag(photoId.toString())
                            .setConstraints(constraints)
                            .setInputData(inputData)
                            .build()
            // Uses a unique name per photo id with KEEP: while work with this name is still
            // pending or running, a new request for the same id is dropped.
            WorkManager.getInstance(this@MyCameraActivity).enqueueUniqueWork(
                    String.format("KEY_UNIQUE_UPLOAD_PHOTO_WORK_%s", photoId.toString()),
                    ExistingWorkPolicy.KEEP,
                    uploadWork
            )
        }
    }

    /**
     * Runs on the IO dispatcher in four steps: copy the recording into a VideoCryptoFile, save a
     * thumbnail from one of its frames, read its duration, then insert a VideoItem row and maybe
     * queue an upload. A failing step deletes what has been written so far and rethrows to
     * videoSaveErrorHandler.
     */
    private suspend fun saveVideo(videoFile: File) = withContext(Dispatchers.IO) {
        val uuid = UUID.randomUUID().toString()
        // Extension and MIME type come from the recording's path. For cacheDir/tmp_vid.mp4 the
        // extension is mp4, giving a name like <uuid>.mp4, and MimeTypeMap gives video/mp4.
        val extension = MimeTypeMap.getFileExtensionFromUrl(videoFile.absolutePath)
        val mimeType = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(extension)
        val filename = String.format("%s.%s", uuid, extension)
        val encryptedVideoFile = VideoCryptoFile(filename)

        try {
            encryptedVideoFile.encryptFromFile(videoFile, this)
        } catch (e: KeyChainException) {
            FirebaseCrashlytics.getInstance().recordException(e)
            if (encryptedVideoFile.exists()) {
                encryptedVideoFile.delete()
            }
            throw e
        } catch (e: CryptoInitializationException) {
            FirebaseCrashlytics.getInstance().recordException(e)
            if (encryptedVideoFile.exists()) {
                encryptedVideoFile.delete()
            }
            throw e
        } catch (e: IOException) {
            FirebaseCrashlytics.getInstance().recordException(e)
            if (encryptedVideoFile.exists()) {
                encryptedVideoFile.delete()
            }
            throw e
        } catch (e: CancellationException) {
            FirebaseCrashlytics.getInstance().recordException(e)
            if (encryptedVideoFile.exists()) {
                encryptedVideoFile.delete()
            }
            throw e
        }

        val retriever = MediaMetadataRetriever()
        // The frame and the metadata are read from the recording in the cache, which still exists
        // at this point.
        retriever.setDataSource(this@MyCameraActivity, Uri.fromFile(videoFile))

        // The thumbnail uses the same filename as the video. If writing it fails, both the
        // thumbnail and the video file are removed, so no video is kept without a thumbnail.
        val encryptedThumbnail = ThumbnailCryptoFile(filename)
        try {
            val unencryptedThumbnail = retriever.frameAtTime
            encryptedThumbnail.saveThumbnail(unencryptedThumbnail)
        } catch (e: KeyChainException) {
            FirebaseCrashlytics.getInstance().recordException(e)
            if (encryptedThumbnail.exists()) {
                encryptedThumbnail.delete()
            }
            encryptedVideoFile.delete()
            throw e
        } catch (e: CryptoInitializationException) {
            FirebaseCrashlytics.getInstance().recordException(e)
            if (encryptedThumbnail.exists()) {
                encryptedThumbnail.delete()
            }
            encryptedVideoFile.delete()
            throw e
        } catch (e: IOException) {
            FirebaseCrashlytics.getInstance().recordException(e)
            if (encryptedThumbnail.exists()) {
                encryptedThumbnail.delete()
            }
            encryptedVideoFile.delete()
            throw e
        }

        // The duration arrives as a string of milliseconds and is converted to Long for the
        // VideoItem row.
        val duration: Long = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_DURATION
        ).toLong()
        // The retriever is released before the recording it reads from is deleted below.
        retriever.release()
        // The unencrypted recording is read no more, so it does not stay in the cache.
        videoFile.delete()

        val timeTaken = Date()
        val saveUri = File(AppStorage.publicDirectory, encryptedVideoFile.getName()).absolutePath
        val encryptedFilename = encryptedVideoFile.getName()
        val rootDirectory = AppStorage.publicDirName
        val db = AppDatabase.getInstance(this@MyCameraActivity)
        // Unlike photos, the MIME type comes from the extension lookup above.
        val video = VideoItem(0, timeTaken, albumId, filename, mimeType, timeTaken,
                saveUri, encryptedFilename,
                rootDirectory, duration)
        val videoId = db.videoDao().insert(video)

        val prefs: SharedPreferences = applicationContext.getSharedPreferences(
                "AppPreferences",
                Context.MODE_PRIVATE
        )
        val syncOverWifiOnly: Boolean = prefs.getBoolean("KEY_SYNC_OVER_WIFI_ONLY", true)
        val privateCloudEnabled: Boolean = prefs.getBoolean(
                "KEY_PRIVATE_CLOUD_ENABLED",
                false
        )
        // Same upload rule as savePhoto: only with private cloud enabled and the real vault open,
        // and only on an unmetered network unless Wi-Fi-only was turned off.
        if (privateCloudEnabled && !EvneMexApp.getInstance().isFakeVaultActive) {
            val requiredNetworkType = if (syncOverWifiOnly) {
                NetworkType.UNMETERED
            } else {
                NetworkType.CONNECTED
            }
            val constraints = Constraints.Builder()
                    .setRequiredNetworkType(requiredNetworkType)
                    .build()
            val inputData = Data.Builder()
                    .putLong("KEY_VIDEO_ID", videoId)
                    .build()
            val uploadWork: OneTimeWorkRequest =
                    OneTimeWorkRequest.Builder(UploadVideoContentWorker::class.java)
                            .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                            .addTag("KEY_UPLOAD_MEDIA_WORK")
                            .addTag("KEY_UPLOAD_VIDEO_WORK")
                            .addTag("KEY_MEDIA_SYNC_WORK")
                            .addTag(videoId.toString())
                            .setConstraints(constraints)
                            .setInputData(inputData)
                            .build()
            // KEEP with a per-video unique name drops a repeat request for a video id whose upload
            // is still pending or running.
            WorkManager.getInstance(this@MyCameraActivity).enqueueUniqueWork(
                    String.format("KEY_UNIQUE_UPLOAD_VIDEO_WORK_%s", videoId.toString()),
                    ExistingWorkPolicy.KEEP,
                    uploadWork
            )
        }
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        // Request code 10 matches onCreate. The grant is rechecked with hasPermissions, and if
        // either permission is missing a toast is shown and the activity finishes.
        if (requestCode == 10) {
            if (hasPermissions()) {
                setupCamera()
            } else {
                Toast.makeText(
                        this, "Camera permission denied.",
                        Toast.LENGTH_LONG
                ).show()
                this.finish()
            }
        }
    }

    /**
     * Back first stops a running recording. Otherwise it leaves only when the loading layout is
     * GONE, so a back press during a video save does nothing.
     */
    override fun onBackPressed() {
        val camera = findViewById<CameraView>(ViewIds.camera)
        if (camera != null) {
            if (camera.isTakingVideo) camera.stopVideo() else {
                val loadingIndicator = findViewById<ConstraintLayout>(ViewIds.loadingLayout)
                if (loadingIndicator.visibility == View.GONE) {
                    super.onBackPressed()
                }
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemUi()
        }
    }
}
