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
import com.google.firebase.storage.StorageTask;
import com.google.firebase.storage.UploadTask;
import com.evnemex.EvneMexApp;
import com.evnemex.data.AppDatabase;
import com.evnemex.extensions.glide.CryptoFile;
import com.evnemex.extensions.glide.PhotoCryptoFile;
import com.evnemex.model.CloudStatus;
import com.evnemex.model.MediaItem;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// this worker uploads the content of a photo, along with all its properties
// the properties are uploaded as custom metadata; as soon as we have the
// upload session uri it is stored in the photo table of the db
public class UploadPhotoContentFileWorker extends Worker {

    private FirebaseStorage storage;
    private FirebaseAuth auth;
    private FirebaseFunctions functions;
    private UploadTask uploadTask;
    private boolean urlStored = false;
    private AppDatabase database;

    public UploadPhotoContentFileWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        this.storage = FirebaseStorage.getInstance();
        this.auth = FirebaseAuth.getInstance();
        this.functions = FirebaseFunctions.getInstance();
        this.database = AppDatabase.Companion.getInstance(getApplicationContext());
    }

    /**
     * Called only when the worker was stopped. If cloud sync is on and not paused, it either
     * cleans up a partial upload for a deleted photo or re-enqueues this upload.
     */
    private void scheduleRetry(long photoId, String photo_name){
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(
                "AppPreferences", Context.MODE_PRIVATE);
        // The stored value is the wifi-only setting, not the live network state, and it defaults
        // to true.
        boolean syncOverWifiOnly = sharedPref.getBoolean("KEY_SYNC_OVER_WIFI_ONLY", true); //if true, sync only on wi-fi

        // With cloud sync off or in the fake vault, nothing is rescheduled and the photo keeps its current
        // status.
        if (sharedPref.getBoolean("KEY_PRIVATE_CLOUD_ENABLED", false) && !EvneMexApp.Companion.getInstance().isFakeVaultActive()) {
        } else {
            return;
        }

        //photo was deleted, so attempt to delete it from cloud as well, if there is something to delete
        //just delete the original file, if we have something in the cloud it will be there
        if(database.photoDao().findPhotoId(photoId) == null){
            StorageTask<UploadTask.TaskSnapshot> uploadPhotoTask = this.uploadTask;
            //an upload was started, so part of the file may already be in the cloud
            if(uploadPhotoTask != null && !uploadPhotoTask.isComplete()){
                OneTimeWorkRequest.Builder cloudDeletePhotoFileWorkBuilder = new OneTimeWorkRequest.Builder(CloudDeletePhotoFileWorker.class)
                        .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                        .addTag("KEY_DELETE_PHOTO_WORKER_TAG");

                Data.Builder dataBuilder = new Data.Builder();
                // The delete worker reads only the storage path here; its photo id falls back to
                // -1.
                dataBuilder.putString("KEY_STORAGE_URL", photo_name);
                cloudDeletePhotoFileWorkBuilder.setInputData(dataBuilder.build());

                OneTimeWorkRequest cloudDeletePhotoFileRequest = cloudDeletePhotoFileWorkBuilder.build();

                WorkManager
                        .getInstance(getApplicationContext())
                        .enqueue(cloudDeletePhotoFileRequest)
                        .getResult();
            }

            return;
        }

        // The status is reset so the retried upload starts from the waiting state.
        database.photoDao().updateCloudStatus(photoId, CloudStatus.WAITING_FOR_CONTENT_UPLOAD);

        // if we need to add photo, we will submit the retry
        OneTimeWorkRequest.Builder uploadPhotoFileContentWorkBuilder = new OneTimeWorkRequest.Builder(UploadPhotoContentFileWorker.class)
                .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                .addTag("KEY_UPLOAD_MEDIA_WORK")
                .addTag("KEY_UPLOAD_PHOTO_WORK")
                .addTag("KEY_MEDIA_SYNC_WORK")
                .addTag(String.valueOf(photoId));

        // constraint to check the network state
        Constraints.Builder constraints = new Constraints.Builder();
        // Wifi-only maps to UNMETERED; otherwise any connection is enough.
        constraints.setRequiredNetworkType(syncOverWifiOnly ? NetworkType.UNMETERED : NetworkType.CONNECTED);

        uploadPhotoFileContentWorkBuilder.setConstraints(constraints.build());

        // set input data for the worker
        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putLong("KEY_PHOTO_ID", photoId);
        uploadPhotoFileContentWorkBuilder.setInputData(dataBuilder.build());

        OneTimeWorkRequest uploadPhotoFileWorkRequest = uploadPhotoFileContentWorkBuilder.build();

        // KEEP with a per-photo unique name means a pending retry for the same photo is not
        // replaced.
        WorkManager
                .getInstance(getApplicationContext())
                .enqueueUniqueWork(String.format("KEY_UNIQUE_UPLOAD_PHOTO_WORK_%s", String.valueOf(photoId)),
                        ExistingWorkPolicy.KEEP, uploadPhotoFileWorkRequest);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Reads the photo id passed in by the scheduling code.
        long photoId = getInputData().getLong("KEY_PHOTO_ID", -1);
        MediaItem photo = database.photoDao().getPhotoById(photoId);

        // Photo rows deleted before the worker runs end the work with no status change.
        if (photo == null) {
            return Result.failure();
        }

        database.photoDao().updateCloudStatus(photoId, CloudStatus.UPLOADING);

        // photoName is built before the try block so the catch can still pass it to scheduleRetry.
        String photoName = String.format("users/%s/photos/%s", this.auth.getCurrentUser().getUid(), photo.getTitle());

        try {
            StorageReference storageRef = storage.getReference(photoName);

            int albumId = photo.getAlbumId();
            String uuid = database.albumDao().getUuidById(albumId);

            CryptoFile cachedFile = new PhotoCryptoFile(photo.getTitle());

            // 15728640 is 15 MiB; doubled, the limit is 31457280 bytes (30 MiB).
            long maxFileLength = 15728640*2l;

            // Oversized files are marked FILE_SIZE_TOO_LARGE and are not retried.
            if(cachedFile.getLength() > maxFileLength){
                database.photoDao().updateCloudStatus(photoId, CloudStatus.FILE_SIZE_TOO_LARGE);
                return Result.failure();
            }

            Date addedOnDate = photo.getAddedDate();
            // The DATE_CREATED metadata is read from the original creation date, so that date is
            // filled in with the added date when it is missing.
            if (photo.getOriginalDateCreated() == null) {
                // just in case the field is null because of some bug in code
                // so that sync can always find the date
                photo.setOriginalDateCreated(addedOnDate);
            }

            Uri uri = Uri.fromFile(new File(cachedFile.getAbsolutePath()));
            StorageMetadata.Builder metadata = new StorageMetadata.Builder();
            metadata.setCustomMetadata("KEY_DATE_ADDED", String.valueOf(addedOnDate.getTime()));
            metadata.setCustomMetadata("KEY_DATE_CREATED", String.valueOf(photo.getOriginalDateCreated().getTime()));
            metadata.setCustomMetadata("KEY_ALBUM_UUID", uuid);
            metadata.setCustomMetadata("KEY_ORIGINAL_PATH", photo.getPath());
            metadata.setCustomMetadata("KEY_FILE_NAME", photo.getTitle());
            metadata.setCustomMetadata("KEY_MIME_TYPE", photo.getMimeType());

            this.uploadTask = storageRef.putFile(uri, metadata.build(), null);

            // A single thread runs the database writes in submission order, so the session uri is
            // written before the progress updates that follow it.
            final ExecutorService executor = Executors.newSingleThreadExecutor();
            uploadTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onProgress(UploadTask.TaskSnapshot snapshot) {
                    // store the upload session uri once, then the progress of the upload
                    final Uri url = snapshot.getUploadSessionUri();
                    // urlStored makes sure the session uri is written only once per worker
                    // instance.
                    if (url != null && !urlStored) {
                        urlStored = true;
                        executor.submit(new Runnable() {
                            @Override
                            public void run() {
                                database.photoDao().updatePhotoCloudSessionUri(photoId, url.toString());
                            }
                        });
                    }

                    executor.submit(new Runnable() {
                        @Override
                        public void run() {
                            // Example: 5,000,000 of 20,000,000 bytes gives 25. A total of 0 gives
                            // NaN, which the int cast turns into 0.
                            int p = (int) ((100.0 * snapshot.getBytesTransferred()) / snapshot.getTotalByteCount());
                            database.photoDao().updatePhotoCloudProgress(photoId, p);
                        }
                    });
                }
            });

            // Blocks until the upload completes or fails; a cancelled upload throws into the catch
            // block.
            UploadTask.TaskSnapshot snapshotTask = Tasks.await(uploadTask);

            // now check if the album was changed by the user in this meantime
            int newAlbumId = database.photoDao().getPhotoAlbumId(photoId);

            // The album may have changed while the upload ran, so only the album uuid metadata is
            // patched afterwards.
            if (newAlbumId != albumId) {
                // need to update it
                String updateUuid = database.albumDao().getUuidById(newAlbumId);
                StorageMetadata.Builder newMetadata = new StorageMetadata.Builder();
                newMetadata.setCustomMetadata("KEY_ALBUM_UUID", updateUuid);
                Task<StorageMetadata> nTask = storageRef.updateMetadata(newMetadata.build());
                Tasks.await(nTask);
            }

            Map<String, Object> data = new HashMap<>();
            data.put("doc_url", snapshotTask.getMetadata().getPath());

            Task<HttpsCallableResult> usnFunction =  functions.getHttpsCallable("handleUSN").call(data);
            HttpsCallableResult result = Tasks.await(usnFunction);

            long newUsn =  Long.valueOf(result.getData().toString());

            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
            // the stored USN is only advanced when the new one directly follows it
            synchronized (getApplicationContext()) {
                long latest = sharedPref.getLong("KEY_CURRENT_USN", 0l);
                if ((latest + 1) == newUsn) {
                    sharedPref.edit().putLong("KEY_CURRENT_USN", newUsn).commit();
                } else {
                    // we have missed incremental usn data, kick off a sync
                    EvneMexApp.Companion.getInstance().enqueueIncrementalSync(latest);
                }
            }

            // The result is stored before the stop check, so a late stop still keeps the finished
            // upload on record.
            database.photoDao().updatePhotoCloudInfo(photoId, photoName, newUsn,
                    snapshotTask.getMetadata().getMd5Hash());

            //the work was stopped, retry
            if(isStopped()){
                // Throwing here routes a late stop into the retry path of the catch block.
                throw new CancellationException("Cancelled after photo upload task finished");
            }

        } catch (Exception e) {
            // A stop schedules a retry; any other error is marked as an upload failure.
            if(isStopped()){
                scheduleRetry(photoId, photoName);
            }else {
                database.photoDao().updateCloudStatus(photoId, CloudStatus.UPLOAD_FAILURE);
            }
            // report the exception
            FirebaseCrashlytics.getInstance().recordException(e);
            return Result.failure();
        }

        return Result.success();
    }

    @Override
    public void onStopped() {
        // Work cancellation also cancels the upload, but only when the check on the task passes.
        if(uploadTask != null && uploadTask.isInProgress()) {
            uploadTask.cancel();
        }
    }
}
