/*
 * Background job that imports one gallery video. It encrypts the content into a video file with a
 * random name, then saves an encrypted thumbnail of one frame under that same name. Next it reads
 * the duration and inserts a video row holding the length. When the private cloud preference is on
 * and the fake vault is not active, it enqueues a unique upload job keyed by the row id. The steps
 * run in that order, and a thumbnail failure deletes the already encrypted video. doWork handles
 * the inputs, the optional deletion of the gallery original and the mapping of errors to failure
 * results in the same way as the photo importer.
 */
package com.evnemex.workers

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.facebook.crypto.exception.CryptoInitializationException
import com.facebook.crypto.exception.KeyChainException
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evnemex.EvneMexApp
import com.evnemex.data.AppDatabase
import com.evnemex.extensions.glide.CryptoFile
import com.evnemex.extensions.glide.ThumbnailCryptoFile
import com.evnemex.extensions.glide.VideoCryptoFile
import com.evnemex.model.VideoItem
import com.evnemex.workers.private_cloud.upload.UploadVideoContentWorker
import java.io.IOException
import java.io.InterruptedIOException
import java.util.Date
import java.util.UUID

class SaveVideoFromGalleryWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {

    /**
     * Files are cleaned up only for the three listed exception types, thrown while encrypting or
     * while saving the thumbnail. Exceptions from later steps pass out with both files left on
     * disk.
     */
    @Throws(CryptoInitializationException::class, KeyChainException::class, IOException::class)
    private fun saveVideoFile(
        uri: Uri,
        albumId: Int,
        dateAdded: Date,
        dateCreated: Date,
        originalPath: String?,
        originalDisplayName: String?,
        originalBucketDisplayName: String?,
    ) {
        // Because the UUID is new each run, retrying the same URI creates a separate file and row.
        val videoId = UUID.randomUUID().toString()
        val app = EvneMexApp.instance
        val mimeType = app.contentResolver.getType(uri)
        // For example, video/mp4 gives mp4, so the name becomes <uuid>.mp4. If the MIME type is
        // unknown or null, the name ends in .null.
        val fileExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
        val videoFileName = String.format("%s.%s", videoId, fileExtension)
        val cryptoVideoFile: CryptoFile = VideoCryptoFile(videoFileName)
        // The stream is opened after the crypto file object is created. If the provider returns no
        // stream, !! throws NullPointerException before anything is written.
        val input = app.contentResolver.openInputStream(uri)!!

        try {
            // use closes the source stream on both success and failure. Each catch deletes any
            // partial ciphertext and rethrows, so doWork sees the original exception.
            input.use { cryptoVideoFile.encrypt(it, this) }
        } catch (ex: KeyChainException) {
            if (cryptoVideoFile.exists()) {
                cryptoVideoFile.delete()
            }

            throw ex
        } catch (ex: CryptoInitializationException) {
            if (cryptoVideoFile.exists()) {
                cryptoVideoFile.delete()
            }

            throw ex
        } catch (ex: IOException) {
            if (cryptoVideoFile.exists()) {
                cryptoVideoFile.delete()
            }

            throw ex
        }

        // save a thumbnail against the same videoFileName
        val retriever = MediaMetadataRetriever()
        // This reads the source URI a second time, now through the retriever. The gallery item
        // must therefore still be readable after encryption; it is deleted only later, in doWork.
        retriever.setDataSource(app, uri)
        val thumbnailFile = ThumbnailCryptoFile(videoFileName)

        try {
            // getFrameAtTime() with no time lets the retriever pick a representative frame. A null
            // frame makes !! throw NullPointerException, which none of these catches handle, so it
            // goes straight to doWork.
            thumbnailFile.saveThumbnail(retriever.frameAtTime!!)
        } catch (ex: KeyChainException) {
            if (thumbnailFile.exists()) {
                thumbnailFile.delete()
            }
            // if thumbnail generation fails, remove corresponding video content file.
            cryptoVideoFile.delete()

            throw ex
        } catch (ex: CryptoInitializationException) {
            if (thumbnailFile.exists()) {
                thumbnailFile.delete()
            }
            // if thumbnail generation fails, remove corresponding video content file.
            cryptoVideoFile.delete()

            throw ex
        } catch (ex: IOException) {
            if (thumbnailFile.exists()) {
                thumbnailFile.delete()
            }
            // if thumbnail generation fails, remove corresponding video content file.
            cryptoVideoFile.delete()

            throw ex
        }

        // extract metadata; a video without a duration entry is stored with length 0
        val durationMillis =
            java.lang.Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) ?: "0")
        // The retriever is released only after both the frame and the duration have been read from
        // it.
        retriever.release()

        // update db
        val newVideo =
            VideoItem(
                id = 0L,
                albumId = albumId,
                title = videoFileName,
                type = mimeType,
                dateAdded = dateAdded,
                originalDateCreated = dateCreated,
                originalPath = originalPath,
                originalDisplayName = originalDisplayName,
                originalBucketDisplayName = originalBucketDisplayName,
                videoLength = durationMillis,
            )
        // The row id returned here links the upload job's tag, its input and its unique name to
        // this record.
        val videoRecordId = AppDatabase.getInstance(app).videoDao().insert(newVideo)

        // queue upload work request for the saved video
        val prefs = applicationContext.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        // The flag stores Wi-Fi only and defaults to true, so this value is false unless the user
        // turned that flag off.
        val syncViaMeteredConnectionEnabled = !prefs.getBoolean("KEY_SYNC_OVER_WIFI_ONLY", true)
        val privateCloudEnabled = prefs.getBoolean("KEY_PRIVATE_CLOUD_ENABLED", false)
        // Uploads are queued only when cloud sync is on and the fake vault is inactive. Otherwise
        // the video stays local.
        if (privateCloudEnabled && !app.isFakeVaultActive) {
            // The tags let WorkManager queries or cancellations select this job by media kind, as
            // general cloud work, or by row id. The constraint requires an unmetered network
            // unless metered sync is allowed.
            val uploadVideoWorker =
                OneTimeWorkRequest.Builder(UploadVideoContentWorker::class.java)
                    .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                    .addTag("KEY_UPLOAD_MEDIA_WORK")
                    .addTag("KEY_UPLOAD_VIDEO_WORK")
                    .addTag("KEY_MEDIA_SYNC_WORK")
                    .addTag(videoRecordId.toString())
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(
                                if (syncViaMeteredConnectionEnabled) {
                                    NetworkType.CONNECTED
                                } else {
                                    NetworkType.UNMETERED
                                },
                            ).build(),
                    ).setInputData(
                        Data.Builder()
                            .putLong("KEY_VIDEO_ID", videoRecordId)
                            .build(),
                    ).build()
            // The name is unique per row, such as KEY_UNIQUE_UPLOAD_VIDEO_WORK_7 for row 7. With
            // KEEP, a duplicate request is dropped while an earlier one is still pending or
            // running.
            WorkManager.getInstance(applicationContext).enqueueUniqueWork(
                String.format("KEY_UNIQUE_UPLOAD_VIDEO_WORK_%s", videoRecordId.toString()),
                ExistingWorkPolicy.KEEP,
                uploadVideoWorker,
            )
        }
    }

    override fun doWork(): Result {
        // The video URI uses the same input key as the photo worker. A missing value makes
        // Uri.parse throw outside the try.
        val mediaUriStr = inputData.getString("KEY_IMAGE_URI")
        val albumId = inputData.getInt("KEY_ALBUM_ID", -1)
        // Absent dates default to -1, which becomes Date(-1), one millisecond before the epoch.
        val dateAdded = inputData.getLong("KEY_DATE_ADDED", -1)
        val dateCreated = inputData.getLong("KEY_DATE_CREATED", -1)
        val originalPath = inputData.getString("KEY_ORIGINAL_PATH")
        val originalDisplayName = inputData.getString("KEY_ORIGINAL_DISPLAY_NAME")
        val originalBucketDisplayName = inputData.getString("KEY_ORIGINAL_BUCKET_NAME")
        // If the flag is absent, the gallery original is deleted.
        val shouldDeleteMediaItems = inputData.getBoolean("KEY_SHOULD_DELETE_MEDIA_ITEMS", true)

        val mediaUri = Uri.parse(mediaUriStr)

        try {
            saveVideoFile(
                uri = mediaUri,
                albumId = albumId,
                dateAdded = Date(dateAdded),
                dateCreated = Date(dateCreated),
                originalPath = originalPath,
                originalDisplayName = originalDisplayName,
                originalBucketDisplayName = originalBucketDisplayName,
            )
            // Reached only after the video, thumbnail and row all succeeded. If the delete throws,
            // the catch still returns failure, even though the import is already stored.
            if (shouldDeleteMediaItems) {
                // delete the original file from gallery after encrypting it
                applicationContext.contentResolver.delete(mediaUri, null, null)
            }
        } catch (ioe: InterruptedIOException) {
            // This catch must come before the general one because InterruptedIOException is an
            // IOException. It reports the message and the URI, without the no-space check.
            FirebaseCrashlytics.getInstance().recordException(ioe)
            return Result.failure(
                Data
                    .Builder()
                    .putString("KEY_ERROR_MSG", ioe.message)
                    .putString("KEY_IMAGE_URI", mediaUriStr)
                    .build(),
            )
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            // An IOException whose message contains ENOSPC, meaning no space left on the device,
            // reports only the no-space flag. If the message is null, the check evaluates to
            // false.
            return if (e is IOException &&
                e.message?.contains("ENOSPC") == true
            ) {
                Result.failure(
                    Data
                        .Builder()
                        .putBoolean("KEY_ERROR_NO_SPACE", true)
                        .build(),
                )
            } else if (e is EvneMexApp.FileEncryptionKeyIsNull) {
                // EvneMexApp.FileEncryptionKeyIsNull is reported with its own flag and without a
                // message or URI.
                Result.failure(
                    Data
                        .Builder()
                        .putBoolean("KEY_ERROR_FILE_ENCRYPTION_NULL", true)
                        .build(),
                )
            } else {
                // Any other failure, including NullPointerException from a missing stream or
                // frame, reports its message together with the source URI.
                Result.failure(
                    Data
                        .Builder()
                        .putString("KEY_ERROR_MSG", e.message)
                        .putString("KEY_IMAGE_URI", mediaUriStr)
                        .build(),
                )
            }
        }

        // Success carries no output data.
        return Result.success()
    }
}
