/*
 * Builds the Glide ModelLoader that turns a CryptoFile model into an InputStream. The loader
 * accepts every CryptoFile and uses the model itself as the cache key. Its fetcher opens the
 * stream through the model only when loadData runs, then passes it to Glide's callback. cancel
 * closes that stream, and cleanup reuses cancel.
 */
package com.evnemex.extensions.glide;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.IOException;
import java.io.InputStream;

public class EncryptedFileLoaderFactory implements ModelLoaderFactory<CryptoFile, InputStream> {

    @Override
    public ModelLoader<CryptoFile, InputStream> build(MultiModelLoaderFactory multiFactory) {
        return new ModelLoader<CryptoFile, InputStream>() {
            @Override
            public LoadData<InputStream> buildLoadData(CryptoFile model, int width, int height, Options options) {
                // The model object is the cache key, so CryptoFile's equals and hashCode decide
                // which requests share cached results.
                return new LoadData<>(model, new DataFetcher<InputStream>() {
                    // Kept so that cleanup or cancel can close it. It is null before loadData and
                    // after a successful close.
                    private InputStream inputStream;
                    @Override
                    public void loadData(Priority priority, DataCallback<? super InputStream> callback) {
                        // Catching Exception sends any failure to onLoadFailed, runtime ones
                        // included. This also covers an exception thrown by onDataReady itself.
                        try {
                            inputStream = model.openStream(); // defer opening the asset until someone needs it
                            callback.onDataReady(inputStream);
                        } catch (Exception e) {
                            callback.onLoadFailed(e);
                        }
                    }
                    @Override
                    public void cleanup() {
                        cancel();
                    }

                    @Override
                    public void cancel() {
                        // If close throws, the field keeps the stream, so a later call tries to
                        // close it again.
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                                inputStream = null;
                            } catch (IOException e) {
                                // Ignored
                            }
                        }
                    }

                    @NonNull
                    @Override
                    public Class<InputStream> getDataClass() {
                        return InputStream.class;
                    }

                    @NonNull
                    @Override
                    public DataSource getDataSource() {
                        // LOCAL tells Glide the data comes from the device, which its disk cache
                        // strategies use to decide what to store.
                        return DataSource.LOCAL;
                    }
                });
            }
            @Override
            public boolean handles(@NonNull CryptoFile model) {
                // Claims every CryptoFile; no model is filtered out here.
                return true;
            }
        };
    }

    @Override
    public void teardown() {
        // Nothing to release: each loader opens and closes its own streams.
    }
}
