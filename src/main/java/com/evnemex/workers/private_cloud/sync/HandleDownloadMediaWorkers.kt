/*
 * Pulls photo and video records that changed in the signed-in user's Firestore collections since a
 * given USN and reconciles them with the local database, one page of up to 100 documents at a
 * time. doWork reads the start USN and runs the photo pass, then the video pass. Each pass keeps
 * calling its page method, feeding the last USN it saw into the next query, until a page comes
 * back empty. For each document, a tombstone removes the local file and row, an unknown item gets
 * a row built from Cloud Storage metadata, and a new or newer item gets a unique download job
 * queued with WorkManager.
 */
package com.evnemex.workers.private_cloud.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.evnemex.EvneMexApp
import com.evnemex.data.AppDatabase
import com.evnemex.extensions.glide.PhotoCryptoFile
import com.evnemex.extensions.glide.ThumbnailCryptoFile
import com.evnemex.extensions.glide.VideoCryptoFile
import com.evnemex.model.CloudStatus
import com.evnemex.model.PhotoItem
import com.evnemex.model.VideoItem
import com.evnemex.workers.private_cloud.download.DownloadPhotoFileWorker
import com.evnemex.workers.private_cloud.download.DownloadVideoFileWorker
import java.util.Date

/**
 * Runs on WorkManager's background thread, which the blocking Tasks.await calls need because they
 * must not run on the main thread.
 */
