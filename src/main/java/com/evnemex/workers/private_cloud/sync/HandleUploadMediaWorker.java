/*
 * Queues an upload for each photo and each video that the local database reports as pending, each
 * as its own unique WorkManager job keyed by the media id. Photos are queued before videos. Both
 * use the network rule read once from the Wi-Fi-only preference. The worker only enqueues: it
 * returns success without waiting for any upload, and an empty pending list simply queues nothing.
 */
package com.evnemex.workers.private_cloud.sync;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.evnemex.data.AppDatabase;
import com.evnemex.workers.private_cloud.upload.UploadPhotoContentFileWorker;
import com.evnemex.workers.private_cloud.upload.UploadVideoContentWorker;

import java.util.List;

public class HandleUploadMediaWorker extends Worker {

    /**
     * Initialised when the instance is built, after the superclass constructor has run, so
     * getApplicationContext() is already available here.
     */
    AppDatabase database = AppDatabase.Companion.getInstance(getApplicationContext());

    public HandleUploadMediaWorker(
            @NonNull Context appContext,
            @NonNull WorkerParameters params) {
        super(appContext, params);
    }

    @NonNull
    @Override
    public Result doWork() {

        List<Long> localPhotosIds = database.photoDao().getPendingPhotoIds();

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);

        // Defaults to true, so with the preference unset uploads wait for an unmetered network
        // (UNMETERED); false allows any connection (CONNECTED).
        boolean syncOverWifiOnly = prefs.getBoolean("KEY_SYNC_OVER_WIFI_ONLY", true);

        for (Long localPhotoId : localPhotosIds) {

            OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(UploadPhotoContentFileWorker.class);
            requestBuilder.addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK");
            requestBuilder.addTag("KEY_UPLOAD_MEDIA_WORK");
            requestBuilder.addTag("KEY_UPLOAD_PHOTO_WORK");
            requestBuilder.addTag("KEY_MEDIA_SYNC_WORK");
            // The id as a tag lets a single item's upload be looked up or cancelled, while the
            // other tags group it with all media, photo or sync work.
            requestBuilder.addTag(String.valueOf(localPhotoId));

            Constraints.Builder constraintsBuilder = new Constraints.Builder();
            constraintsBuilder.setRequiredNetworkType(
                    syncOverWifiOnly ? NetworkType.UNMETERED : NetworkType.CONNECTED);
            requestBuilder.setConstraints(constraintsBuilder.build());

            Data.Builder dataBuilder = new Data.Builder();
            dataBuilder.putLong("KEY_PHOTO_ID", localPhotoId);

            requestBuilder.setInputData(dataBuilder.build());

            OneTimeWorkRequest request = requestBuilder.build();

            // Each photo gets its own unique name with KEEP. If an upload for this id is already
            // pending or running, this request is discarded, so re-running the worker does not
            // duplicate uploads. Example: id 42 gives KEY_UNIQUE_UPLOAD_PHOTO_WORK_42.
            WorkManager.getInstance(getApplicationContext())
                    .enqueueUniqueWork(
                            String.format("KEY_UNIQUE_UPLOAD_PHOTO_WORK_%s", String.valueOf(localPhotoId)),
                            ExistingWorkPolicy.KEEP,
                            request);
        }

        List<Long> localVideosIds = database.videoDao().getPendingVideoIds();

        for (Long localVideoId : localVideosIds) {

            OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(UploadVideoContentWorker.class);
            requestBuilder.addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK");
            requestBuilder.addTag("KEY_UPLOAD_MEDIA_WORK");
            requestBuilder.addTag("KEY_UPLOAD_VIDEO_WORK");
            requestBuilder.addTag("KEY_MEDIA_SYNC_WORK");
            requestBuilder.addTag(String.valueOf(localVideoId));

            Constraints.Builder constraintsBuilder = new Constraints.Builder();
            constraintsBuilder.setRequiredNetworkType(
                    syncOverWifiOnly ? NetworkType.UNMETERED : NetworkType.CONNECTED);
            requestBuilder.setConstraints(constraintsBuilder.build());

            Data.Builder dataBuilder = new Data.Builder();
            dataBuilder.putLong("KEY_VIDEO_ID", localVideoId);

            requestBuilder.setInputData(dataBuilder.build());

            OneTimeWorkRequest request = requestBuilder.build();

            // Videos follow the same rule under KEY_UNIQUE_UPLOAD_VIDEO_WORK_<id>.
            // VideosUploadTooBigBugSizeFixerWorker uses this name too, so the two never queue the
            // same video at the same time.
            WorkManager.getInstance(getApplicationContext())
                    .enqueueUniqueWork(
                            String.format("KEY_UNIQUE_UPLOAD_VIDEO_WORK_%s", String.valueOf(localVideoId)),
                            ExistingWorkPolicy.KEEP,
                            request);
        }

        return Result.success();
    }
}
