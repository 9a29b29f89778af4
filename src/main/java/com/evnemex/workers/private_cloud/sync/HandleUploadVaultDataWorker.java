/*
 * Checks a flag in AppPreferences and, when it is set, enqueues a network-bound job that uploads
 * the vault's encrypted keys; the worker itself always reports success.
 */
package com.evnemex.workers.private_cloud.sync;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.evnemex.workers.private_cloud.upload.UploadVaultEncryptedKeysWorker;

public class HandleUploadVaultDataWorker extends Worker {
    public HandleUploadVaultDataWorker(
            @NonNull Context appContext,
            @NonNull WorkerParameters params) {
        super(appContext, params);
    }

    @NonNull
    @Override
    public Result doWork() {

        SharedPreferences preferences = getApplicationContext().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);

        // The flag is only read here, never cleared, so it stays set until other code resets it;
        // when unset it defaults to false and nothing is queued.
        if(preferences.getBoolean("KEY_SHOULD_UPLOAD_VAULT_DATA", false)) {

            OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(UploadVaultEncryptedKeysWorker.class);

            requestBuilder.addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK");

            Constraints.Builder constraintsBuilder = new Constraints.Builder();
            constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
            requestBuilder.setConstraints(constraintsBuilder.build());

            OneTimeWorkRequest request = requestBuilder.build();

            // REPLACE cancels any pending or running job under this name and queues this one in
            // its place, so only the latest request runs.
            WorkManager.getInstance(getApplicationContext())
                    .beginUniqueWork("KEY_UPLOAD_VAULT_DATA_WORKER",
                            ExistingWorkPolicy.REPLACE,
                            request).enqueue();

        }

        return Result.success();
    }
}
