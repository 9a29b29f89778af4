/*
 * Uploads one local album to the user's Firestore "albums" collection and stores the USN that the
 * "handleUSN" callable returns for it. The document is written first and its path is then passed
 * to the callable. The returned number advances the shared KEY_CURRENT_USN or triggers an
 * incremental sync, and it is finally written to the local row.
 */
package com.evnemex.workers.private_cloud.upload

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.Blob
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.HttpsCallableResult
import com.evnemex.EvneMexApp
import com.evnemex.data.AppDatabase
import com.evnemex.model.Album

/**
 * @description Upload Album data to cloud and, extract album data from local database
 */
class UploadAlbumDataWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    private val functions: FirebaseFunctions = FirebaseFunctions.getInstance()

    override fun doWork(): Result {
        return try {
            val albumId: Long = inputData.getLong("KEY_ALBUM_ID", -1)
            // A missing KEY_ALBUM_ID (-1) or a missing row throws here and ends in failure.
            val entity: Album = AppDatabase.getInstance(applicationContext).albumDao().getAlbumById(albumId)!!

            val albumUUID = entity.albumUUID
            val isMainAlbum = entity.isMainAlbum
            val name = entity.name
            val hashedPassword = entity.hashedPassword
            val creationDate = entity.creationDate

            val firestore = FirebaseFirestore.getInstance()
            val data: MutableMap<String, Any?> = HashMap()
            data["KEY_ALBUM_IS_MAIN"] = isMainAlbum
            data["KEY_ALBUM_NAME"] = name
            data["KEY_ALBUM_HASHED_PASSWORD"] = hashedPassword?.let { Blob.fromBytes(it) }
            data["KEY_ALBUM_CREATION_DATE"] = creationDate
            data["KEY_ALBUM_UUID"] = albumUUID

            val auth = FirebaseAuth.getInstance()
            // set without merge replaces the whole document, so fields not in data are dropped.
            val documentReference = firestore.collection(String.format("users/%s/albums", auth.uid))
                .document(albumUUID).also { ref ->
                    Tasks.await(ref.set(data))
                }

            val functionData: MutableMap<String, Any?> = HashMap()
            functionData["doc_url"] = documentReference.path
            val result: HttpsCallableResult = Tasks.await(functions.getHttpsCallable("handleUSN").call(functionData))
            // The callable's result must print as a whole number, or toLong throws and the run
            // fails.
            val usn = result.data.toString().toLong()

            // Update the current USN and trigger incremental sync if needed
            val sharedPreferences = applicationContext.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
            // Locking on the application context keeps the read, compare and write of
            // KEY_CURRENT_USN from interleaving with other code in this process that locks the
            // same object.
            synchronized(applicationContext) {
                val currentUsn = sharedPreferences.getLong("KEY_CURRENT_USN", 0)
                // With 41 stored, a result of 42 stores 42. A result of 45 means 42 to 44 came
                // from elsewhere, so a sync from 41 is enqueued instead.
                if (currentUsn + 1 == usn) {
                    sharedPreferences.edit().putLong("KEY_CURRENT_USN", usn).commit()
                } else {
                    // Trigger incremental sync if USN mismatch
                    EvneMexApp.instance.enqueueIncrementalSync(currentUsn)
                }
            }

            // The row gets the cloud USN in both branches, so a later download with that USN
            // leaves it unchanged.
            AppDatabase.getInstance(applicationContext).albumDao().updateUsn(albumId, usn)
            Result.success()
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Result.failure()
        }
    }
}
