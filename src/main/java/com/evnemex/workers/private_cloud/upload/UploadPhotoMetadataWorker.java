/*
 * Pushes a photo's current properties onto its already uploaded object in Firebase Storage. It
 * reads the photo and its album's UUID from the local database and writes six custom metadata
 * entries to users/<uid>/photos/<title>. It then registers the change through the handleUSN
 * callable. The returned USN is reconciled with the value in shared preferences and saved on the
 * photo row, and any failure marks the photo UPLOAD_FAILURE.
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
import com.google.firebase.storage.StorageReference;
import com.evnemex.EvneMexApp;
import com.evnemex.data.AppDatabase;
import com.evnemex.model.CloudStatus;
import com.evnemex.model.MediaItem;

import java.util.HashMap;
import java.util.Map;

// this worker updates the custom metadata of an uploaded photo and stores the returned USN
public class UploadPhotoMetadataWorker extends Worker {

    private FirebaseStorage storage;
    private FirebaseAuth auth;
    private FirebaseFunctions functions;
    private AppDatabase database;

    public UploadPhotoMetadataWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        this.storage = FirebaseStorage.getInstance();
        this.auth = FirebaseAuth.getInstance();
        this.functions = FirebaseFunctions.getInstance();
        this.database = AppDatabase.Companion.getInstance(getApplicationContext());
    }

    @NonNull
    @Override
    public Result doWork() {
        long photoId = getInputData().getLong("KEY_PHOTO_ID", -1);

        try {
            // If this lookup returns null, the next line throws, so that case also ends in the
            // catch block with UPLOAD_FAILURE.
            MediaItem photo = database.photoDao().getPhotoById(photoId);

            int albumId = photo.getAlbumId();
            String uuid = database.albumDao().getUuidById(albumId);

            // As in the content upload, a missing DATE_CREATED is filled in with the added date.
            if (photo.getOriginalDateCreated() == null) {
                // This changes only the in-memory item; nothing in this method writes it back to
                // the database.
                photo.setOriginalDateCreated(photo.getAddedDate());
            }

            StorageMetadata.Builder metadata = new StorageMetadata.Builder();
            // Dates are stored as epoch milliseconds in decimal text, so a Date at 1500 ms becomes
            // "1500".
            metadata.setCustomMetadata("KEY_DATE_ADDED", String.valueOf(photo.getAddedDate().getTime()));
            metadata.setCustomMetadata("KEY_DATE_CREATED", String.valueOf(photo.getOriginalDateCreated().getTime()));
            metadata.setCustomMetadata("KEY_ALBUM_UUID", uuid);
            metadata.setCustomMetadata("KEY_ORIGINAL_PATH", photo.getPath());
            metadata.setCustomMetadata("KEY_FILE_NAME", photo.getTitle());
            metadata.setCustomMetadata("KEY_MIME_TYPE", photo.getMimeType());
            // These are the same six keys UploadPhotoContentFileWorker sets at upload time, so
            // both workers describe the object in the same shape.
            StorageMetadata builtMetadata = metadata.build();

            // This path must match the one UploadPhotoContentFileWorker uploads to, built from the
            // user id and the photo title. updateMetadata on a path with no object fails the task
            // and lands in the catch block.
            String photoName = String.format("users/%s/photos/%s", this.auth.getUid(), photo.getTitle());

            StorageReference storageRef = storage.getReference(photoName);

            Task<StorageMetadata> finalTask = storageRef.updateMetadata(builtMetadata);
            StorageMetadata photoMetadataRef = Tasks.await(finalTask);

            Map<String, Object> data = new HashMap<>();
            // The path is taken from the metadata the server returned rather than from photoName,
            // and no is_delete flag is sent, unlike the delete workers.
            data.put("doc_url", photoMetadataRef.getPath());

            Task<HttpsCallableResult> usnFunction =  functions.getHttpsCallable("handleUSN").call(data);
            HttpsCallableResult result = Tasks.await(usnFunction);

            long newUsn =  Long.valueOf(result.getData().toString());

            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
            // the stored USN is only advanced when the new one directly follows it
            synchronized (getApplicationContext()) {
                // For example, with 20 stored, a returned 21 is saved, while a returned 23 leaves
                // 20 and enqueues an incremental sync from 20.
                long latest = sharedPref.getLong("KEY_CURRENT_USN", 0l);
                if ((latest + 1) == newUsn) {
                    sharedPref.edit().putLong("KEY_CURRENT_USN", newUsn).commit();
                } else {
                    // we have missed incremental usn data, kick off a sync
                    EvneMexApp.Companion.getInstance().enqueueIncrementalSync(latest);
                }
            }

            // Only the USN is written here; the photo's cloud status is left as it was.
            database.photoDao().updatePhotoUsn(photoId, newUsn);
        } catch (Exception e) {
            // The same status is set whichever step failed, including the metadata update, the
            // function call or the USN parse.
            database.photoDao().updateCloudStatus(photoId, CloudStatus.UPLOAD_FAILURE);
            // report the exception
            FirebaseCrashlytics.getInstance().recordException(e);
            return Result.failure();

        }

        return Result.success();
    }
}
