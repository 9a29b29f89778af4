/*
 * Copies the vault's lock settings and key material once, as a WorkManager job, from the app's
 * private preferences into a new Firestore document under the signed-in user's path. A preference
 * flag gates the work: if it is already set, the job returns success without touching Firestore.
 * The flag is set only after the write has been awaited, so a failed write is sent to Crashlytics
 * and returns failure with the flag still unset.
 */
package com.evnemex.workers.private_cloud.upload;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UploadVaultOverridenKeys extends Worker {

    private FirebaseAuth auth = FirebaseAuth.getInstance();
    private FirebaseFunctions functions = FirebaseFunctions.getInstance();
    public UploadVaultOverridenKeys(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                "AppPreferences", Context.MODE_PRIVATE
        );
        // A missing key reads as false, so a fresh install runs the upload.
        boolean didMigrate = prefs.getBoolean("DID_MIGRATE_SAFE_OVERRIDE_VAULT_KEYS", false);
        if (didMigrate) return Result.success();
        try {
            // Each upload goes to a separate document whose name ends in a short random suffix
            DocumentReference docRef = firestore.document(
                    String.format(
                            "users/%s/management_files/vault_data"
                                    + UUID.randomUUID().toString().substring(0, 5),
                            this.auth.getUid()
                    )
            );
            Map<String, Object> dict = new HashMap<>();
            dict.put("pbkdf2_salt", prefs.getString("pbkdf2_salt", ""));
            // The lock type is stored as a string, and a missing entry becomes "-1"; missing
            // string entries above and below become empty strings.
            dict.put("lock_type", String.valueOf(prefs.getInt("lock_type", -1)));
            dict.put("hashed_files_encryption_key", prefs.getString("hashed_files_encryption_key", ""));
            dict.put("symmetric_encrypted_files_encryption_key", prefs.getString("symmetric_encrypted_files_encryption_key", ""));

            Date today = new Date();
            // Milliseconds since the epoch at upload time.
            dict.put("timestamp", today.getTime());
            // Blocks this worker thread until the write finishes and throws if it fails, which
            // routes into the catch below; doWork runs off the main thread.
            Tasks.await(
                    docRef.set(dict)
            );
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return Result.failure();
        }
        // commit writes synchronously, so the flag is stored before success is returned.
        prefs.edit().putBoolean("DID_MIGRATE_SAFE_OVERRIDE_VAULT_KEYS", true).commit();
        return Result.success();
    }
}
