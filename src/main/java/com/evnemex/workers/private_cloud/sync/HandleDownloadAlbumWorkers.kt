/*
 * Downloads album records from the signed-in user's Firestore "albums" collection into the local
 * Room database. doWork reads the starting USN, applies the main album first when that value is 0,
 * then pages through documents with higher USNs in ascending order. Each page goes to
 * applyAlbumChanges, which inserts, deletes or updates local rows and returns the last USN it saw
 * as the next lower bound. A failing document is logged and skipped, while a failing query fails
 * the whole run.
 */
package com.evnemex.workers.private_cloud.sync

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import com.evnemex.data.AppDatabase
import com.evnemex.model.Album
import com.evnemex.model.CloudStatus
import com.evnemex.secret.calculator.R
import java.util.Date
import java.util.UUID

class HandleDownloadAlbumWorkers(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    private val auth: FirebaseAuth = FirebaseAuth.getInstance()
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()
    private val database: AppDatabase = AppDatabase.getInstance(applicationContext)

    override fun doWork(): Result {
        // Missing input gives -1, so fetchAllAlbumChanges skips its loop and nothing is
        // downloaded.
        val fromUsn: Long = inputData.getLong("KEY_SYNC_FROM_USN", -1)
        return try {
            if (fromUsn == 0L) {
                // Sync main album first
                syncMainAlbum()
            }
            fetchAllAlbumChanges(fromUsn)
            Result.success()
        } catch (e: Exception) {
            // Per-document errors never get here because applyAlbumChanges catches them; only
            // query or setup errors do.
            Result.failure()
        }
    }

    /**
     * The loop ends only when an empty page makes applyAlbumChanges return -1. For example, 250
     * documents from 0 give bounds of 0, then the USNs of the 100th, 200th and 250th documents,
     * then -1.
     */
    private fun fetchAllAlbumChanges(fromUsn: Long) {
        var currentUsn = fromUsn
        while (currentUsn != -1L) {
            val result: QuerySnapshot = Tasks.await(
                firestore.collection(String.format("users/%s/albums", auth.uid))
                    .whereGreaterThan("USN", currentUsn)
                    .orderBy("USN")
                    .limit(100)
                    .get()
            )
            // The next page starts after the last USN seen, so no document is fetched twice.
            currentUsn = applyAlbumChanges(result)
        }
    }

    /**
     * The returned USN is ignored, so the paging start does not move, and the main album is met
     * again in fetchAllAlbumChanges.
     */
    private fun syncMainAlbum() {
        val result: QuerySnapshot = Tasks.await(
            firestore.collection(String.format("users/%s/albums", auth.uid))
                .whereEqualTo("KEY_ALBUM_IS_MAIN", true)
                .get()
        )
        applyAlbumChanges(result)
    }

    private fun applyAlbumChanges(result: QuerySnapshot): Long {
        // maxUsn takes each document's USN in turn, so it equals the highest USN only because the
        // query orders by USN ascending.
        var maxUsn = -1L
        for (document in result) {
            try {
                // A document without USN throws here, is skipped and leaves maxUsn unchanged.
                val incomingUsn = document.getLong("USN")!!
                maxUsn = incomingUsn
                val uuid = document.id
                val existingAlbum = database.albumDao().getAlbumByUUID(uuid)
                val hashedPassword = document.getBlob("KEY_ALBUM_HASHED_PASSWORD")?.toBytes()
                // Rows are matched by document id, but an inserted row takes its UUID from
                // KEY_ALBUM_UUID, or a random one if that field is missing.
                if (existingAlbum == null || existingAlbum.usn == null) {
                    if (!document.contains("is_delete")) {
                        val album = Album(
                            0,
                            document.getString("KEY_ALBUM_UUID") ?: UUID.randomUUID().toString(),
                            document.getBoolean("KEY_ALBUM_IS_MAIN") ?: false,
                            0,
                            document.getString("KEY_ALBUM_NAME") ?: applicationContext.getString(R.string.unknown),
                            hashedPassword,
                            0,
                            0,
                            document.getDate("KEY_ALBUM_CREATION_DATE") ?: Date(),
                            incomingUsn,
                            CloudStatus.SYNCED
                        )
                        AppDatabase.getInstance(applicationContext).albumDao().insertAlbum(album)
                    }
                } else if (document.contains("is_delete")) {
                    database.albumDao().deleteAlbumByUuid(uuid)
                } else if (existingAlbum.usn != null) {
                    val existingAlbumUsn = existingAlbum.usn
                    // Only a strictly newer cloud USN overwrites: local 5 with incoming 7 updates,
                    // and incoming 5 or 3 is ignored.
                    if ((existingAlbumUsn != incomingUsn)) {
                        if (incomingUsn > existingAlbumUsn) {
                            val album = Album(
                                existingAlbum.id,
                                document.getString("KEY_ALBUM_UUID") ?: UUID.randomUUID().toString(),
                                document.getBoolean("KEY_ALBUM_IS_MAIN") ?: false,
                                0,
                                document.getString("KEY_ALBUM_NAME") ?: applicationContext.getString(R.string.unknown),
                                hashedPassword,
                                0,
                                0,
                                document.getDate("KEY_ALBUM_CREATION_DATE") ?: Date(),
                                incomingUsn,
                                CloudStatus.SYNCED,
                                // the sort settings are the device's own, not synced
                                existingAlbum.sortField,
                                existingAlbum.sortOrder
                            )
                            database.albumDao().updateAlbum(album)
                        }
                    }
                }
            } catch (e: Exception) {
                // Catching here lets the rest of the page still apply.
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
        return maxUsn
    }
}
