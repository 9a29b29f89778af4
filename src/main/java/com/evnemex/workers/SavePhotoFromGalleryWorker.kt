/*
 * Background job that takes one gallery image URI from its input data and encrypts the content
 * into a photo file with a fresh random name. It then inserts a photo row for that file. When the
 * private cloud preference is on and the fake vault is not active, it also enqueues a unique
 * upload job keyed by the new row id. doWork reads the inputs, calls saveImageFile, and then may
 * delete the gallery original; that delete happens only after encryption and the insert have both
 * returned. Every exception caught is sent to Crashlytics and turned into a failure result whose
 * output data names the kind of error. No path returns retry.
 */
package com.evnemex.workers

import android.content.Context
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
import com.evnemex.extensions.glide.PhotoCryptoFile
import com.evnemex.model.PhotoItem
import com.evnemex.workers.private_cloud.upload.UploadPhotoContentFileWorker
import java.io.IOException
import java.io.InterruptedIOException
import java.util.Date
import java.util.UUID

class SavePhotoFromGalleryWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {

    /**
     * Partial ciphertext is deleted only when encrypt itself fails. Exceptions from the insert,
     * the preference reads or the enqueue pass out with the encrypted file left in place.
     */
    @Throws(CryptoInitializationException::class, KeyChainException::class, IOException::class)
    private fun saveImageFile(
        uri: Uri,
        albumId: Int,
        dateAdded: Date,
        dateCreated: Date,
        originalPath: String?,
        originalDisplayName: String?,
        originalBucketDisplayName: String?,
    ) {
        // A new UUID names each stored file, so importing the same URI twice produces two files
        // and two rows.
        val photoId = UUID.randomUUID().toString()
        val app = EvneMexApp.instance
        val mimeType = app.contentResolver.getType(uri)
        // The extension comes from the resolver's MIME type; for example, image/jpeg gives jpg, so
        // the name becomes <uuid>.jpg. If the type is null or unknown, the extension is null and
        // format writes the text null.
        val fileExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
        val imageFileName = String.format("%s.%s", photoId, fileExtension)
        // If the provider gives no stream, !! throws NullPointerException. Nothing has been
        // written yet at this point, and doWork reports it as a generic failure.
        val input = app.contentResolver.openInputStream(uri)!!
        val encrypted: CryptoFile = PhotoCryptoFile(imageFileName)

        try {
            // use closes the gallery stream whether encrypt succeeds or throws. Each catch below
            // removes any partly written file before rethrowing, so no ciphertext is left behind
            // without a row.
            input.use { encrypted.encrypt(it, this) }
        } catch (ee: KeyChainException) {
            if (encrypted.exists()) {
                encrypted.delete()
            }

            throw ee
        } catch (ee: CryptoInitializationException) {
            if (encrypted.exists()) {
                encrypted.delete()
            }

            throw ee
        } catch (ee: IOException) {
            if (encrypted.exists()) {
                encrypted.delete()
            }

            throw ee
        }

        val newPhoto =
            PhotoItem(
                id = 0L,
                albumId = albumId,
                title = imageFileName,
                type = mimeType,
                dateAdded = dateAdded,
                originalDateCreated = dateCreated,
                originalPath = originalPath,
                originalDisplayName = originalDisplayName,
                originalBucketDisplayName = originalBucketDisplayName,
            )
        // The returned row id becomes the upload job's tag, its input and part of its unique work
        // name.
        val photoRecordId = AppDatabase.getInstance(app).photoDao().insert(newPhoto)

        // Upload to web if user previously enabled cloud sync.
        // upload does not occur if a sync operation is still in progress.
        val prefs = applicationContext.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        // The stored flag means Wi-Fi only and defaults to true, so metered sync is off unless the
        // user turned the flag off.
        val syncViaMeteredConnectionEnabled = !prefs.getBoolean("KEY_SYNC_OVER_WIFI_ONLY", true)
        // If the preference was never written, cloud upload stays off.
        val privateCloudEnabled = prefs.getBoolean("KEY_PRIVATE_CLOUD_ENABLED", false)
        // No per-item upload is queued in the fake vault.
        if (privateCloudEnabled && !app.isFakeVaultActive) {
            // The tags let WorkManager queries or cancellations select this job by category or by
            // row id. The constraint waits for any connection when metered sync is allowed, and
            // for an unmetered one otherwise.
            val uploadPhotoWorker =
                OneTimeWorkRequest.Builder(UploadPhotoContentFileWorker::class.java)
                    .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                    .addTag("KEY_UPLOAD_MEDIA_WORK")
                    .addTag("KEY_UPLOAD_PHOTO_WORK")
                    .addTag("KEY_MEDIA_SYNC_WORK")
                    .addTag(photoRecordId.toString())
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
                            .putLong("KEY_PHOTO_ID", photoRecordId)
                            .build(),
                    ).build()
            // KEEP with a unique name per row means a second enqueue, such as
            // KEY_UNIQUE_UPLOAD_PHOTO_WORK_42 for row 42, is ignored while the first is still
            // pending or running.
            WorkManager.getInstance(applicationContext).enqueueUniqueWork(
                String.format("KEY_UNIQUE_UPLOAD_PHOTO_WORK_%s", photoRecordId.toString()),
                ExistingWorkPolicy.KEEP,
                uploadPhotoWorker,
            )
        }
    }

    override fun doWork(): Result {
        // KEY_IMAGE_URI is required. Uri.parse throws on null, and because that call sits outside
        // the try, the exception escapes doWork.
        val mediaUriStr = inputData.getString("KEY_IMAGE_URI")
        val albumId = inputData.getInt("KEY_ALBUM_ID", -1)
        // Missing dates fall back to -1, which becomes Date(-1), one millisecond before the epoch.
        val dateAdded = inputData.getLong("KEY_DATE_ADDED", -1)
        val dateCreated = inputData.getLong("KEY_DATE_CREATED", -1)
        val originalPath = inputData.getString("KEY_ORIGINAL_PATH")
        val originalDisplayName = inputData.getString("KEY_ORIGINAL_DISPLAY_NAME")
        val originalBucketDisplayName = inputData.getString("KEY_ORIGINAL_BUCKET_NAME")
        // The gallery original is deleted unless the caller passes false.
        val shouldDeleteMediaItems = inputData.getBoolean("KEY_SHOULD_DELETE_MEDIA_ITEMS", true)

        val mediaUri = Uri.parse(mediaUriStr)

        try {
            saveImageFile(
                uri = mediaUri,
                albumId = albumId,
                dateAdded = Date(dateAdded),
                dateCreated = Date(dateCreated),
                originalPath = originalPath,
                originalDisplayName = originalDisplayName,
                originalBucketDisplayName = originalBucketDisplayName,
            )
            // Reached only after saveImageFile returned. If the delete itself throws, the catch
            // below returns failure even though the encrypted copy and its row already exist.
            if (shouldDeleteMediaItems) {
                // delete the original file from gallery after encrypting it
                applicationContext.contentResolver.delete(mediaUri, null, null)
            }
        } catch (ioe: InterruptedIOException) {
            // This catch must come first because InterruptedIOException is a subclass of
            // IOException. It skips the no-space check and returns the message together with the
            // URI.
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
            // ENOSPC is the errno for no space left on the device. A matching IOException returns
            // only the no-space flag. A null message counts as no match, because null == true is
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
                // EvneMexApp.FileEncryptionKeyIsNull gets its own flag, with no message or URI. It
                // is checked only after the no-space case.
                Result.failure(
                    Data
                        .Builder()
                        .putBoolean("KEY_ERROR_FILE_ENCRYPTION_NULL", true)
                        .build(),
                )
            } else {
                // Every other exception, including NullPointerException from a missing stream,
                // returns its message and the source URI.
                Result.failure(
                    Data
                        .Builder()
                        .putString("KEY_ERROR_MSG", e.message)
                        .putString("KEY_IMAGE_URI", mediaUriStr)
                        .build(),
                )
            }
        }

        // Success returns no output data.
        return Result.success()
    }
}
