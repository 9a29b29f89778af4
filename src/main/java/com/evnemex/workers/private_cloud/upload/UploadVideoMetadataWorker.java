/*
 * Pushes a video's current metadata (dates, album uuid, original path, file name and MIME type)
 * onto its existing Firebase Storage object, then gets an update sequence number from the
 * handleUSN callable and stores it on the row. It applies the same sequence-number check as the
 * content upload worker, and on any error it marks the row UPLOAD_FAILURE and returns failure.
 */
package com.evnemex.workers.private_cloud.upload;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.evnemex.EvneMexApp;
import com.evnemex.data.AppDatabase;
import com.evnemex.model.CloudStatus;
import com.evnemex.model.MediaItem;

import java.util.HashMap;
import java.util.Map;

public class UploadVideoMetadataWorker extends Worker {

    private FirebaseStorage storage;
    private FirebaseAuth auth;
    private FirebaseFunctions functions;
    private AppDatabase database;

    public UploadVideoMetadataWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
        storage = FirebaseStorage.getInstance();
        auth = FirebaseAuth.getInstance();
        functions = FirebaseFunctions.getInstance();
        database = AppDatabase.Companion.getInstance(this.getApplicationContext());
    }

    @NonNull
    @Override
    public Result doWork() {
        // A missing input id reads as -1.
        long videoId = this.getInputData().getLong("KEY_VIDEO_ID", -1);
        try{
            // A missing row throws here and is caught below, marking the video UPLOAD_FAILURE.
            MediaItem videoItem = database.videoDao().getVideoById(videoId);
            // As in the content upload, a missing DATE_CREATED is filled in with the added date.
            if (videoItem.getOriginalDateCreated() == null) {
                videoItem.setOriginalDateCreated(videoItem.getAddedDate());
            }
            String uuid = database.albumDao().getUuidById(videoItem.getAlbumId());
            // KEY_VIDEO_LENGTH is not set here; updateMetadata changes only the keys it is given,
            // so the length written at upload stays on the object.
            StorageMetadata metadata = new StorageMetadata.Builder()
                    .setCustomMetadata(
                            "KEY_DATE_ADDED",
                            String.valueOf(videoItem.getAddedDate().getTime())
                    )
                    .setCustomMetadata(
                            "KEY_DATE_CREATED",
                            String.valueOf(videoItem.getOriginalDateCreated().getTime())
                    )
                    .setCustomMetadata(
                            "KEY_ALBUM_UUID",
                            uuid
                    )
                    .setCustomMetadata(
                            "KEY_ORIGINAL_PATH",
                            videoItem.getPath()
                    )
                    .setCustomMetadata(
                            "KEY_FILE_NAME",
                            videoItem.getTitle()
                    )
                    .setCustomMetadata(
                            "KEY_MIME_TYPE",
                            videoItem.getMimeType()
                    ).build();

            // auth.getUid() and the title rebuild the path the content worker uploaded to; if no
            // object exists there, the update fails and lands in the catch.
            String cloudPath = String.format("users/%s/videos/%s", auth.getUid(), videoItem.getTitle());
            // The awaited result is the object's updated metadata, whose path is sent as doc_url.
            metadata = Tasks.await(storage.getReference(cloudPath).updateMetadata(metadata));

            Map<String, Object> params = new HashMap<>();
            params.put("doc_url", metadata.getPath());
            Task<HttpsCallableResult> usnTask = functions.getHttpsCallable("handleUSN").call(params);
            HttpsCallableResult usnTaskResult = Tasks.await(usnTask);
            long usn = Long.valueOf(usnTaskResult.getData().toString());
            SharedPreferences sharedPreferences = this.getApplicationContext().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
            // Same lock and check as the content worker: only the next number in sequence advances
            // KEY_CURRENT_USN, and any gap queues an incremental sync from the stored value.
            synchronized (this.getApplicationContext()) {
                long currentUsn = sharedPreferences.getLong("KEY_CURRENT_USN", 0);
                if (currentUsn + 1 == usn) {
                    sharedPreferences.edit().putLong("KEY_CURRENT_USN", usn).commit();
                } else {
                    EvneMexApp.Companion.getInstance().enqueueIncrementalSync(currentUsn);
                }
            }
            // Only the sequence number is written here; the cloud status is left unchanged on
            // success.
            database.videoDao().updateVideoUsn(videoId, usn);

            return Result.success();
        } catch (Exception e) {
            // Any failure, including a missing row or a failed callable, marks the row
            // UPLOAD_FAILURE; this worker never reschedules itself.
            database.videoDao().updateCloudStatus(videoId, CloudStatus.UPLOAD_FAILURE);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return Result.failure();
    }
}
