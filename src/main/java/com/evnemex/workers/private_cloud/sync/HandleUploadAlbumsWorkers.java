/*
 * Builds one upload request per album id found in the local database and enqueues them together as
 * a single unique WorkManager batch. It then reports success without waiting for the uploads.
 * Every request needs a network connection and carries its album id as input.
 */
package com.evnemex.workers.private_cloud.sync;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.Constraints;

import com.evnemex.data.AppDatabase;
import com.evnemex.workers.private_cloud.upload.UploadAlbumDataWorker;

import java.util.ArrayList;
import java.util.List;

public class HandleUploadAlbumsWorkers extends Worker {


    public HandleUploadAlbumsWorkers(
            @NonNull Context appContext,
            @NonNull WorkerParameters params) {
        super(appContext, params);
    }

    @NonNull
    @Override
    public Result doWork() {

        List<OneTimeWorkRequest> updateAlbumWorkRequests = new ArrayList<>();

        List<Integer> albumsIds = AppDatabase.Companion
                .getInstance(getApplicationContext())
                .albumDao()
                .getAlbumIds();

        // Each int id is widened to long when put into the input data under KEY_ALBUM_ID.
        for (int albumId : albumsIds) {

            OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(UploadAlbumDataWorker.class);

            // This tag is shared with the other cloud workers, so a query or cancel by it covers
            // these uploads too.
            requestBuilder.addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK");

            Constraints.Builder constraintsBuilder = new Constraints.Builder();
            constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
            requestBuilder.setConstraints(constraintsBuilder.build());

            Data.Builder dataBuilder = new Data.Builder();
            dataBuilder.putLong("KEY_ALBUM_ID", albumId);

            requestBuilder.setInputData(dataBuilder.build());

            OneTimeWorkRequest request = requestBuilder.build();

            updateAlbumWorkRequests.add(request);
        }

        // With no albums nothing is enqueued, and the job still succeeds.
        if (!updateAlbumWorkRequests.isEmpty()) {

            // All requests form one unique batch. With KEEP, if work under this name is still
            // pending or running, the whole new batch is dropped rather than added.
            WorkManager.getInstance(getApplicationContext())
                    .beginUniqueWork(
                            "KEY_SYNC_UNIQUE_UPLOAD_ALBUMS_WORKERS",
                            ExistingWorkPolicy.KEEP,
                            updateAlbumWorkRequests)
                    .enqueue();
        }

        return Result.success();
    }
}
