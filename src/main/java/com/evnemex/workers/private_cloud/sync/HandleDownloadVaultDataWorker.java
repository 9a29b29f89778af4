/*
 * Pulls the user's vault record from Firestore and checks its USN against the caller's starting
 * USN and the USN saved locally. If the remote USN is newer than both, it copies the key fields
 * into the "AppPreferences" store and records the new USN. It then optionally rebuilds the
 * recovery key and relaunches the start screen. The Firestore read is awaited on the worker
 * thread, so the whole job runs synchronously inside doWork. Any exception is sent to Crashlytics
 * and ends the job as a failure; otherwise it succeeds, including when nothing was newer.
 */
package com.evnemex.workers.private_cloud.sync;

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
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.evnemex.EvneMexApp;
import com.evnemex.utils.VaultRecovery;

public class HandleDownloadVaultDataWorker extends Worker {

    FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    FirebaseAuth auth = FirebaseAuth.getInstance();

    public HandleDownloadVaultDataWorker(
            @NonNull Context appContext,
            @NonNull WorkerParameters params) {
        super(appContext, params);
    }

    @NonNull
    @Override
    public Result doWork() {

        // Defaults to -1 when the caller passes no starting USN, so any remote USN of zero or more
        // passes the first check.
        long fromUsn = getInputData().getLong("KEY_SYNC_FROM_USN", -1);

        try {
            DocumentReference ref = firestore.document(String.format("users/%s/management_files/vault_data", auth.getUid()));

            Task<DocumentSnapshot> downloadTask = ref.get();
            // Tasks.await blocks until the read finishes and rethrows its failure, which lands in
            // the catch below; blocking is allowed because doWork runs off the main thread.
            DocumentSnapshot vaultData = Tasks.await(downloadTask);

            // getLong returns a boxed Long; if the field is absent, the unboxing throws and the
            // job ends as a failure.
            long usn = vaultData.getLong("USN");

            if (usn > fromUsn) {
                SharedPreferences prefs = getApplicationContext().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);

                long localUsn = prefs.getLong("KEY_VAULT_DATA_USN", -1);

                // Only a remote USN strictly above the local one is written. Example: fromUsn 5,
                // remote 7, local 6 writes and stores 7; local 7 or 9 leaves everything unchanged.
                if (localUsn != usn) {
                    if (usn > localUsn) {

                        SharedPreferences.Editor editor = prefs.edit();

                        editor.putString("pbkdf2_salt", vaultData.getString("pbkdf2_salt"));
                        // lock_type is held remotely as a string; a non-numeric value throws here,
                        // before apply, so none of the staged edits are saved.
                        editor.putInt("lock_type", Integer.valueOf(vaultData.getString("lock_type")));
                        editor.putString("hashed_files_encryption_key", vaultData.getString("hashed_files_encryption_key"));
                        editor.putString("symmetric_encrypted_files_encryption_key", vaultData.getString("symmetric_encrypted_files_encryption_key"));
                        // Fingerprint unlock is switched off every time new vault data is written.
                        editor.putBoolean("enable_fingerprint", false);

                        // Saved in the same edit as the key fields, so the stored USN and the keys
                        // change together.
                        editor.putLong("KEY_VAULT_DATA_USN", usn);

                        editor.apply();

                        // After the keys are saved: with the vault locked (no key in memory) this
                        // throws, and the new keys must not be lost with it.
                        if (prefs.getBoolean("enable_vault_recovery", false)) {
                            VaultRecovery.createRecoveryKey(null, null);
                        }

                        EvneMexApp.Companion.getInstance().launchStartScreen();
                    }

                }

            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return Result.failure();
        }

        return Result.success();
    }
}
