/*
 * Resets the upload state of videos in the local database, then queues a fresh upload for every
 * video reported as pending afterwards. Finally it records in AppPreferences that this pass has
 * run. The requests match the video requests HandleUploadMediaWorker builds, with the same tags,
 * constraints, input key and unique name.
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
import com.evnemex.workers.private_cloud.upload.UploadVideoContentWorker;

import java.util.List;

public class VideosUploadTooBigBugSizeFixerWorker extends Worker {

    /**
     * Assigned after the superclass constructor runs, so the application context is available.
     */
    private AppDatabase database = AppDatabase.Companion.getInstance(getApplicationContext());

    public VideosUploadTooBigBugSizeFixerWorker(
            @NonNull Context appContext,
            @NonNull WorkerParameters params) {
        super(appContext, params);
    }

    @NonNull
    @Override
    public Result doWork() {

        // This must run before the pending query below, so the list it returns reflects the reset.
        database.videoDao().resetUploadStatus();

        List<Long> videoIds = database.videoDao().getPendingVideoIds();

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);

        // The default of true maps to UNMETERED, and false maps to CONNECTED.
        boolean syncOverWifiOnly = prefs.getBoolean("KEY_SYNC_OVER_WIFI_ONLY", true);

        for (Long videoId : videoIds) {

            OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(UploadVideoContentWorker.class);
            requestBuilder.addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK");
            requestBuilder.addTag("KEY_UPLOAD_MEDIA_WORK");
            requestBuilder.addTag("KEY_UPLOAD_VIDEO_WORK");
            requestBuilder.addTag("KEY_MEDIA_SYNC_WORK");
            requestBuilder.addTag(String.valueOf(videoId));

            Constraints.Builder constraintsBuilder = new Constraints.Builder();
            constraintsBuilder.setRequiredNetworkType(
                    syncOverWifiOnly ? NetworkType.UNMETERED : NetworkType.CONNECTED);
            requestBuilder.setConstraints(constraintsBuilder.build());

            Data.Builder dataBuilder = new Data.Builder();
            dataBuilder.putLong("KEY_VIDEO_ID", videoId);

            requestBuilder.setInputData(dataBuilder.build());

            OneTimeWorkRequest request = requestBuilder.build();

            // KEEP with the shared per-video name skips any video whose upload is already pending
            // or running.
            WorkManager.getInstance(getApplicationContext())
                    .enqueueUniqueWork(
                            String.format("KEY_UNIQUE_UPLOAD_VIDEO_WORK_%s", String.valueOf(videoId)),
                            ExistingWorkPolicy.KEEP,
                            request);
        }

        // Set only after all requests are queued, so if anything above throws, the flag stays
        // unset; apply writes asynchronously.
        prefs.edit().putBoolean("KEY_ARE_BIG_VIDEOS_BUG_FIXED", true).apply();

        return Result.success();
    }
}
