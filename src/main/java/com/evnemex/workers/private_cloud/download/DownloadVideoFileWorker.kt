/*
 * Downloads a video and its thumbnail from Firebase Storage in a WorkManager job, or only
 * refreshes the local row from the object's custom metadata when the stored MD5 equals the cloud
 * one. The thumbnail path is built from the signed-in user's id and the video object's name, and
 * the thumbnail transfer must finish before the video transfer starts. Both transfers are held in
 * fields so onStopped can cancel them; a cancellation surfaces as
 * DownloadVideoCancellationException, after which scheduleRetry re-enqueues the job under a
 * per-USN unique name, while other failures leave the video at DOWNLOAD_FAILURE.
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
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.storage.FileDownloadTask
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.OnProgressListener
import com.evnemex.data.AppDatabase
import com.evnemex.exceptions.PrivateCloudException
import com.evnemex.extensions.glide.ThumbnailCryptoFile
import com.evnemex.extensions.glide.VideoCryptoFile
import com.evnemex.model.CloudStatus
import com.evnemex.model.VideoItem

import java.io.File
import java.util.Date
import java.util.concurrent.Executors

class DownloadVideoFileWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    private val storage = FirebaseStorage.getInstance()
    private val database: AppDatabase
    /**
     * Held so onStopped can cancel whichever transfer downloadVideo is blocked on; each stays null
     * until its own transfer begins.
     */
    private var videoDownloadTask: FileDownloadTask? = null
    /**
     * Progress is tracked only for the video task; this thumbnail task is kept just for
     * cancellation.
     */
    private var vidThumbnailDownloadTask: FileDownloadTask? = null

    init {
        // Uses applicationContext, which the Worker base class supplies once its constructor has
        // run.
        database = AppDatabase.getInstance(applicationContext)
    }

    override fun doWork(): Result {
        val storageUrl = inputData.getString("KEY_STORAGE_URL")
        val objectUSN = inputData.getLong("KEY_OBJECT_USN", -1L)
        val videoId = inputData.getLong("KEY_VIDEO_ID", -1L)

        var result = Result.success()

        try {
            val videoReference = storage.getReference(storageUrl!!)
            val firebaseAuth = FirebaseAuth.getInstance()
            // The thumbnail shares the video object's name under the user's vid_thumbnails folder,
            // e.g. users/<uid>/vid_thumbnails/clip.mp4 for a video named clip.mp4.
            val thumbnailReference = storage.getReference(
                String.format(
                    "users/%s/vid_thumbnails/%s", firebaseAuth.uid, videoReference.name
                )
            )


            // Blocks until the metadata arrives; an error here, or a missing row on the next line,
            // goes straight to the catch.
            val metadata = Tasks.await(videoReference.metadata)
            val mVidItem = database.videoDao().getVideoById(videoId)!!
            val md5Hash = mVidItem.md5Hash
            // No null check is made before comparing, so a row and an object that both lack a hash
            // take the refresh branch.
            val cloudHash = metadata.md5Hash

            // same content hash in the cloud: only the stored metadata is refreshed
            if (md5Hash == cloudHash) {

                // Only the display-name and bucket-name keys are optional and become null when
                // absent; each key read with !! must be present or the refresh fails.
                val customMetadataKeys = metadata.customMetadataKeys

                // Besides the photo-style fields, KEY_VIDEO_LENGTH is required and parsed as a
                // Long; the local id is kept and the row is marked DOWNLOADING.
                val videoItem = VideoItem(
                    videoId,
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
                        ?.getCustomMetadata("KEY_ORIGINAL_BUCKET_NAME"),
                    metadata.getCustomMetadata("KEY_VIDEO_LENGTH")!!.toLong()
                )

                database.videoDao().updateVideo(videoItem)
                // Runs after the row update and records which USN and hash the local copy now
                // matches.
                database.videoDao().updateVideoCloudSession(
                    videoId,
                    objectUSN,
                    metadata.md5Hash!!
                )
            } else {
                //download the video file here
                downloadVideo(
                    videoId, objectUSN, metadata.md5Hash,
                    thumbnailReference, videoReference
                )
            }
        } catch (e: Exception) {
            // Reached by ordinary errors and cancellations alike; scheduleRetry separates them
            // through isStopped.
            scheduleRetry(videoId, objectUSN, storageUrl!!)
            FirebaseCrashlytics.getInstance().recordException(e)
            result = Result.failure()
        }

        return result
    }

    /**
     * Only a task still in progress is cancelled, so a finished thumbnail transfer is left alone
     * while the video one is stopped.
     */
    override fun onStopped() {
        if (vidThumbnailDownloadTask != null && vidThumbnailDownloadTask!!.isInProgress) {
            vidThumbnailDownloadTask!!.cancel()
        }

        if (videoDownloadTask != null && videoDownloadTask!!.isInProgress) {
            videoDownloadTask!!.cancel()
        }
    }

    /**
     * Picks the video's next state after doWork fails. A stopped worker is rescheduled only while
     * the private cloud preference is on, and otherwise the status is left untouched; a worker
     * that failed on its own gets DOWNLOAD_FAILURE.
     */
    private fun scheduleRetry(videoId: Long, objectUSN: Long, storageUrl: String) {
        val sharedPreferences = applicationContext.getSharedPreferences(
            "AppPreferences", Context.MODE_PRIVATE
        )
        if (isStopped) {
            if (sharedPreferences.getBoolean("KEY_PRIVATE_CLOUD_ENABLED", false)) {
                database.videoDao().updateCloudStatus(
                    videoId,
                    CloudStatus.WAITING_FOR_CONTENT_DOWNLOAD
                )

                //schedule background work
                val onlyWifi = sharedPreferences.getBoolean(
                    "KEY_SYNC_OVER_WIFI_ONLY", true
                )
                // The request carries the same input keys doWork reads, so the new run targets the
                // same video id, USN and path.
                val downloadVideoFileWorkRequest = OneTimeWorkRequest.Builder(DownloadVideoFileWorker::class.java)
                    .addTag("KEY_DOWNLOAD_MEDIA_WORK")
                    .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                    .addTag("KEY_MEDIA_SYNC_WORK")
                    .addTag("KEY_DOWNLOAD_VIDEO_WORK")
                    // the USN and path tags let the Wi-Fi-only switch rebuild this request
                    .addTag(objectUSN.toString())
                    .addTag(storageUrl)
                    .addTag("KEY_VIDEO_ID:$videoId")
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
                            .putLong("KEY_OBJECT_USN", objectUSN)
                            .putLong("KEY_VIDEO_ID", videoId)
                            .putString("KEY_STORAGE_URL", storageUrl)
                            .build()
                    )
                    .build()

                // Unique work named by USN with REPLACE means a new retry for, say, USN 42
                // supersedes any pending KEY_UNIQUE_DOWNLOAD_VIDEO_WORK_42 run.
                WorkManager.getInstance(applicationContext).beginUniqueWork(
                    String.format("KEY_UNIQUE_DOWNLOAD_VIDEO_WORK_%s", objectUSN.toString()),
                    ExistingWorkPolicy.REPLACE,
                    downloadVideoFileWorkRequest
                ).enqueue()
            }
        } else {
            database.videoDao().updateCloudStatus(
                videoId,
                CloudStatus.DOWNLOAD_FAILURE
            )
        }
    }

    /**
     * Marks the row DOWNLOADING, fetches the thumbnail to ThumbnailCryptoFile's path, then the
     * video to VideoCryptoFile's path, and only then records the USN and hash; if the thumbnail
     * fails, the video is never requested.
     */
    private fun downloadVideo(
        videoId: Long,
        objectUSN: Long,
        hash: String?,
        vidThumbnailReference: StorageReference,
        videoReference: StorageReference
    ) {
        try {
            database.videoDao().updateCloudStatus(
                videoId, CloudStatus.DOWNLOADING
            )

            val vidThumbnailFile = ThumbnailCryptoFile(vidThumbnailReference.name)
            vidThumbnailDownloadTask =
                vidThumbnailReference.getFile(File(vidThumbnailFile.getAbsolutePath()))
            Tasks.await(vidThumbnailDownloadTask!!)

            val videoFile = VideoCryptoFile(videoReference.name)
            videoDownloadTask = videoReference.getFile(File(videoFile.getAbsolutePath()))
            // Progress writes go to one background thread, so they stay in submission order and
            // the callback never waits on the database.
            val executor = Executors.newSingleThreadExecutor()
            videoDownloadTask!!.addOnProgressListener(object : OnProgressListener<FileDownloadTask.TaskSnapshot> {
                override fun onProgress(taskSnapshot: FileDownloadTask.TaskSnapshot) {
                    executor.submit {
                        // Percent is computed in floating point and truncated: 3 MB of 4 MB gives
                        // 75, and any fraction below one percent gives 0.
                        database.videoDao().updateVideoCloudProgress(
                            videoId,
                            ((taskSnapshot.bytesTransferred * 100.0) / taskSnapshot.totalByteCount).toInt()
                        )
                    }
                }
            })
            Tasks.await(videoDownloadTask!!)
            database.videoDao().updateVideoCloudSession(
                videoId,
                objectUSN,
                hash!!
            )
        } catch (e: Exception) {
            // A cancellation from onStopped is rethrown as its own exception without writing a
            // status, leaving that choice to scheduleRetry.
            if (isStopped) {
                throw DownloadVideoCancellationException(videoId)
            }
            // Other errors, including a failed thumbnail download, mark the video failed and
            // rethrow so doWork records the exception.
            database.videoDao().updateCloudStatus(
                videoId,
                CloudStatus.DOWNLOAD_FAILURE
            )
            throw e
        }
    }

    /**
     * Thrown only when the worker was stopped mid-transfer; its message carries the video id for
     * the Crashlytics report.
     */
    inner class DownloadVideoCancellationException(videoId: Long) :
        PrivateCloudException(
            "Downloading Video id: $videoId has failed"
        )

}
