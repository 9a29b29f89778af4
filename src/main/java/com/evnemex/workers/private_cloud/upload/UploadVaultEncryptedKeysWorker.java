/*
 * Copies the vault's key material from shared preferences to the Firestore document
 * users/<uid>/management_files/vault_data. After the write completes, it registers the document
 * with the handleUSN callable, reconciles the returned USN with KEY_CURRENT_USN and records it as
 * KEY_VAULT_DATA_USN. KEY_SHOULD_UPLOAD_VAULT_DATA is cleared only when every step succeeds. Any
 * failure asks WorkManager to retry and leaves that flag set.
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

import java.util.HashMap;
import java.util.Map;

public class UploadVaultEncryptedKeysWorker extends Worker {

    private FirebaseAuth auth;
    private FirebaseFunctions functions;

    public UploadVaultEncryptedKeysWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        this.auth = FirebaseAuth.getInstance();
        this.functions = FirebaseFunctions.getInstance();
    }

    @NonNull
    @Override
    public Result doWork() {

        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        // The preferences are opened outside the try block because the success path after it also
        // writes to them.
        SharedPreferences sharedPref =
                getApplicationContext().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);


        try {
            DocumentReference docRef = firestore.document(String.format("users/%s/management_files/vault_data",
                    auth.getUid()));
            Map<String, Object> data = new HashMap<>();
            data.put("pbkdf2_salt", sharedPref.getString("pbkdf2_salt", ""));
            // The lock type is stored as an int but sent as text, so 2 becomes "2" and a missing
            // entry is sent as "-1".
            data.put("lock_type", String.valueOf(sharedPref.getInt("lock_type", -1)));
            data.put("hashed_files_encryption_key", sharedPref.getString("hashed_files_encryption_key", ""));
            data.put("symmetric_encrypted_files_encryption_key", sharedPref.getString("symmetric_encrypted_files_encryption_key", ""));
            // set() without merge options replaces the whole document with these four fields,
            // dropping any other fields it held.
            Task<Void> cloudVaultData = docRef.set(data);
            Tasks.await(cloudVaultData);


            Map<String, Object> usnData = new HashMap<>();
            usnData.put("doc_url", docRef.getPath());

            Task<HttpsCallableResult> usnFunction =  functions.getHttpsCallable("handleUSN").call(usnData);
            HttpsCallableResult usnFunctionResult = Tasks.await(usnFunction);

            long newUsn =  Long.valueOf(usnFunctionResult.getData().toString());

            // This is the same lock the other workers take, so this USN check cannot interleave
            // with theirs.
            synchronized (getApplicationContext()) {
                long latest = sharedPref.getLong("KEY_CURRENT_USN", 0l);
                if ((latest + 1) == newUsn) {
                    sharedPref.edit().putLong("KEY_CURRENT_USN", newUsn).commit();
                } else {
                    // we have missed incremental usn data, kick off a sync
                    EvneMexApp.Companion.getInstance().enqueueIncrementalSync(latest);

                }
            }

            // This is written whichever branch ran above, so it holds the USN the server assigned
            // to this vault write.
            sharedPref.edit().putLong("KEY_VAULT_DATA_USN", newUsn).commit();

        }catch (Exception e) {
            // report the exception
            FirebaseCrashlytics.getInstance().recordException(e);
            // Unlike the other workers in this document, a failure here asks for a retry, and the
            // upload flag stays true until a run succeeds.
            return Result.retry();
        }

        sharedPref.edit().putBoolean("KEY_SHOULD_UPLOAD_VAULT_DATA", false).commit();
        return Result.success();
    }
}