class HandleDownloadMediaWorkers(context: Context, workerParams: WorkerParameters):
    Worker(context, workerParams) {

    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()
    private val auth: FirebaseAuth = FirebaseAuth.getInstance()
    /**
     * database and appDatabase both come from AppDatabase.getInstance with the application
     * context. The first serves entity lookups and the second serves album lookups, while inserts
     * and deletes go through AppDatabase.getInstance(EvneMexApp.getInstance()).
     */
    private val database: AppDatabase = AppDatabase.getInstance(applicationContext)
    private val workManager: WorkManager = WorkManager.getInstance(applicationContext)
    private val storage: FirebaseStorage = FirebaseStorage.getInstance()
    private val appDatabase = AppDatabase.getInstance(applicationContext)

    private fun syncPhotos(fromUsn: Long){

        // Each call returns the USN of the last document it handled, and that value becomes the
        // exclusive lower bound of the next query. -1 ends the loop, so a starting value of -1
        // fetches nothing. For example, starting from 0 with 230 newer documents, the pages return
        // 100, 200 and 230, then -1 on the empty fourth query.
        var usn = fromUsn
        while (usn != -1L) {
            usn = processPhotoPage(usn)
        }
    }

    /**
     * Returns the last processed USN or -1 if pagination should stop
     */

    private fun processPhotoPage(fromUsn: Long): Long {
        // Ascending order on the filtered field makes the last document of a page the one with the
        // highest USN, and the next query uses it as its bound.
        val syncQuery = firestore
            .collection(String.format("users/%s/photos", auth.uid))
            .whereGreaterThan("USN", fromUsn)
            .limit(100L)
            .orderBy("USN")

        // Blocks until the query finishes. A query failure is not caught in this method, so it
        // propagates to doWork and ends the whole run with failure.
        val snapshot = Tasks.await(syncQuery.get())

        // Stays -1 when the page is empty, which is the stop signal for syncPhotos.
        var objectUSN: Long = -1

        for (documentSnap in snapshot) {

            // Each document is handled in its own try, so one malformed record is reported and
            // skipped without aborting the rest of the page.
            try {
                val id = documentSnap.id

                // Read first, so a later failure in this document still moves the returned cursor
                // past it. A missing USN throws here and leaves the cursor at the previous
                // document.
                objectUSN = documentSnap.getLong("USN")!!

                // The Firestore document path is also used as the Cloud Storage object path, both
                // for the metadata read below and as input to the download job.
                val storageUrl = documentSnap.reference
                    .path

                // The document id is the lookup key for the local row; null means this device
                // holds no copy yet.
                val photoEntity = database.photoDao()
                    .getPhotoByFileName(id)

                if (photoEntity == null) {
                    // A tombstone for an item that was never stored locally needs no action.
                    if (documentSnap.contains("is_delete")) {
                        continue
                    }

                    val storageReference = storage.getReference(storageUrl)

                    // Custom metadata on the stored object carries the fields for the new row.
                    // Required keys are unwrapped with !!, so a missing one throws and the catch
                    // below skips the document.
                    val metadata = Tasks.await(storageReference
                        .metadata)

                    // The album is resolved from its UUID in the metadata to the local album id.
                    val albumId = appDatabase
                        .albumDao()
                        .getAlbumIdByUuid(metadata.getCustomMetadata(
                            "KEY_ALBUM_UUID")!!
                        )

                    val customMetadata = metadata.customMetadataKeys

                    // KEY_DATE_ADDED and KEY_DATE_CREATED are read as millisecond timestamps
                    // through Date(Long), so a non-numeric value throws and the document is
                    // skipped. The row is marked DOWNLOADING because the file is not yet on the
                    // device, and the two optional names are null when their keys are absent.
                    val photoItem = PhotoItem(
                        id = 0L,
                        albumId = albumId,
                        dateAdded = Date(metadata.getCustomMetadata("KEY_DATE_ADDED")!!
                            .toLong()),
                        title = metadata.getCustomMetadata("KEY_FILE_NAME"),
                        type = metadata.getCustomMetadata("KEY_MIME_TYPE"),
                        originalDateCreated = Date(metadata.getCustomMetadata("KEY_DATE_CREATED")!!
                            .toLong()),
                        originalPath = metadata.getCustomMetadata("KEY_ORIGINAL_PATH"),
                        cloudStatus = CloudStatus.DOWNLOADING,
                        originalDisplayName = if (customMetadata.contains("KEY_ORIGINAL_DISPLAY_NAME")) metadata.getCustomMetadata("KEY_ORIGINAL_DISPLAY_NAME") else null,
                        originalBucketDisplayName = if (customMetadata.contains("KEY_ORIGINAL_BUCKET_NAME")) metadata.getCustomMetadata("KEY_ORIGINAL_BUCKET_NAME") else null
                    )

                    // The returned row id is passed to the download job, so the row has to exist
                    // before the job is queued.
                    val photoItemId = AppDatabase.getInstance(EvneMexApp.getInstance())
                        .photoDao()
                        .insert(photoItem)

                    // Read per document. The default of true means an unset preference limits
                    // downloads to unmetered networks.
                    val wifiOnly = applicationContext
                        .getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
                        .getBoolean("KEY_SYNC_OVER_WIFI_ONLY", true)

                    // Tags cover general categories plus this item's USN, storage path and row id,
                    // so WorkManager's tag queries can find or cancel the job by any of them.
                    val downloadRequest =
                        OneTimeWorkRequest.Builder(DownloadPhotoFileWorker::class.java)
                            .addTag("KEY_DOWNLOAD_MEDIA_WORK")
                            .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                            .addTag("KEY_DOWNLOAD_PHOTO_WORK")
                            .addTag("KEY_MEDIA_SYNC_WORK")
                            .addTag(objectUSN.toString())
                            .addTag(storageUrl)
                            .addTag("KEY_PHOTO_ID:${photoItemId}")
                            .setConstraints(Constraints.Builder().apply{setRequiredNetworkType(if(wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)}.build())
                            .setInputData(
                                Data.Builder().apply {
                                    putLong("KEY_PHOTO_ID", photoItemId)
                                    putLong("KEY_OBJECT_USN", objectUSN)
                                    putString("KEY_STORAGE_URL", storageUrl)
                                }.build()
                            )
                            .build()

                    // The unique name is keyed by USN with KEEP, so running sync again over the
                    // same range while the earlier job is still pending or running does not queue
                    // a duplicate. Photo and video names use different prefixes, so equal USNs in
                    // the two collections do not collide.
                    workManager
                        .enqueueUniqueWork(String.format("KEY_UNIQUE_DOWNLOAD_PHOTO_WORK_%s", objectUSN.toString()), ExistingWorkPolicy.KEEP, downloadRequest)

                } else {
                    // A tombstone for a local item removes its encrypted file, located by the
                    // row's title, and then its row; when the title is null, only the row is
                    // deleted.
                    if (documentSnap.contains("is_delete")) {
                        photoEntity.title?.let {
                            PhotoCryptoFile(it).delete()
                        }

                        AppDatabase.getInstance(EvneMexApp.getInstance())
                            .photoDao()
                            .deletePhotoById(photoEntity.id)

                        continue
                    }

                    // Only a cloud USN newer than the stored one triggers a re-download. With a
                    // local USN of 42, a cloud USN of 42 or 40 is skipped, while 43 proceeds. A
                    // null local USN always proceeds.
                    if (photoEntity.usn != null) {
                        if (photoEntity.usn == objectUSN) {
                            continue
                        }

                        if (objectUSN <= photoEntity.usn!!) {
                            continue
                        }
                    }

                    val wifiOnly = applicationContext.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
                        .getBoolean("KEY_SYNC_OVER_WIFI_ONLY", true)

                    // The existing row id is reused and the row is left unchanged here; otherwise
                    // the request matches the one built for new items.
                    val downloadRequest =
                        OneTimeWorkRequest.Builder(DownloadPhotoFileWorker::class.java)
                            .addTag("KEY_DOWNLOAD_MEDIA_WORK")
                            .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                            .addTag("KEY_DOWNLOAD_PHOTO_WORK")
                            .addTag("KEY_MEDIA_SYNC_WORK")
                            .addTag("KEY_PHOTO_ID:${photoEntity.id}")
                            .addTag(objectUSN.toString())
                            .addTag(storageUrl)
                            .setConstraints(Constraints.Builder().apply{setRequiredNetworkType(if(wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)}.build())
                            .setInputData(
                                Data.Builder().apply {
                                    putLong("KEY_PHOTO_ID", photoEntity.id)
                                    putLong("KEY_OBJECT_USN", objectUSN)
                                    putString("KEY_STORAGE_URL", storageUrl)
                                }.build()
                            )
                            .build()

                    workManager
                        .enqueueUniqueWork(String.format("KEY_UNIQUE_DOWNLOAD_PHOTO_WORK_%s", objectUSN.toString()), ExistingWorkPolicy.KEEP, downloadRequest)
                }
            } catch (e: Exception) {
                // Reported without rethrowing, so the loop continues with the next document.
                FirebaseCrashlytics.getInstance()
                    .recordException(e)
            }
        }

        // USN of the last document whose USN was read, or -1 for an empty page. A short page still
        // returns a value, so one extra empty query is needed to end the loop.
        return objectUSN
    }

    private fun syncVideos(fromUsn: Long) {
        // Same cursor loop as syncPhotos, driven by processVideoPage.
        var usn = fromUsn
        while (usn != -1L) {
            usn = processVideoPage(usn)
        }
    }

    /**
     * Returns the last processed USN or -1 if pagination should stop
     */
    private fun processVideoPage(fromUsn: Long): Long {
        // Same paging rules as processPhotoPage, applied to the videos collection.
        val syncQuery = firestore
            .collection(String.format("users/%s/videos", auth.uid))
            .whereGreaterThan("USN", fromUsn)
            .limit(100L)
            .orderBy("USN")

        val snapshot = Tasks.await(syncQuery.get())
        var objectUSN: Long = -1

        for (documentSnap in snapshot) {
            try {
                val id = documentSnap.id
                objectUSN = documentSnap.getLong("USN")!!
                val storageUrl = documentSnap.reference.path
                val videoEntity = database.videoDao().getVideoByFileName(id)

                if (videoEntity == null) {
                    if (documentSnap.contains("is_delete")) {
                        continue
                    }

                    val storageReference = storage.getReference(storageUrl)
                    val metadata = Tasks.await(storageReference.metadata)
                    val albumId = appDatabase
                        .albumDao()
                        .getAlbumIdByUuid(metadata.getCustomMetadata("KEY_ALBUM_UUID")!!)
                    val customMetadata = metadata.customMetadataKeys

                    // Unlike photos, KEY_VIDEO_LENGTH is required: it is unwrapped and parsed as a
                    // Long, so a missing or non-numeric value skips the document.
                    val videoItem = VideoItem(
                        id = 0L,
                        albumId = albumId,
                        dateAdded = Date(metadata.getCustomMetadata("KEY_DATE_ADDED")!!.toLong()),
                        title = metadata.getCustomMetadata("KEY_FILE_NAME"),
                        type = metadata.getCustomMetadata("KEY_MIME_TYPE"),
                        originalDateCreated = Date(metadata.getCustomMetadata("KEY_DATE_CREATED")!!
                            .toLong()),
                        originalPath = metadata.getCustomMetadata("KEY_ORIGINAL_PATH"),
                        cloudStatus = CloudStatus.DOWNLOADING,
                        originalDisplayName = if (customMetadata.contains("KEY_ORIGINAL_DISPLAY_NAME")) metadata.getCustomMetadata("KEY_ORIGINAL_DISPLAY_NAME") else null,
                        originalBucketDisplayName = if (customMetadata.contains("KEY_ORIGINAL_BUCKET_NAME")) metadata.getCustomMetadata("KEY_ORIGINAL_BUCKET_NAME") else null,
                        videoLength = metadata
                            .getCustomMetadata("KEY_VIDEO_LENGTH")!!
                            .toLong()
                    )

                    // The row is inserted first, and its id is then handed to the download job as
                    // KEY_VIDEO_ID.
                    val videoItemId = AppDatabase.getInstance(EvneMexApp.getInstance())
                        .videoDao()
                        .insert(videoItem)

                    val wifiOnly = applicationContext.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
                        .getBoolean("KEY_SYNC_OVER_WIFI_ONLY", true)

                    val downloadRequest =
                        OneTimeWorkRequest.Builder(DownloadVideoFileWorker::class.java)
                            .addTag("KEY_DOWNLOAD_MEDIA_WORK")
                            .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                            .addTag("KEY_DOWNLOAD_VIDEO_WORK")
                            .addTag("KEY_MEDIA_SYNC_WORK")
                            .addTag(objectUSN.toString())
                            .addTag(storageUrl)
                            .addTag("KEY_VIDEO_ID:${videoItemId}")
                            .setConstraints(Constraints.Builder().apply{setRequiredNetworkType(if(wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)}.build())
                            .setInputData(
                                Data.Builder().apply {
                                    putLong("KEY_VIDEO_ID", videoItemId)
                                    putLong("KEY_OBJECT_USN", objectUSN)
                                    putString("KEY_STORAGE_URL", storageUrl)
                                }.build()
                            )
                            .build()

                    // Unique per USN with KEEP, under a video-specific prefix.
                    workManager.enqueueUniqueWork(String.format("KEY_UNIQUE_DOWNLOAD_VIDEO_WORK_%s", objectUSN.toString()), ExistingWorkPolicy.KEEP, downloadRequest)
                } else {
                    // Deletes both the encrypted video and its thumbnail file, each named by the
                    // row's title, before removing the row.
                    if (documentSnap.contains("is_delete")) {
                        videoEntity.title?.let {
                            VideoCryptoFile(it).delete()
                            ThumbnailCryptoFile(it).delete()
                        }

                        AppDatabase.getInstance(EvneMexApp.getInstance())
                            .videoDao()
                            .deleteVideoById(videoEntity.id)

                        continue
                    }

                    // Same rule as photos: skip unless the cloud USN is newer than the stored one
                    // or the stored one is null.
                    if (videoEntity.usn != null) {
                        if (videoEntity.usn == objectUSN) {
                            continue
                        }

                        if (objectUSN <= videoEntity.usn!!) {
                            continue
                        }
                    }

                    val wifiOnly = applicationContext.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
                        .getBoolean("KEY_SYNC_OVER_WIFI_ONLY", true)

                    val downloadRequest =
                        OneTimeWorkRequest.Builder(DownloadVideoFileWorker::class.java)
                            .addTag("KEY_DOWNLOAD_MEDIA_WORK")
                            .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                            .addTag("KEY_DOWNLOAD_VIDEO_WORK")
                            .addTag("KEY_MEDIA_SYNC_WORK")
                            .addTag(objectUSN.toString())
                            .addTag(storageUrl)
                            .addTag("KEY_VIDEO_ID:${videoEntity.id}")
                            .setConstraints(Constraints.Builder().apply{setRequiredNetworkType(if(wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)}.build())
                            .setInputData(
                                Data.Builder().apply {
                                    putLong("KEY_VIDEO_ID", videoEntity.id)
                                    putLong("KEY_OBJECT_USN", objectUSN)
                                    putString("KEY_STORAGE_URL", storageUrl)
                                }.build()
                            )
                            .build()

                    workManager.enqueueUniqueWork(String.format("KEY_UNIQUE_DOWNLOAD_VIDEO_WORK_%s", objectUSN.toString()), ExistingWorkPolicy.KEEP, downloadRequest)
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance()
                    .recordException(e)
            }
        }

        return objectUSN
    }

    override fun doWork(): ListenableWorker.Result {
        // -1 is both the default for a missing key and the stop value of the page loops, so
        // without KEY_SYNC_FROM_USN no query is made and the work still reports success.
        val usn = inputData.getLong("KEY_SYNC_FROM_USN", -1L)

        try {
            // Photos run to completion before videos start, and both passes begin from the same
            // USN. An exception from the photo pass skips the video pass.
            syncPhotos(usn)
            syncVideos(usn)

            return ListenableWorker.Result.success()
        } catch (e: Exception) {
            // Only query-level failures reach this point, since per-document errors are caught
            // inside the page methods. Returning failure rather than retry means WorkManager will
            // not rerun this request.
            FirebaseCrashlytics.getInstance()
                .recordException(e)
        }

        return ListenableWorker.Result.failure()
    }
}
