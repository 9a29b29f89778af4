/*
 * Deletes a batch of media items on a background thread while driving an on-screen progress
 * display. onPreExecute shows the progress views. doInBackground deletes the items one at a time
 * and publishes a one-based count with the total, which onProgressUpdate writes into the two count
 * views. onPostExecute logs an analytics event, hides the progress views and notifies the
 * callback. The views are held through weak references, and each UI step checks one reference
 * before touching the views.
 */
package com.evnemex.async_tasks;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evnemex.EvneMexApp;
import com.evnemex.async_tasks.callback.ExportCallback;
import com.evnemex.model.MediaItem;
import com.evnemex.utils.MediaDeleteHelper;

import java.lang.ref.WeakReference;

public class DeleteItemsTask extends AsyncTask<Void,Integer,Void> {

    /**
     * The length of this array is both the progress total and the value logged to analytics.
     */
    private MediaItem[] files;
    private FirebaseAnalytics analytics;
    private WeakReference<View> progressLayout;
    private WeakReference<View> progressBar;
    private WeakReference<View> progressHint;
    private WeakReference<TextView> currentCountView;
    private WeakReference<TextView> totalCountView;
    private ExportCallback callback;

    public DeleteItemsTask(MediaItem[] files, View progressLayout, View progressBar, View progressHint,
                           TextView currentCountView, TextView totalCountView, ExportCallback callback) {
        this.files = files;
        this.analytics = FirebaseAnalytics.getInstance(EvneMexApp.Companion.getInstance());
        this.progressLayout = new WeakReference<>(progressLayout);
        this.progressBar = new WeakReference<>(progressBar);
        this.progressHint = new WeakReference<>(progressHint);
        this.currentCountView = new WeakReference<>(currentCountView);
        this.totalCountView = new WeakReference<>(totalCountView);
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        for (int i = 0; i < files.length; i++) {
            // Progress is published before each delete. With 3 files, the views show 1 of 3 while
            // the first item is being deleted and 3 of 3 during the last.
            publishProgress(i + 1, files.length);
            MediaItem file = files[i];

            // Each item is deleted using the application instance as context, and the result is
            // not checked.
            MediaDeleteHelper.deleteMedia(EvneMexApp.Companion.getInstance(), file);

        }
        return null;
    }

    @Override
    public void onPostExecute(Void arg) {
        //analytics
        Bundle bundle = new Bundle();
        // The logged value is the number of items requested, not a count of confirmed deletes.
        bundle.putInt("value", files.length);
        analytics.logEvent("delete_items", bundle);

        if (progressLayout.get() != null) {
            progressLayout.get().setVisibility(View.GONE);
            progressHint.get().setVisibility(View.GONE);
            progressBar.get().setVisibility(View.GONE);
        }

        // The callback may be null; when given, it is told the work is done (no SD card grant needed).
        if (callback != null) {
            callback.onFinished(false);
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
