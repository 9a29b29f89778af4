/*
 * Records an album's deletion in the cloud and then removes the album locally. It looks up the
 * album's UUID in the local database and sends the path users/<uid>/albums/<uuid> to the handleUSN
 * callable with is_delete set. It then compares the returned USN with the one kept in shared
 * preferences, stamps the USN on the album row and deletes the row.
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
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.evnemex.EvneMexApp;
import com.evnemex.data.AppDatabase;

import java.util.HashMap;
import java.util.Map;

public class CloudDeleteAlbumMetadataWorker extends Worker {

    private FirebaseFirestore firestore;
    private FirebaseAuth auth;
    private FirebaseFunctions functions;

    public CloudDeleteAlbumMetadataWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        this.firestore = FirebaseFirestore.getInstance();
        this.auth = FirebaseAuth.getInstance();
        this.functions = FirebaseFunctions.getInstance();
    }

    @NonNull
    @Override
    public Result doWork() {
        try {

            long albumId = getInputData().getLong("KEY_ALBUM_ID", -1);
            String uuid = AppDatabase.Companion.getInstance(getApplicationContext()).albumDao().getUuidById(albumId);

            // The Firestore document itself is not touched here; only its path goes to the
            // function, as doc_url.
            DocumentReference docRef = firestore.collection(String.format("users/%s/albums", auth.getUid())).document(uuid);

            Map<String, Object> data = new HashMap<>();
            data.put("is_delete", true);
            data.put("doc_url", docRef.getPath());

            Task<HttpsCallableResult> usnFunction =  functions.getHttpsCallable("handleUSN").call(data);
            HttpsCallableResult result = Tasks.await(usnFunction);

            // The result is read through its string form, so a reply of 42 becomes 42L. A
            // non-numeric reply throws NumberFormatException, which ends in the catch block.
            long newUsn =  Long.valueOf(result.getData().toString());

            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
            // the stored USN is only advanced when the new one directly follows it
            synchronized (getApplicationContext()) {
                // Every worker in this document locks on the application context, so their
                // read-compare-write of KEY_CURRENT_USN cannot interleave. Example: with 41
                // stored, a new USN of 42 is saved; a new USN of 44 leaves 41 in place and
                // enqueues an incremental sync from 41.
                long latest = sharedPref.getLong("KEY_CURRENT_USN", 0l);
                if ((latest + 1) == newUsn) {
                    // commit() writes synchronously, so the new value is stored before the lock is
                    // released.
                    sharedPref.edit().putLong("KEY_CURRENT_USN", newUsn).commit();
                } else {
                    // we have missed incremental usn data, kick off a sync
                    EvneMexApp.Companion.getInstance().enqueueIncrementalSync(latest);
                }
            }

            // The USN is written to the row before the row is deleted, and both steps run only
            // after the server call has succeeded.
            AppDatabase.Companion.getInstance(getApplicationContext()).albumDao().updateUsn(albumId, newUsn);
            AppDatabase.Companion.getInstance(getApplicationContext()).albumDao().deleteAlbumById(albumId);

        } catch (Exception e) {
            // report the exception
            FirebaseCrashlytics.getInstance().recordException(e);
            // Any failure, including the USN call, ends the work without a retry and leaves the
            // local album row in place.
            return Result.failure();
        }

        return Result.success();
    }
}
