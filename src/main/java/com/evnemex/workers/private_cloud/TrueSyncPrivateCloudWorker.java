/*
 * Decides which cloud-sync work to run by comparing a caller-supplied update sequence number with
 * the server's current one, fetched through the callable function getServerUSN. When the two
 * match, it optionally enqueues only the upload chain. When they differ, it enqueues the download
 * chain, optionally followed by the uploads, and then stores the server number as the local
 * current one. Every child request carries the same tag, a connected-network constraint and the
 * starting number. The requests are chained under one unique work name, so each stage starts only
 * after the previous one succeeds.
 */
package com.evnemex.workers.private_cloud;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.evnemex.data.AppDatabase;
import com.evnemex.workers.private_cloud.sync.HandleDownloadAlbumWorkers;
import com.evnemex.workers.private_cloud.sync.HandleDownloadMediaWorkers;
import com.evnemex.workers.private_cloud.sync.HandleDownloadVaultDataWorker;
import com.evnemex.workers.private_cloud.sync.HandleUploadAlbumsWorkers;
import com.evnemex.workers.private_cloud.sync.HandleUploadMediaWorker;
import com.evnemex.workers.private_cloud.sync.HandleUploadVaultDataWorker;

public class TrueSyncPrivateCloudWorker extends Worker {
    private FirebaseFunctions functions;
    private AppDatabase database;

    public TrueSyncPrivateCloudWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        // Both the functions client and the database are obtained once per worker instance, in the
        // constructor.
        functions = FirebaseFunctions.getInstance();
        database = AppDatabase.Companion.getInstance(getApplicationContext());
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        // optionally clear all local sync USNs before syncing
        if (getInputData().getBoolean("KEY_SHOULD_RESET_LOCAL_USNS_BEFORE_SYNC", false)) {
            // The reset clears cloud info on photos and videos, resets album sequence numbers, and
            // then zeroes the stored vault-data and current numbers.
            database.photoDao().clearCloudInfo();
            database.albumDao().resetUsns();
            database.videoDao().clearCloudInfo();

            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong("KEY_VAULT_DATA_USN", 0L);
            editor.putLong("KEY_CURRENT_USN", 0L);
            // apply writes asynchronously, while the later update uses commit.
            editor.apply();
        }

        // Comes from the caller's input rather than from preferences, so it is unaffected by the
        // reset above. It defaults to 0 when absent.
        final long fromUSN = getInputData().getLong("KEY_SYNC_FROM_USN", 0L);

        try {
            Task<HttpsCallableResult> getServerUSNTask = functions
                    .getHttpsCallable("getServerUSN")
                    .call();

            // Blocks this background thread until the call completes. A call failure or a
            // non-numeric result throws and ends in the catch below.
            long serverUSN = Long.parseLong(Tasks.await(getServerUSNTask).getData().toString());

            // build the upload workers
            OneTimeWorkRequest.Builder handleUploadVaultDataWorkerBuilder = new OneTimeWorkRequest.Builder(HandleUploadVaultDataWorker.class);
            handleUploadVaultDataWorkerBuilder.addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK");
            handleUploadVaultDataWorkerBuilder.setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build());
            handleUploadVaultDataWorkerBuilder.setInputData(new Data.Builder().putLong("KEY_SYNC_FROM_USN", fromUSN).build());
            OneTimeWorkRequest handleUploadVaultDataWorker = handleUploadVaultDataWorkerBuilder.build();

