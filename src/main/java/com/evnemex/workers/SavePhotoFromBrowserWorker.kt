/*
 * Runs in the background to take one image from a web URL or a local file path, write it encrypted
 * into the photo vault, record it in the database and, if enabled, queue a cloud upload. doWork
 * reads the input data, opens a stream and hands it to saveStreamAsPhoto. saveStreamAsPhoto writes
 * the file, inserts a Photo row and uses the returned id to build the upload request. Errors are
 * sent to Crashlytics and turned into failure results whose output keys tell callers what went
 * wrong.
 */
package com.evnemex.workers

import vault.PhotoVaultFile
import vault.VaultFile

import android.content.Context

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.facebook.crypto.exception.CryptoInitializationException
import com.facebook.crypto.exception.KeyChainException
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.evnemex.EvneMexApp
import com.evnemex.data.AppDatabase
import com.evnemex.workers.private_cloud.upload.UploadPhotoContentFileWorker

import entities.Photo

import storage.StoragePaths

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.URL
import java.util.Date
import java.util.UUID

class SavePhotoFromBrowserWorker(appContext: Context, workerParams: WorkerParameters): Worker(appContext, workerParams) {
    private fun saveStreamAsPhoto(stream: InputStream, albumId: Int) {
        // A random UUID gives each save its own file name, so saves running at the same time
        // cannot overwrite each other's files.
        val uniqueFileName: String = UUID.randomUUID().toString()
        // The extension here and the MIME type below are always JPEG, whatever format the source
        // image has.
        val fileName = String.format("%s.%s", uniqueFileName, "jpg")
        val photoFile: VaultFile = PhotoVaultFile(fileName)
        // A partially written file is removed before the error is passed on
        try {
            photoFile.writeEncrypted(stream, this)
        } catch (exception: KeyChainException) {
            if (photoFile.exists()) {
                photoFile.delete()
            }
            throw exception
        } catch (exception: CryptoInitializationException) {
            if (photoFile.exists()) {
                photoFile.delete()
            }
            throw exception
        } catch (exception: IOException) {
            if (photoFile.exists()) {
                photoFile.delete()
            }
            throw exception
        }
        // One Date instance fills both timestamps, so a new photo starts with equal created and
        // modified times.
        val now: Date = Date()
        val photo: Photo = Photo(
            uid = 0,
            createdDateTime = now,
            albumUid = albumId,
            fileName = fileName,
            mimeType = "image/jpeg",
            modifiedDateTime = now,
            photoFileAbsolutePath = File(
                StoragePaths.photosDirPath,
                photoFile.getRelativePath()
            ).absolutePath,
            photoFileRelativePath = photoFile.getRelativePath(),
            photoFileStorageDir = StoragePaths.storageDirName
        )
        val db: AppDatabase = AppDatabase.getInstance(EvneMexApp.getInstance())
        // The id returned by insert is used for the upload tag, the worker input and the unique
        // work name.
        val photoId: Long = db.photoDao().insert(photo)
        val sharedPref = applicationContext.getSharedPreferences(
            "AppPreferences",
            Context.MODE_PRIVATE
        )
        // If no preference has been saved, this defaults to true, so uploads wait for an unmetered
        // network.
        val syncOverWifiOnly = sharedPref.getBoolean(
            "KEY_SYNC_OVER_WIFI_ONLY",
            true
        )
        val privateCloudSyncEnabled = sharedPref.getBoolean("KEY_PRIVATE_CLOUD_ENABLED", false)

        // An upload is queued only when private cloud sync is on (off by default) and sync is not
        // paused. Otherwise the photo stays local.
        if (privateCloudSyncEnabled && !EvneMexApp.getInstance().isCloudSyncPaused()) {
            val workRequest = OneTimeWorkRequest.Builder(UploadPhotoContentFileWorker::class.java)
                .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                .addTag("KEY_UPLOAD_MEDIA_WORK")
                .addTag("KEY_UPLOAD_PHOTO_WORK")
                .addTag("KEY_MEDIA_SYNC_WORK")
                .addTag(photoId.toString())
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(if (syncOverWifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
                        .build()
                ).setInputData(
                    Data.Builder()
                        .putLong("KEY_PHOTO_ID", photoId)
                        .build()
                ).build()
            // The unique name contains the photo id, and KEEP drops a new request if work with
            // that name already exists. This keeps a photo from being queued twice.
            WorkManager.getInstance(applicationContext).enqueueUniqueWork(
                String.format("KEY_UNIQUE_UPLOAD_PHOTO_WORK_%s", photoId.toString()),
                ExistingWorkPolicy.KEEP,
                workRequest
            )
        }
    }

    override fun doWork(): Result {
        val imageUrl = inputData.getString("KEY_IMAGE_URI")
        val imageDataFilePath = inputData.getString("KEY_IMAGE_DATA_FILE_URL")
        // If no album id was supplied, -1 is passed on to the Photo row without any check.
        val albumId = inputData.getInt("KEY_ALBUM_ID", -1)

        var stream: InputStream

        // When both inputs are present, the URL is used and the file path is ignored.
        if (imageUrl != null)
            stream = FirebasePerfUrlConnection.openStream(URL(imageUrl))
        else if (imageDataFilePath != null)
            stream = FileInputStream(File(imageDataFilePath))
        else {
            FirebaseCrashlytics.getInstance().recordException(Exception("imageUrl and imageDataFilePath are nulls"))
            return Result.failure(Data.Builder().putString("KEY_ERROR_MSG", "imageUrl and imageDataFilePath are nulls").build())
        }

        try {
            saveStreamAsPhoto(stream, albumId)

        } catch (exception: Exception) {
            FirebaseCrashlytics.getInstance().recordException(exception)

            // InterruptedIOException is a subclass of IOException, so it has to be tested before
            // the ENOSPC branch. For example, a socket read timeout returns the message and the
            // URL, not the no-space flag.
            return when {
                exception is InterruptedIOException ->
                    Result.failure(
                        Data.Builder()
                        .putString("KEY_ERROR_MSG", exception.message)
                        .putString("KEY_IMAGE_URI", imageUrl)
                        .build()
                    )

                // A full disk is recognised only by the text "ENOSPC" in the exception message.
                exception is IOException && exception.message?.contains("ENOSPC") == true ->
                    Result.failure(Data.Builder().putBoolean("KEY_ERROR_NO_SPACE", true).build())

                exception is EvneMexApp.FileEncryptionKeyIsNull ->
                    Result.failure(Data.Builder().putBoolean("KEY_ERROR_FILE_ENCRYPTION_NULL", true).build())

                else ->
                    Result.failure(Data.Builder()
                    .putString("KEY_ERROR_MSG", exception.message)
                    .putString("KEY_IMAGE_URI", imageUrl)
                    .build())
            }
        }

        // Success is returned only after the encrypted write and the row insert have finished.
        // Queuing the upload is part of the same step.
        return Result.success()
    }

}
