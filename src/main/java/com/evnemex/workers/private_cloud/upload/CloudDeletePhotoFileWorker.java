/*
 * Removes a photo's file from Firebase Storage and then deletes its local database row. Once the
 * storage delete completes, it reports the deletion through the handleUSN callable and reconciles
 * the returned USN with the value in shared preferences. It then deletes the row for KEY_PHOTO_ID.
 * The row is deleted whether the cloud steps succeed or not; only the result returned to
 * WorkManager differs.
 */
package com.evnemex.workers.private_cloud.upload;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.evnemex.EvneMexApp;
import com.evnemex.data.AppDatabase;

import java.util.HashMap;
import java.util.Map;

public class CloudDeletePhotoFileWorker extends Worker {

    private FirebaseStorage storage;
    private FirebaseFunctions functions;

    public CloudDeletePhotoFileWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        this.storage = FirebaseStorage.getInstance();
        this.functions = FirebaseFunctions.getInstance();
    }

    @NonNull
    @Override
    public Result doWork() {
        // The id is read before the try block so that the catch block can still delete the row.
        long photoId = getInputData().getLong("KEY_PHOTO_ID", -1);

        try {
            String path = getInputData().getString("KEY_STORAGE_URL");
            StorageReference photoRef = storage.getReference(path);

            // Tasks.await blocks this worker thread until the delete finishes and rethrows any
            // failure, so the USN call below runs only after the object is gone.
            Task<Void> task = photoRef.delete();
            Tasks.await(task);

            Map<String, Object> data = new HashMap<>();
            data.put("is_delete", true);
            // getPath() gives the object's path inside the bucket, which is what the function
            // receives as doc_url.
            data.put("doc_url", photoRef.getPath());

            Task<HttpsCallableResult> usnFunction =  functions.getHttpsCallable("handleUSN").call(data);
            HttpsCallableResult result = Tasks.await(usnFunction);

            long newUsn =  Long.valueOf(result.getData().toString());

            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
            // the stored USN is only advanced when the new one directly follows it
            synchronized (getApplicationContext()) {
                // This uses the same lock and check as the other workers here. With 9 stored, a
                // new USN of 10 is saved; any other value starts an incremental sync from 9.
                long latest = sharedPref.getLong("KEY_CURRENT_USN", 0l);
                if ((latest + 1) == newUsn) {
                    sharedPref.edit().putLong("KEY_CURRENT_USN", newUsn).commit();
                } else {
                    // we have missed incremental usn data, kick off a sync
                    EvneMexApp.Companion.getInstance().enqueueIncrementalSync(latest);
                }
            }

            AppDatabase.Companion.getInstance(getApplicationContext()).photoDao().deletePhotoById(photoId);
        } catch (Exception e) {
            // we want file to be deleted locally too
            AppDatabase.Companion.getInstance(getApplicationContext()).photoDao().deletePhotoById(photoId);

            // report the exception
            FirebaseCrashlytics.getInstance().recordException(e);
            // The failure is final for this request, so WorkManager does not run it again.
            return Result.failure();
        }

        return Result.success();
    }
}
