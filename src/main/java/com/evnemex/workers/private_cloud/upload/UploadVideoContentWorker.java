/*
 * Uploads one locally stored video and its thumbnail to Firebase Storage as a WorkManager job,
 * then registers the change with a cloud function and records the outcome in the local database.
 * doWork reads the video row and uploads the file. During the upload, a progress listener writes
 * the session URI and percentage through a single-thread executor. After the upload, doWork
 * patches the album metadata if the album changed mid-upload, uploads the thumbnail, and asks the
 * handleUSN callable for an update sequence number. The uploadTask field is shared with onStopped,
 * which cancels it; the resulting exception lands in doWork's catch, where a stopped worker goes
 * to scheduleUploadRetry instead of being marked failed.
 */
package com.evnemex.workers.private_cloud.upload;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.evnemex.EvneMexApp;
import com.evnemex.data.AppDatabase;
import com.evnemex.extensions.glide.CryptoFile;
import com.evnemex.extensions.glide.ThumbnailCryptoFile;
import com.evnemex.extensions.glide.VideoCryptoFile;
import com.evnemex.model.CloudStatus;
import com.evnemex.model.VideoItem;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UploadVideoContentWorker extends Worker {

    private FirebaseStorage storage;
    private FirebaseAuth auth;
    private FirebaseFunctions functions;
    private AppDatabase database;
    /**
     * Held as a field so onStopped can cancel the in-flight video upload and scheduleUploadRetry
     * can tell whether it finished; it stays null until doWork starts the upload.
     */
    private UploadTask uploadTask;

    /**
     * Set on the first progress callback that carries a session URI, so that URI is written to the
     * database only once per run.
     */
    private boolean videoUrlStored = false;

    public UploadVideoContentWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
        storage = FirebaseStorage.getInstance();
        auth = FirebaseAuth.getInstance();
        functions = FirebaseFunctions.getInstance();
        database = AppDatabase.Companion.getInstance(this.getApplicationContext());
    }

    @NonNull
    @Override
    public Result doWork() {
        // A missing input id reads as -1; if the lookup finds no row, the job ends with failure
        // before any status is changed.
        long videoId = this.getInputData().getLong("KEY_VIDEO_ID", -1);
        VideoItem videoItem = database.videoDao().getVideoById(videoId);
        if (videoItem == null) return Result.failure();
        // The row is marked UPLOADING before the size check, so an oversized file goes from
        // UPLOADING to FILE_SIZE_TOO_LARGE.
        database.videoDao().updateCloudStatus(videoId, CloudStatus.UPLOADING);
        CryptoFile localFile = new VideoCryptoFile(videoItem.getTitle());
        // The title alone names the object under users/<uid>/videos/, and this same path is later
        // saved to the row and reused for retries and cloud deletion.
        String cloudPath = String.format("users/%s/videos/%s", auth.getCurrentUser().getUid(), videoItem.getTitle());
        try {
            final StorageReference fileRef = storage.getReference(cloudPath);
            String uuid = database.albumDao().getUuidById(videoItem.getAlbumId());
            // The limit is 2500 MiB, i.e. 2500 × 1024 × 1024 = 2,621,440,000 bytes; the long
            // literal keeps the product from overflowing int, whose maximum is 2,147,483,647.
            if (localFile.getLength() > 2500L * 1024 * 1024) {
                database.videoDao().updateCloudStatus(videoId, CloudStatus.FILE_SIZE_TOO_LARGE);
                return Result.failure();
            }
            // A missing original creation date is filled from the added date so the "KEY_DATE_CREATED" entry
            // below never dereferences null.
            if (videoItem.getOriginalDateCreated() == null)
                videoItem.setOriginalDateCreated(videoItem.getAddedDate());
            Uri localFileUri = Uri.fromFile(new File(localFile.getAbsolutePath()));
            // Custom metadata carries both dates as epoch milliseconds, plus album uuid, original
            // path, file name, MIME type and duration, all as strings.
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
                    )
                    .setCustomMetadata(
                            "KEY_VIDEO_LENGTH",
                            String.valueOf(videoItem.getDuration())
                    ).build();
            // The third argument is an existing upload session URI; passing null starts a new
            // upload session instead of resuming one.
            uploadTask = fileRef.putFile(localFileUri, metadata, null);
            // A single-thread executor runs the database writes in submission order and keeps them
            // off the thread that delivers progress callbacks.
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            uploadTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onProgress(@NonNull UploadTask.TaskSnapshot snapshot) {
                    Uri snapshotUri = snapshot.getUploadSessionUri();
                        if (snapshotUri != null && !videoUrlStored) {
                            videoUrlStored = true;

                            executorService.submit(new Runnable() {
                                @Override
                                public void run() {
                                    database.videoDao().updateVideoCloudSessionUri(videoId, snapshotUri.toString());
                                }
                            });
                        }
                    executorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            // The percentage is truncated toward zero: 52,428,800 of 104,857,600
                            // bytes gives 50.0, stored as 50, and 1 of 3 bytes gives 33.
                            double progressDouble = ((double) snapshot.getBytesTransferred()) * 100 / ((double) snapshot.getTotalByteCount());
                            int progress = (int) progressDouble;
                            database.videoDao().updateVideoCloudProgress(videoId, progress);
                        }
                    });
                }
            });
            // Blocks the worker thread until the upload ends; a failed or cancelled upload throws
            // here and skips everything below.
            UploadTask.TaskSnapshot uploadTaskSnapshot = Tasks.await(uploadTask);

            // The album may have been changed while uploading, so the row is re-read and
            // KEY_ALBUM_UUID is patched when it differs from the uuid sent at the start.
            int newAlbumId = database.videoDao().getVideoAlbumId(videoId);
            if (newAlbumId != videoItem.getAlbumId()) {
                //update metadata
                String newUuid = database.albumDao().getUuidById(newAlbumId);
                StorageMetadata updates = new StorageMetadata.Builder()
                        .setCustomMetadata(
                                "KEY_ALBUM_UUID",
                                newUuid
                        )
                        .build();
                Tasks.await(fileRef.updateMetadata(updates));
            }

            // The thumbnail goes to vid_thumbnails under the same title, with the same metadata
            // keys as the video.
            CryptoFile localFileThumbnail = new ThumbnailCryptoFile(videoItem.getTitle());
            String cloudPathThumbnail = String.format("users/%s/vid_thumbnails/%s", auth.getCurrentUser().getUid(), videoItem.getTitle());
            StorageReference fileRefThumbnail = storage.getReference(cloudPathThumbnail);

            Uri localFileThumbnailUri = Uri.fromFile(new File(localFileThumbnail.getAbsolutePath()));
            metadata = new StorageMetadata.Builder()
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
                    )
                    .setCustomMetadata(
                            "KEY_VIDEO_LENGTH",
                            String.valueOf(videoItem.getDuration())
                    ).build();
            // The thumbnail upload is awaited before the sequence number is requested, so a
            // thumbnail failure leaves the row without cloud info.
            Tasks.await(fileRefThumbnail.putFile(localFileThumbnailUri, metadata, null));

            Map<String, Object> params = new HashMap<>();
            // doc_url is the storage path reported for the uploaded video; the callable answers
            // with a sequence number as its data.
            params.put("doc_url", uploadTaskSnapshot.getMetadata().getPath());
            Task<HttpsCallableResult> usnTask = functions.getHttpsCallable("handleUSN").call(params);
            HttpsCallableResult usnTaskResult = Tasks.await(usnTask);
            // The reply is parsed through its string form, so a non-numeric reply throws
            // NumberFormatException into the catch.
            long usn = Long.valueOf(usnTaskResult.getData().toString());
            SharedPreferences sharedPreferences = this.getApplicationContext().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
            // Locking the application context serializes this read-compare-write with other
            // workers that lock the same object. If the stored value is 41 and 42 comes back, 42
            // is saved. If 45 comes back, numbers 42–44 were assigned elsewhere, so an incremental
            // sync from 41 is queued and the stored value stays 41.
            synchronized (this.getApplicationContext()){
                long currentUsn = sharedPreferences.getLong("KEY_CURRENT_USN", 0);
                if (currentUsn + 1 == usn){
                    sharedPreferences.edit().putLong("KEY_CURRENT_USN", usn).commit();
                } else {
                    EvneMexApp.Companion.getInstance().enqueueIncrementalSync(currentUsn);
                }
            }
            // Saves the cloud path, the sequence number and the MD5 of the uploaded video.
            database.videoDao().updateVideoCloudInfo(videoId, cloudPath, usn, uploadTaskSnapshot.getMetadata().getMd5Hash());
            // A stop that arrives after the work finished is turned into an exception so the catch
            // block reschedules the upload.
            if (this.isStopped()) throw new CancellationException("Cancelled after video upload task finished");
            return Result.success();
        } catch (Exception e) {
            // A stop, whether from onStopped's cancel or from WorkManager, leads to a retry, while
            // any other error marks the row UPLOAD_FAILURE; every exception is reported to
            // Crashlytics and the job returns failure.
            if (this.isStopped()) {
                scheduleUploadRetry(videoId, cloudPath);
            }
            else database.videoDao().updateCloudStatus(videoId, CloudStatus.UPLOAD_FAILURE);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return Result.failure();
    }

    /**
     * Nothing is rescheduled when private cloud is off or the fake vault is open.
     */
    private void scheduleUploadRetry(long videoId, String cloudPath) {
        SharedPreferences sharedPreferences = this.getApplicationContext().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
        // When the keys were never written, Wi-Fi-only defaults to true and private cloud defaults
        // to false.
        boolean syncOnlyOnWiFi = sharedPreferences.getBoolean("KEY_SYNC_OVER_WIFI_ONLY", true);
        boolean private_cloud_enabled = sharedPreferences.getBoolean("KEY_PRIVATE_CLOUD_ENABLED", false);
        if (!private_cloud_enabled) return;
        if (EvneMexApp.Companion.getInstance().isFakeVaultActive()) return;
        // No row means the video was deleted. If the upload was still incomplete, a
        // CloudDeleteVideoFileWorker is queued for cloudPath on any connected network; either way
        // nothing is re-uploaded.
        if (database.videoDao().getVideoById(videoId) == null) {
            if (uploadTask != null && !uploadTask.isComplete()) {
                //the video has been removed while the upload was in progress, so cancellation has
                //been requested and now we have to remove the video file that remains from the
                //cloud storage.
                OneTimeWorkRequest cloudDeleteVideoFileWorker = new OneTimeWorkRequest.Builder(CloudDeleteVideoFileWorker.class)
                        .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                        .addTag("KEY_DELETE_VIDEO_WORKER_TAG")
                        .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                        .setInputData(new Data.Builder().putString("KEY_STORAGE_URL", cloudPath).build())
                        .build();

                WorkManager.getInstance(this.getApplicationContext())
                        .enqueue(cloudDeleteVideoFileWorker)
                        .getResult();
            }
            return;
        }
        // The row is reset to waiting, then a fresh job is queued under a per-video unique name;
        // KEEP drops this request if unfinished work with that name already exists. Wi-Fi-only
        // maps to an unmetered network constraint, otherwise any connection will do.
        database.videoDao().updateCloudStatus(videoId, CloudStatus.WAITING_FOR_CONTENT_UPLOAD);
        //next upload must be made starting from scratch
        OneTimeWorkRequest uploadVideoWorkRequest = new OneTimeWorkRequest.Builder(UploadVideoContentWorker.class)
                .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                .addTag("KEY_UPLOAD_MEDIA_WORK")
                .addTag("KEY_UPLOAD_VIDEO_WORK")
                .addTag("KEY_MEDIA_SYNC_WORK")
                .addTag(String.valueOf(videoId))
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(syncOnlyOnWiFi ? NetworkType.UNMETERED : NetworkType.CONNECTED).build())
                .setInputData(new Data.Builder().putLong("KEY_VIDEO_ID", videoId).build())
                .build();
        WorkManager.getInstance(this.getApplicationContext()).enqueueUniqueWork(
                String.format("KEY_UNIQUE_UPLOAD_VIDEO_WORK_%s", String.valueOf(videoId)),
                ExistingWorkPolicy.KEEP,
                uploadVideoWorkRequest
        );
    }

    @Override
    public void onStopped() {
        // Cancelling makes the Tasks.await in doWork throw, which reaches the catch with isStopped
        // true and so goes through scheduleUploadRetry.
        if (uploadTask != null && uploadTask.isInProgress() && !uploadTask.isComplete()) {
            uploadTask.cancel();
        }
    }
}
