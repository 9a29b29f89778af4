package com.evnemex.utils

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.evnemex.EvneMexApp
import com.evnemex.data.AppDatabase
import com.evnemex.extensions.glide.PhotoCryptoFile
import com.evnemex.extensions.glide.ThumbnailCryptoFile
import com.evnemex.extensions.glide.VideoCryptoFile
import com.evnemex.model.CloudStatus
import com.evnemex.model.MediaItem
import com.evnemex.model.PhotoItem
import com.evnemex.workers.private_cloud.upload.CloudDeletePhotoFileWorker
import com.evnemex.workers.private_cloud.upload.CloudDeleteVideoFileWorker
import com.google.firebase.auth.FirebaseAuth

object MediaDeleteHelper {
    /**
     * Deletes an item from the vault: its encrypted file (and a video's thumbnail) at once; its
     * row at once too, unless the private cloud holds a copy (the item has a USN): then the row is
     * marked WAITING_FOR_DELETE, which hides it, and the cloud delete worker removes the copy (at
     * the path the upload stored, or where uploads put it) and the row.
     */
    @JvmStatic
    fun deleteMedia(context: Context, mediaItem: MediaItem) {
        val isPhoto = mediaItem is PhotoItem
        // The files go first, whichever branch follows; a null title leaves the files alone and
        // only the row is handled.
        mediaItem.title?.let { title ->
            if (isPhoto) {
                PhotoCryptoFile(title).delete()
            } else {
                VideoCryptoFile(title).delete()
                ThumbnailCryptoFile(title).delete()
            }
        }
        val database = AppDatabase.getInstance(context)
        val prefs = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        val uid = FirebaseAuth.getInstance().uid
        // A photo "a.jpg" of uid "u1" with no download URL gives "users/u1/photos/a.jpg". A null
        // uid still builds a path, but it is used only below, where uid is not null.
        val storageUrl = mediaItem.cloudDownloadUrl ?: String.format(
            "users/%s/%s/%s", uid, if (isPhoto) "photos" else "videos", mediaItem.title
        )
        // All four are needed: a USN, a signed-in user, the private cloud enabled and the fake
        // vault not active. Otherwise the row is deleted at once.
        if (mediaItem.usn != null && uid != null && prefs.getBoolean("KEY_PRIVATE_CLOUD_ENABLED", false)
            && !EvneMexApp.instance.isFakeVaultActive
        ) {
            if (isPhoto) {
                // The status is set before enqueueing, so the item is hidden even while the worker
                // waits for a network.
                database.photoDao().updateCloudStatus(mediaItem.id, CloudStatus.WAITING_FOR_DELETE)
            } else {
                database.videoDao().updateCloudStatus(mediaItem.id, CloudStatus.WAITING_FOR_DELETE)
            }
            val request = OneTimeWorkRequest.Builder(
                if (isPhoto) CloudDeletePhotoFileWorker::class.java else CloudDeleteVideoFileWorker::class.java
            )
                .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                .addTag(if (isPhoto) "KEY_DELETE_PHOTO_WORKER_TAG" else "KEY_DELETE_VIDEO_WORKER_TAG")
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInputData(
                    Data.Builder()
                        .putLong(if (isPhoto) "KEY_PHOTO_ID" else "KEY_VIDEO_ID", mediaItem.id)
                        .putString("KEY_STORAGE_URL", storageUrl)
                        .build()
                )
                .build()
            WorkManager.getInstance(context).enqueue(request)
        } else if (isPhoto) {
            database.photoDao().deletePhotoById(mediaItem.id)
        } else {
            database.videoDao().deleteVideoById(mediaItem.id)
        }
    }
}
