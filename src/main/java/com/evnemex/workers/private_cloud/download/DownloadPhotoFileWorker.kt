/*
 * Downloads one photo's file from Firebase Storage as a WorkManager job, or, when the local row's
 * MD5 already matches the cloud object's, only refreshes the row from the object's custom
 * metadata. doWork blocks on both the metadata fetch and the download, so everything runs on the
 * worker thread and every error reaches its single catch, which calls scheduleRetry.
 * photoDownloadTask is shared with onStopped: cancelling it makes the awaited download throw,
 * downloadPhoto turns that into DownloadPhotoCancellationException, and scheduleRetry, seeing
 * isStopped, re-enqueues the same job instead of marking the photo failed.
 */
package com.evnemex.workers.private_cloud.download

import android.content.Context

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.google.android.gms.tasks.Tasks
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.storage.FileDownloadTask
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.OnProgressListener
import com.evnemex.data.AppDatabase
import com.evnemex.exceptions.PrivateCloudException
import com.evnemex.extensions.glide.PhotoCryptoFile
import com.evnemex.model.CloudStatus
import com.evnemex.model.PhotoItem

import java.io.File
import java.util.Date
import java.util.concurrent.Executors

class DownloadPhotoFileWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    private val storage = FirebaseStorage.getInstance()
    private val database: AppDatabase = AppDatabase.getInstance(applicationContext)
    /**
     * Kept in a field so onStopped, which runs on another thread, can cancel the transfer
     * downloadPhoto is blocked on; it stays null until a download starts.
     */
    private var photoDownloadTask: FileDownloadTask? = null

    override fun doWork(): Result {
        // Missing ids fall back to -1, while a missing storage path fails at the !! below and is
        // handled by the catch like any other error.
        val storageUrl = inputData.getString("KEY_STORAGE_URL")
        val objectUSN = inputData.getLong("KEY_OBJECT_USN", -1L)
        val photoId = inputData.getLong("KEY_PHOTO_ID", -1L)

        var result = Result.success()

        try {
            val reference = storage.getReference(storageUrl!!)
            // Tasks.await blocks this thread until the metadata request finishes and rethrows its
            // failure into the catch below.
            val metadata = Tasks.await(reference.metadata)
            // A missing local row throws here, so an unknown id ends in a retry or a failure
            // status rather than a download.
            val photoItem = database.photoDao().getPhotoById(photoId)!!
            val cloudHash = metadata.md5Hash
            // same content hash in the cloud: only the stored metadata is refreshed
            if (photoItem.md5Hash != null && photoItem.md5Hash == cloudHash) {
                // Only the display-name and bucket-name keys are optional and become null when
                // absent; every key read with !! must be present or the whole refresh fails.
                val customMetadataKeys = metadata.customMetadataKeys

                // The rebuilt row keeps the local id but takes every other field from the cloud
                // copy, including the album id looked up by its UUID.
                val photo = PhotoItem(
                    photoId,
                    Date(metadata.getCustomMetadata("KEY_DATE_ADDED")!!.toLong()),
                    database.albumDao().getAlbumIdByUuid(metadata.getCustomMetadata("KEY_ALBUM_UUID")!!),
                    metadata.getCustomMetadata("KEY_FILE_NAME"),
                    metadata.getCustomMetadata("KEY_MIME_TYPE"),
                    Date(metadata.getCustomMetadata("KEY_DATE_CREATED")!!.toLong()),
                    metadata.getCustomMetadata("KEY_ORIGINAL_PATH"),
                    CloudStatus.DOWNLOADING,
                    metadata.takeIf { customMetadataKeys.contains("KEY_ORIGINAL_DISPLAY_NAME") }
                        ?.getCustomMetadata("KEY_ORIGINAL_DISPLAY_NAME"),
                    metadata.takeIf { customMetadataKeys.contains("KEY_ORIGINAL_BUCKET_NAME") }
                        ?.getCustomMetadata("KEY_ORIGINAL_BUCKET_NAME")
                )

                database.photoDao().updatePhoto(photo)
                database.photoDao().updatePhotoCloudSession(
                    photoId,
                    objectUSN,
                    metadata.md5Hash!!
                )
            } else {
                //download the photo file here
                downloadPhoto(photoId, objectUSN, metadata.md5Hash, reference)
            }
        } catch (e: Exception) {
            // Reached by ordinary errors and by cancellations alike; scheduleRetry tells them
            // apart through isStopped.
            scheduleRetry(photoId, objectUSN, storageUrl!!)
            FirebaseCrashlytics.getInstance().recordException(e)
            result = Result.failure()
        }

        return result
    }

    override fun onStopped() {
        if (photoDownloadTask != null && photoDownloadTask!!.isInProgress) {
            photoDownloadTask!!.cancel()
        }
    }

    /**
     * Picks the photo's next state after doWork fails. A stopped worker is rescheduled only while
     * the private cloud preference is on, and with it off the status is left untouched; a worker
     * that failed on its own gets DOWNLOAD_FAILURE.
     */
    private fun scheduleRetry(photoId: Long, objectUSN: Long, storageUrl: String) {
        val sharedPreferences = applicationContext.getSharedPreferences(
            "AppPreferences", Context.MODE_PRIVATE
        )
        if (isStopped) {
            if (sharedPreferences.getBoolean("KEY_PRIVATE_CLOUD_ENABLED", false)) {
                database.photoDao().updateCloudStatus(
                    photoId,
                    CloudStatus.WAITING_FOR_CONTENT_DOWNLOAD
                )

                //schedule background work
                val onlyWifi = sharedPreferences.getBoolean(
                    "KEY_SYNC_OVER_WIFI_ONLY", true
                )
                // The request carries the same input keys doWork reads, so the new run targets the
                // same photo id, USN and path.
                val downloadPhotoFileWorkRequest = OneTimeWorkRequest.Builder(DownloadPhotoFileWorker::class.java)
                    .addTag("KEY_DOWNLOAD_MEDIA_WORK")
                    .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                    .addTag("KEY_MEDIA_SYNC_WORK")
                    .addTag("KEY_DOWNLOAD_PHOTO_WORK")
                    // the USN and path tags let the Wi-Fi-only switch rebuild this request
                    .addTag(objectUSN.toString())
                    .addTag(storageUrl)
                    .addTag("KEY_PHOTO_ID:$photoId")
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(
                                if (onlyWifi) NetworkType.UNMETERED
                                else NetworkType.CONNECTED
                            )
                            .build()
                    )
                    .setInputData(
                        Data.Builder()
                            .putLong("KEY_PHOTO_ID", photoId)
                            .putLong("KEY_OBJECT_USN", objectUSN)
                            .putString("KEY_STORAGE_URL", storageUrl)
                            .build()
                    )
                    .build()

                // Unique work named by USN with REPLACE means a new retry for, say, USN 42
                // supersedes any pending KEY_UNIQUE_DOWNLOAD_PHOTO_WORK_42 run.
                WorkManager.getInstance(applicationContext).beginUniqueWork(
                    String.format("KEY_UNIQUE_DOWNLOAD_PHOTO_WORK_%s", objectUSN.toString()),
                    ExistingWorkPolicy.REPLACE,
                    downloadPhotoFileWorkRequest
                ).enqueue()
            }
        } else {
            database.photoDao().updateCloudStatus(
                photoId,
                CloudStatus.DOWNLOAD_FAILURE
            )
        }
    }

    /**
     * Saves the object to the path PhotoCryptoFile gives for its name and records the USN and hash
     * only after the transfer completes, so a partial download never updates the session.
     */
    private fun downloadPhoto(
        photoId: Long, objectUSN: Long, hash: String?,
        reference: StorageReference
    ) {
        try {
            val file = PhotoCryptoFile(reference.name)
            photoDownloadTask = reference.getFile(File(file.getAbsolutePath()))
            // Progress writes go to one background thread, so they stay in submission order and
            // the callback never waits on the database.
            val executor = Executors.newSingleThreadExecutor()
            photoDownloadTask!!.addOnProgressListener(object : OnProgressListener<FileDownloadTask.TaskSnapshot> {
                override fun onProgress(taskSnapshot: FileDownloadTask.TaskSnapshot) {
                    executor.submit {
                        // Percent is computed in floating point and truncated: 512 of 2048 bytes
                        // gives 25, 2047 of 2048 gives 99.
                        database.photoDao().updatePhotoCloudProgress(
                            photoId,
                            ((taskSnapshot.bytesTransferred * 100.0) / taskSnapshot.totalByteCount).toInt()
                        )
                    }
                }
            })
            Tasks.await(photoDownloadTask!!)
            database.photoDao().updatePhotoCloudSession(
                photoId,
                objectUSN,
                hash!!
            )
        } catch (e: Exception) {
            // A cancellation from onStopped is rethrown as its own exception without writing a
            // status, leaving that choice to scheduleRetry.
            if (isStopped) {
                throw DownloadPhotoCancellationException(photoId)
            }
            // Other errors mark the photo failed and rethrow so doWork still records the exception
            // and returns failure.
            database.photoDao().updateCloudStatus(
                photoId,
                CloudStatus.DOWNLOAD_FAILURE
            )
            throw e
        }
    }

    /**
     * Thrown only when the worker was stopped mid-download; its message carries the photo id for
     * the Crashlytics report.
     */
    inner class DownloadPhotoCancellationException(photoId: Long) :
        PrivateCloudException(
            "Downloading photo id: $photoId has failed"
        )


}
