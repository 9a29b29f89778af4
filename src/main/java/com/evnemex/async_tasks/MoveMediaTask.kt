/*
 * Moves the selected photos and videos into the album with destAlbumId on a background thread,
 * calling the DAOs with ids in batches of 200. When the private cloud setting is on and the fake
 * vault is not active, it enqueues one network-constrained metadata upload work request per moved
 * id. onPostExecute logs analytics and shows a localized toast. It then passes request code 1006
 * to the sheet's parent fragment when that fragment implements OnActivityResultListener, and
 * dismisses the bottom sheet if it is still attached.
 */
package com.evnemex.async_tasks

import android.app.Activity
import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.analytics.FirebaseAnalytics
import com.evnemex.EvneMexApp
import com.evnemex.data.AppDatabase
import com.evnemex.model.MediaItem
import com.evnemex.model.PhotoItem
import com.evnemex.model.VideoItem
import com.evnemex.secret.calculator.R
import com.evnemex.utils.OnActivityResultListener
import com.evnemex.workers.private_cloud.upload.UploadPhotoMetadataWorker
import com.evnemex.workers.private_cloud.upload.UploadVideoMetadataWorker
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

/**
 * dialogFragment is the bottom sheet the move was started from; its parent fragment receives the
 * result.
 */
class MoveMediaTask(
    private val destAlbumId: Long, private val destAlbumName: String,
    private val mediaItems: Array<MediaItem>, private val dialogFragment: BottomSheetDialogFragment
) : AsyncTask<Void?, Void?, Void?>() {
    override fun doInBackground(vararg voids: Void?): Void? {
        val photoIds = ArrayList<Long>()
        val videoIds = ArrayList<Long>()
        // Items that are neither PhotoItem nor VideoItem are not moved.
        for (mediaItem in mediaItems) {
            if (mediaItem is PhotoItem) {
                photoIds.add(mediaItem.id)
            } else if (mediaItem is VideoItem) {
                videoIds.add(mediaItem.id)
            }
        }

        if (photoIds.size > 0) {
            // chunked(200) splits 450 ids into 200, 200 and 50, which means three DAO calls.
            val chunkedPhotoIds = photoIds.chunked(200)
            for (chunk in chunkedPhotoIds) {
                AppDatabase.getInstance(EvneMexApp.instance)
                    .photoDao().movePhotosToAlbum(destAlbumId, chunk)

                // Upload is skipped in the fake vault; the setting is read again for each
                // chunk.
                if (EvneMexApp.instance
                        .getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
                        .getBoolean("KEY_PRIVATE_CLOUD_ENABLED", false) &&
                    !EvneMexApp.instance.isFakeVaultActive
                ) {
                    // Each id gets its own request that runs only with a connected network. Both
                    // tags let the work be queried or cancelled by either tag.
                    for (id in chunk) {
                        val uploadMetadataWorker: OneTimeWorkRequest.Builder =
                            OneTimeWorkRequest.Builder(UploadPhotoMetadataWorker::class.java)
                        uploadMetadataWorker.addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                        uploadMetadataWorker.addTag("KEY_UPLOAD_PHOTO_METADATA_WORKER_TAG")
                        val constraints = Constraints.Builder()
                        constraints.setRequiredNetworkType(NetworkType.CONNECTED)
                        uploadMetadataWorker.setConstraints(constraints.build())
                        val data = Data.Builder()
                        data.putLong("KEY_PHOTO_ID", id)
                        uploadMetadataWorker.setInputData(data.build())
                        WorkManager.getInstance(EvneMexApp.instance).beginWith(uploadMetadataWorker.build())
                            .enqueue()
                    }
                }
            }
        }

        // The video branch mirrors the photo branch, using the video DAO, the video worker, the
        // video tag and the KEY_VIDEO_ID input.
        if (videoIds.size > 0) {
            val chunkedVideoIds = videoIds.chunked(200)
            for (chunk in chunkedVideoIds) {
                AppDatabase.getInstance(EvneMexApp.instance)
                    .videoDao().moveVideosToAlbum(destAlbumId, chunk)

                // The same setting and fake-vault check as for photos, also read again for each
                // chunk.
                if (EvneMexApp.instance
                        .getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
                        .getBoolean("KEY_PRIVATE_CLOUD_ENABLED", false) &&
                    !EvneMexApp.instance.isFakeVaultActive
                ) {
                    for (id in chunk) {
                        val uploadMetadataWorker: OneTimeWorkRequest.Builder =
                            OneTimeWorkRequest.Builder(UploadVideoMetadataWorker::class.java)
                        uploadMetadataWorker.addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                        uploadMetadataWorker.addTag("KEY_UPLOAD_VIDEO_METADATA_WORKER_TAG")
                        val constraints = Constraints.Builder()
                        constraints.setRequiredNetworkType(NetworkType.CONNECTED)
                        uploadMetadataWorker.setConstraints(constraints.build())
                        val data = Data.Builder()
                        data.putLong("KEY_VIDEO_ID", id)
                        uploadMetadataWorker.setInputData(data.build())
                        WorkManager.getInstance(EvneMexApp.instance).beginWith(uploadMetadataWorker.build())
                            .enqueue()
                    }
                }
            }
        }

        return null
    }

    override fun onPostExecute(aVoid: Void?) {
        // The count is mediaItems.size, which also includes items of unsupported types that were
        // not moved.
        val bundle = Bundle()
        bundle.putInt("value", mediaItems.size)
        FirebaseAnalytics.getInstance(EvneMexApp.instance)
            .logEvent("move_items", bundle)

        // The quantity string picks singular or plural wording for the count, for example 1 item
        // or 3 items.
        val plural = EvneMexApp.instance.resources
            .getQuantityString(R.plurals.items, mediaItems.size)
        val res = EvneMexApp.instance.resources
            .getString(R.string.moved_to, mediaItems.size, plural, destAlbumName)

        Toast.makeText(EvneMexApp.instance, res, Toast.LENGTH_LONG).show()

        val fragment = dialogFragment.parentFragment
        // The parent gets request code 1006 with RESULT_OK and no data through onActivityResult2.
        if (fragment is OnActivityResultListener) {
            fragment.onActivityResult2(1006, Activity.RESULT_OK, null)
        }

        // Dismissal is skipped when the sheet was already detached or is being removed while the
        // task ran.
        if (dialogFragment.isAdded && !dialogFragment.isRemoving) {
            dialogFragment.dismiss()
        }
    }
}
