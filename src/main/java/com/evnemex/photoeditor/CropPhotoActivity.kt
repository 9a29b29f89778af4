/*
 * Hosts an image cropping screen built on the Android Image Cropper library's CropImageView.
 * onCreate reads the source URI and CropImageOptions from the launching intent's bundle and starts
 * loading the image. onStart and onStop attach and detach this activity as the view's load and
 * crop listener. When loading finishes, the starting crop window and rotation from the options are
 * applied, or a load error ends the screen. The crop button either finishes at once or saves the
 * crop asynchronously, and the crop callback returns a CropImage.ActivityResult to the caller
 * through finishWithResult.
 */
package com.evnemex.photoeditor

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.evnemex.ViewIds
import com.evnemex.secret.calculator.R
import com.theartofdev.edmodo.cropper.CropImageView
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageOptions
import java.io.File
import java.io.IOException

class CropPhotoActivity : AppCompatActivity(), CropImageView.OnSetImageUriCompleteListener, CropImageView.OnCropImageCompleteListener {

    /**
     * Source image URI from the launching intent; as a lateinit it must be set in onCreate before
     * any use.
     */
    private lateinit var mCropImageUri: Uri

    /**
     * Cropper settings from the launching intent, read by the crop, rotate, output-URI and load
     * callbacks, so all of them rely on onCreate having run.
     */
    private lateinit var mOptions: CropImageOptions

    /**
     * When mOptions.noOutputImage is set, finishes with no output URI and sample size 1 instead of cropping.
     */
    private fun performCrop() {
        if (mOptions.noOutputImage) {
            finishWithResult(null, null, 1)
        } else {
            // Saving runs asynchronously and its outcome comes back through onCropImageComplete,
            // which only fires while the listener set in onStart is attached.
            val outputUri: Uri = createOutputUri()

            findViewById<CropImageView>(ViewIds.cropImageView)
                    .saveCroppedImageAsync(outputUri, mOptions.outputCompressFormat, mOptions.outputCompressQuality, mOptions.outputRequestWidth, mOptions.outputRequestHeight, mOptions.outputRequestSizeOptions)
        }
    }

    /**
     * Uses the URI from the options unless it is null or Uri.EMPTY. Otherwise it creates a new
     * temp file in the app cache dir, named with the prefix "cropped", a generated middle part and
     * an extension matched to the compress format, e.g. PNG gives a name ending in .png.
     */
    private fun createOutputUri(): Uri {
        var outputUri = mOptions.outputUri
        if (outputUri == null || outputUri == Uri.EMPTY) {
            try {
                val ext: String = when (mOptions.outputCompressFormat) {
                    Bitmap.CompressFormat.JPEG -> ".jpg"
                    Bitmap.CompressFormat.PNG -> ".png"
                    else -> ".webp"
                }
                outputUri = Uri.fromFile(File.createTempFile("cropped", ext, cacheDir))
            } catch (e: IOException) {
                // A failed temp-file creation is rethrown unchecked, so it crashes the activity
                // rather than returning a crop error result.
                throw RuntimeException("Failed to create temp file for output image", e)
            }
        }
        // Non-null here, because either the options supplied it or the temp-file branch assigned
        // it.
        return outputUri!!
    }

    private fun setupClickListeners() {
        findViewById<ImageView>(ViewIds.flipHorizontalButton).setOnClickListener {
            findViewById<CropImageView>(ViewIds.cropImageView).flipImageHorizontally()
        }
        findViewById<ImageView>(ViewIds.flipVerticalButton).setOnClickListener {
            findViewById<CropImageView>(ViewIds.cropImageView).flipImageVertically()
        }
        findViewById<ImageView>(ViewIds.rotateButton).setOnClickListener {
            // Rotates by the negated configured step, e.g. rotationDegrees 90 gives
            // rotateImage(-90).
            rotateImage(-mOptions.rotationDegrees)
        }
        findViewById<TextView>(ViewIds.cropButton).setOnClickListener { performCrop() }
    }

