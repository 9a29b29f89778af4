/*
 * Decrypts selected photos and videos into plain files in the media directory and hands them to
 * the system share chooser. onPreExecute shows the progress views. doInBackground decrypts each
 * item in turn, publishing a one-based count, and collects a content URI for each file that
 * decrypted. onPostExecute reports any failure with a toast, builds a single or multiple send
 * intent from those URIs and hides the progress views. The activity and the views are held through
 * weak references, so sharing starts only if the activity is still reachable.
 */
package com.evnemex.async_tasks;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evnemex.EvneMexApp;
import com.evnemex.extensions.glide.CryptoFile;
import com.evnemex.extensions.glide.PhotoCryptoFile;
import com.evnemex.extensions.glide.VideoCryptoFile;
import com.evnemex.model.MediaItem;
import com.evnemex.model.PhotoItem;
import com.evnemex.model.VideoItem;
import com.evnemex.utils.AppUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ShareItemsTask extends AsyncTask<Void, Integer, ArrayList<Uri>> {

    private MediaItem[] files;
    private FirebaseAnalytics analytics;
    private WeakReference<View> progressLayout;
    private WeakReference<View> progressBar;
    private WeakReference<View> progressHint;
    private WeakReference<TextView> currentCountView;
    private WeakReference<TextView> totalCountView;
    private WeakReference<Activity> activityRef;
    /**
     * Holds the most recent decrypt failure. It is written on the worker thread and read in
     * onPostExecute, and only one toast is shown however many items failed.
     */
    private Exception error = null;

    public ShareItemsTask(MediaItem[] files, View progressLayout, View progressBar, View progressHint,
                          TextView currentCountView, TextView totalCountView, Activity activity) {
        this.files = files;
        this.analytics = FirebaseAnalytics.getInstance(EvneMexApp.Companion.getInstance());
        this.progressLayout = new WeakReference<>(progressLayout);
        this.progressBar = new WeakReference<>(progressBar);
        this.progressHint = new WeakReference<>(progressHint);
        this.currentCountView = new WeakReference<>(currentCountView);
        this.totalCountView = new WeakReference<>(totalCountView);
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    protected ArrayList<Uri> doInBackground(Void... voids) {
        // The target directory is created before any file is written into it; mkdirs has no effect
        // if the directory already exists.
        AppUtils.getMediaFilesDir().mkdirs();
        ArrayList<Uri> tempUris = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            publishProgress(i + 1, files.length);
            MediaItem file = files[i];
            CryptoFile cryptoFile = null;
            if (file instanceof PhotoItem) {
                // The item's class picks the decrypter: photos and videos use different CryptoFile
                // types, and both are keyed by the item title.
                cryptoFile = new PhotoCryptoFile(file.getTitle());
            } else if (file instanceof VideoItem) {
                cryptoFile = new VideoCryptoFile(file.getTitle());
            }
            // The plain copy is named from a fixed prefix plus the item title, so sharing the same
            // item again writes to the same path.
            String name = "photoguard_shared_" + file.getTitle();
            File f = new File(AppUtils.getMediaFilesDir(), name);
            try {
                //decrypt into a plain file that can be shared
                cryptoFile.decryptTo(DocumentFile.fromFile(f), this);
            } catch (IOException | KeyChainException | CryptoInitializationException e) {
                // A failed item is recorded to Crashlytics and skipped, so it adds no URI and the
                // remaining items are still processed. With 3 items and the second failing, the
                // result holds 2 URIs and a toast is shown.
                FirebaseCrashlytics.getInstance().recordException(e);
                error = e;
                continue;
            }
            // getUriForFile throws IllegalArgumentException if the file lies outside the paths
            // configured for this provider authority.
            Uri sharedUri = FileProvider.getUriForFile(EvneMexApp.Companion.getInstance(),
                    "com.evnemex.secret.calculator.fileprovider", f);
            tempUris.add(sharedUri);
        }
        return tempUris;
    }

    @Override
    public void onPostExecute(ArrayList<Uri> sharedUris) {
        if (error != null) {
            Toast.makeText(EvneMexApp.Companion.getInstance(), "Failed sharing a file",
                    Toast.LENGTH_SHORT).show();
        }
        // With no URIs, for example when every item failed, no intent is built and only the
        // progress views are hidden.
        if (sharedUris.size() > 0) {
            Intent shareIntent = new Intent();
            // Several files are sent with ACTION_SEND_MULTIPLE and a wildcard type, since photos
            // and videos can be mixed.
            if (sharedUris.size() > 1) {
                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.setType("*/*");
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, sharedUris);
            } else {
                shareIntent.setAction(Intent.ACTION_SEND);
                // For a single URI, the MIME type is taken from files[0], and any item that is not
                // a PhotoItem is labeled as video.
                shareIntent.setType(files[0] instanceof PhotoItem ? "image/*" : "video/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, sharedUris.get(0));
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Receivers get read access to the shared URIs, and the flag is only added on
                // Lollipop and later.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            // The chooser and its analytics event happen only if the activity is still reachable.
            // Otherwise the decrypted files remain written but nothing is shared.
            if (activityRef.get() != null) {
                activityRef.get().startActivity(Intent.createChooser(shareIntent,
                        "Share via.."));
                //analytics
                Bundle bundle = new Bundle();
                // The logged value is the number of URIs actually shared, whereas DeleteItemsTask
                // logs the number requested.
                bundle.putInt("value", sharedUris.size());
                analytics.logEvent("share_items", bundle);
            }
        }

        if (progressLayout.get() != null) {
            progressLayout.get().setVisibility(View.GONE);
            progressHint.get().setVisibility(View.GONE);
            progressBar.get().setVisibility(View.GONE);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (currentCountView.get() != null) {
            // values[0] is the one-based current index and values[1] the total, as published in
            // doInBackground.
            currentCountView.get().setText(String.valueOf(values[0]));
            totalCountView.get().setText(String.valueOf(values[1]));
        }
    }


    @Override
    public void onPreExecute() {
        if (progressLayout.get() != null) {
            progressLayout.get().setVisibility(View.VISIBLE);
            progressHint.get().setVisibility(View.VISIBLE);
            progressBar.get().setVisibility(View.VISIBLE);
        }
    }
}
