/*
 * Turns a gallery selection into background import jobs for one album. enqueueImport sorts the
 * items newest first and builds one WorkManager request per item, sending images to the photo
 * worker and everything else to the video worker. It submits all requests as one unique work
 * chain, then logs photo and video counts to Firebase Analytics. Every request carries a tag built
 * from the album id, and the same string is the unique work name, so importWorkInfo observes, and
 * cancelImport cancels, only this album's imports.
 */
package com.evnemex.viewmodel

import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.evnemex.EvneMexApp
import com.evnemex.workers.SavePhotoFromGalleryWorker
import com.evnemex.workers.SaveVideoFromGalleryWorker
import vault.core.media.model.MediaItem
import vault.core.media.model.MediaType

class ImportViewModel(private val albumId: Int) : ViewModel() {
    private val mWorkManager = WorkManager.getInstance(EvneMexApp.instance)
    /**
     * Per-album tag and unique work name, e.g. album 7 gives "UNIQUE_IMPORT_ITEMS_WORK_NAME.7", so
     * imports for different albums never replace each other.
     */
    private val mUniqueImportWorkTag = String.format( "UNIQUE_IMPORT_ITEMS_WORK_NAME.%s", albumId)
    private val workInfo : LiveData<List<WorkInfo>> = mWorkManager.getWorkInfosByTagLiveData(mUniqueImportWorkTag)

    /**
     * Builds worker input from item metadata; a null URI yields empty Data with no keys at all.
     */
    private fun buildPhotoInputData(
            imageUri: Uri?,
            albumId: Int,
            dateAdded: Long,
            dateCreated: Long,
            originalPath: String?,
            originalDisplayName: String?,
            originalBucketName: String?,
            shouldDelete: Boolean
    ):Data {
        val builder = Data.Builder()
        imageUri?.let {
            builder.putString("KEY_IMAGE_URI", imageUri.toString())
            builder.putInt("KEY_ALBUM_ID", albumId)
            builder.putLong("KEY_DATE_ADDED", dateAdded)
            builder.putLong("KEY_DATE_CREATED", dateCreated)
            builder.putString("KEY_ORIGINAL_PATH", originalPath)
            builder.putString("KEY_ORIGINAL_DISPLAY_NAME", originalDisplayName)
            builder.putString("KEY_ORIGINAL_BUCKET_NAME", originalBucketName)
            builder.putBoolean("KEY_SHOULD_DELETE_MEDIA_ITEMS", shouldDelete)
        }
        return builder.build()
    }

    /**
     * Uses the same key names as the photo builder, including KEY_IMAGE_URI for the video URI.
     */
    private fun buildVideoInputData(
            imageUri: Uri?,
            albumId: Int,
            dateAdded: Long,
            dateCreated: Long,
            originalPath: String?,
            originalDisplayName: String?,
            originalBucketName: String?,
            shouldDelete: Boolean
    ):Data {
        val builder = Data.Builder()
        imageUri?.let {
            builder.putString("KEY_IMAGE_URI", imageUri.toString())
            builder.putInt("KEY_ALBUM_ID", albumId)
            builder.putLong("KEY_DATE_ADDED", dateAdded)
            builder.putLong("KEY_DATE_CREATED", dateCreated)
            builder.putString("KEY_ORIGINAL_PATH", originalPath)
            builder.putString("KEY_ORIGINAL_DISPLAY_NAME", originalDisplayName)
            builder.putString("KEY_ORIGINAL_BUCKET_NAME", originalBucketName)
            builder.putBoolean("KEY_SHOULD_DELETE_MEDIA_ITEMS", shouldDelete)
        }
        return builder.build()
    }

    fun cancelImport() {
        // Cancels every request carrying the album tag, which includes every request that
        // enqueueImport builds.
        mWorkManager.cancelAllWorkByTag(mUniqueImportWorkTag)
    }


    val importWorkInfo: LiveData<List<WorkInfo>>
        get() = workInfo


    /**
     * Clears finished work records for all work in WorkManager, not just this album's, and this
     * also drops them from importWorkInfo.
     */
    fun pruneImportWork() {
        mWorkManager.pruneWork()
    }

    fun enqueueImport(mediaItems: ArrayList<MediaItem>, shouldDeleteMediaItems: Boolean) {

        // Sorts the caller's list in place, newest dateTaken first.
        mediaItems.sortWith(DateDescComparator())

        //list of requests
        val importRequests: MutableList<OneTimeWorkRequest> = ArrayList()
        var videosCount = 0 // for logging
        for (mediaItem in mediaItems) {
            val imageUri = mediaItem.imageUri
            val dateAdded = System.currentTimeMillis()
            val iWorkRequest : OneTimeWorkRequest
            // Anything that is not MediaType.IMAGE goes to the video worker and is counted as a
            // video.
            if (mediaItem.type == MediaType.IMAGE) {
                iWorkRequest = OneTimeWorkRequest.Builder(SavePhotoFromGalleryWorker::class.java).setInputData(buildPhotoInputData(
                        imageUri,
                        albumId,
                        dateAdded,
                        mediaItem.dateTaken,
                        mediaItem.path,
                        mediaItem.displayName,
                        mediaItem.bucketName,
                        shouldDeleteMediaItems)).addTag(mUniqueImportWorkTag).build()
            } else {
                iWorkRequest = OneTimeWorkRequest.Builder(SaveVideoFromGalleryWorker::class.java).setInputData(buildVideoInputData(
                        imageUri,
                        albumId,
                        dateAdded,
                        mediaItem.dateTaken,
                        mediaItem.path,
                        mediaItem.displayName,
                        mediaItem.bucketName,
                        shouldDeleteMediaItems)).addTag(mUniqueImportWorkTag).build()
                videosCount++
            }
            importRequests.add(iWorkRequest)
        }

        // REPLACE cancels any unfinished import for this album before starting. All requests form
        // a single stage, so WorkManager may run them in parallel rather than in sorted order.
        mWorkManager.beginUniqueWork(mUniqueImportWorkTag, ExistingWorkPolicy.REPLACE, importRequests).enqueue()

        //Log event to firebase
        val bundle = Bundle()
        // The photo count is derived as total minus videos, e.g. 5 items with 2 videos log 3 and
        // 2.
        bundle.putInt("pic_items_count", mediaItems.size - videosCount)
        bundle.putInt("vid_items_count", videosCount)
        FirebaseAnalytics.getInstance(EvneMexApp.instance).logEvent("import_items", bundle)
    }

    /**
     * The arguments are swapped so that the larger dateTaken sorts first, e.g. dateTaken 200 comes
     * before 100.
     */
    private class DateDescComparator : Comparator<MediaItem> {
        override fun compare(lhs: MediaItem, rhs: MediaItem): Int {
            return compareValues(rhs.dateTaken, lhs.dateTaken)
        }
    }

}