            OneTimeWorkRequest.Builder handleUploadAlbumsWorkersBuilder = new OneTimeWorkRequest.Builder(HandleUploadAlbumsWorkers.class);
            handleUploadAlbumsWorkersBuilder.addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK");
            handleUploadAlbumsWorkersBuilder.setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build());
            handleUploadAlbumsWorkersBuilder.setInputData(new Data.Builder().putLong("KEY_SYNC_FROM_USN", fromUSN).build());
            OneTimeWorkRequest manageAlbumsWorkers = handleUploadAlbumsWorkersBuilder.build();

            OneTimeWorkRequest.Builder handleUploadMediaWorkerBuilder = new OneTimeWorkRequest.Builder(HandleUploadMediaWorker.class);
            handleUploadMediaWorkerBuilder.addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK");
            handleUploadMediaWorkerBuilder.setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build());
            handleUploadMediaWorkerBuilder.setInputData(new Data.Builder().putLong("KEY_SYNC_FROM_USN", fromUSN).build());
            OneTimeWorkRequest handleUploadMediaWorker = handleUploadMediaWorkerBuilder.build();

            // if local USN was already up to date with server's, we only need to upload local data
            if (fromUSN == serverUSN) {
                if (getInputData().getBoolean("KEY_SHOULD_UPLOAD_CURRENT_DATA", false)) {
                    // REPLACE cancels any pending or running chain under the same unique name
                    // before starting this one.
                    WorkManager.getInstance(getApplicationContext())
                            .beginUniqueWork("KEY_SYNC_UNIQUE_ACTUAL_WORKERS", ExistingWorkPolicy.REPLACE, handleUploadVaultDataWorker)
                            .then(manageAlbumsWorkers)
                            .then(handleUploadMediaWorker)
                            .enqueue();
                }

                // Succeeds even when the upload flag is off and nothing is enqueued.
                return ListenableWorker.Result.success();
            } else {
                // This branch handles differing numbers, for example a start of 5 against a server
                // number of 8.
                OneTimeWorkRequest.Builder handleDownloadVaultDataWorkerBuilder = new OneTimeWorkRequest.Builder(HandleDownloadVaultDataWorker.class);
                handleDownloadVaultDataWorkerBuilder.addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK");
                handleDownloadVaultDataWorkerBuilder.setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build());
                handleDownloadVaultDataWorkerBuilder.setInputData(new Data.Builder().putLong("KEY_SYNC_FROM_USN", fromUSN).build());
                OneTimeWorkRequest handleDownloadVaultDataWorker = handleDownloadVaultDataWorkerBuilder.build();

                OneTimeWorkRequest.Builder handleDownloadAlbumsWorkersBuilder = new OneTimeWorkRequest.Builder(HandleDownloadAlbumWorkers.class);
                handleDownloadAlbumsWorkersBuilder.addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK");
                handleDownloadAlbumsWorkersBuilder.setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build());
                handleDownloadAlbumsWorkersBuilder.setInputData(new Data.Builder().putLong("KEY_SYNC_FROM_USN", fromUSN).build());
                OneTimeWorkRequest manageDownloadAlbumsWorkers = handleDownloadAlbumsWorkersBuilder.build();

                OneTimeWorkRequest.Builder handleDownloadMediaWorkerBuilder = new OneTimeWorkRequest.Builder(HandleDownloadMediaWorkers.class);
                handleDownloadMediaWorkerBuilder.addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK");
                handleDownloadMediaWorkerBuilder.setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build());
                handleDownloadMediaWorkerBuilder.setInputData(new Data.Builder().putLong("KEY_SYNC_FROM_USN", fromUSN).build());
                OneTimeWorkRequest handleDownloadMediaWorker = handleDownloadMediaWorkerBuilder.build();

                // download, and also upload if requested
                if (getInputData().getBoolean("KEY_SHOULD_UPLOAD_CURRENT_DATA", false)) {
                    // Uploads are appended after the downloads, so they run only once every
                    // download stage has succeeded.
                    WorkManager.getInstance(getApplicationContext())
                            .beginUniqueWork("KEY_SYNC_UNIQUE_ACTUAL_WORKERS", ExistingWorkPolicy.REPLACE, handleDownloadVaultDataWorker)
                            .then(manageDownloadAlbumsWorkers)
                            .then(handleDownloadMediaWorker)

                            .then(handleUploadVaultDataWorker)
                            .then(manageAlbumsWorkers)
                            .then(handleUploadMediaWorker)
                            .enqueue();
                } else {
                    // KEEP leaves an existing pending or running chain with this name in place,
                    // and this request is dropped.
                    WorkManager.getInstance(getApplicationContext())
                            .beginUniqueWork("KEY_SYNC_UNIQUE_ACTUAL_WORKERS", ExistingWorkPolicy.KEEP, handleDownloadVaultDataWorker)
                            .then(manageDownloadAlbumsWorkers)
                            .then(handleDownloadMediaWorker)
                            .enqueue();
                }

                // change local current USN
                SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                // Recorded as soon as the chain is enqueued, before any of its workers has run. In
                // the example above, the stored value becomes 8.
                editor.putLong("KEY_CURRENT_USN", serverUSN);
                // commit writes synchronously before the worker returns.
                editor.commit();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            // Any failure, whether from the server call, the parsing or the enqueuing, is reported
            // and ends the run as failed without a retry.
            return ListenableWorker.Result.failure();
        }

        // Reached only after the download branch.
        return ListenableWorker.Result.success();
    }
}