    private fun rotateImage(degrees : Int) {
        findViewById<CropImageView>(ViewIds.cropImageView).rotateImage(degrees)
    }

    /**
     * Packs the view's current source URI, crop points, crop rect, rotation and whole-image rect,
     * together with the given output URI, error and sample size, into a CropImage.ActivityResult.
     */
    private fun buildResultIntent(
            uri: Uri?,
            error: Exception?,
            sampleSize: Int
    ): Intent {
        val result = CropImage.ActivityResult(
                findViewById<CropImageView>(ViewIds.cropImageView).imageUri,
                uri,
                error,
                findViewById<CropImageView>(ViewIds.cropImageView).cropPoints,
                findViewById<CropImageView>(ViewIds.cropImageView).cropRect,
                findViewById<CropImageView>(ViewIds.cropImageView).rotatedDegrees,
                findViewById<CropImageView>(ViewIds.cropImageView).wholeImageRect,
                sampleSize
        )
        val intent = Intent()
        // Copies every extra from the launching intent, so the caller gets its request data back
        // alongside the result.
        intent.putExtras(getIntent())
        intent.putExtra(
                CropImage.CROP_IMAGE_EXTRA_RESULT,
                result
        )
        return intent
    }

    private fun finishWithResult(
            uri: Uri?,
            error: Exception?,
            sampleSize: Int
    ) {
        // Any non-null error turns the result code into the library's crop error code instead of
        // RESULT_OK.
        val resultCode = if (error == null) RESULT_OK else CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE
        setResult(resultCode, buildResultIntent(uri, error, sampleSize))
        finish()
    }

    private fun cancelAndFinish() {
        setResult(RESULT_CANCELED)
        finish()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        cancelAndFinish()
    }

    // region: Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.crop_photo_activity)

        // The bundle, source URI and options are all required, and a missing one throws
        // NullPointerException here.
        val bundle = getIntent().getBundleExtra(CropImage.CROP_IMAGE_EXTRA_BUNDLE)!!

        mCropImageUri = bundle.getParcelable(CropImage.CROP_IMAGE_EXTRA_SOURCE)!!
        mOptions = bundle.getParcelable(CropImage.CROP_IMAGE_EXTRA_OPTIONS)!!

        // Only the first creation starts the load, so a recreated activity does not restart it.
        if (savedInstanceState == null) {
            findViewById<CropImageView>(ViewIds.cropImageView).setImageUriAsync(mCropImageUri)
        }

        setupClickListeners()

    }

    override fun onStart() {
        super.onStart()
        // Listeners are registered only between onStart and onStop, so callbacks never reach a
        // stopped activity.
        findViewById<CropImageView>(ViewIds.cropImageView).setOnSetImageUriCompleteListener(this)
        findViewById<CropImageView>(ViewIds.cropImageView).setOnCropImageCompleteListener(this)
    }

    override fun onStop() {
        super.onStop()
        findViewById<CropImageView>(ViewIds.cropImageView).setOnSetImageUriCompleteListener(null)
        findViewById<CropImageView>(ViewIds.cropImageView).setOnCropImageCompleteListener(null)
    }

    override fun onSetImageUriComplete(
            view: CropImageView,
            uri: Uri,
            error: Exception?
    ) {
        if (error == null) {
            // On success, apply the optional starting crop window from the options.
            if (mOptions.initialCropWindowRectangle != null) {
                findViewById<CropImageView>(ViewIds.cropImageView).setCropRect(mOptions.initialCropWindowRectangle)
            }
            // A negative initialRotation means no initial rotation is requested.
            if (mOptions.initialRotation > -1) {
                findViewById<CropImageView>(ViewIds.cropImageView).setRotatedDegrees(mOptions.initialRotation)
            }
        } else {
            // A load failure ends the screen with the error and sample size 1.
            finishWithResult(null, error, 1)
        }
    }

    override fun onCropImageComplete(
            view: CropImageView,
            result: CropImageView.CropResult
    ) {
        // Passes the library result straight through, so a failed save also ends with the error
        // code.
        finishWithResult(result.uri, result.error, result.sampleSize)
    }

}
