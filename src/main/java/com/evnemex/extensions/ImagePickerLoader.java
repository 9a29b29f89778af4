/*
 * Loads image-picker thumbnails through GlideApp. Each request carries a memory-only option set to
 * true, so the decoders can tell picker loads apart from the app's other image loads.
 */
package com.evnemex.extensions;

import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.esafirm.imagepicker.features.imageloader.ImageLoader;
import com.esafirm.imagepicker.features.imageloader.ImageType;
import com.evnemex.extensions.glide.GlideApp;

public class ImagePickerLoader implements ImageLoader {
    /**
     * A memory option with a default of false. EncryptedBitmapDecoder.handles returns its
     * negation, so the decrypting decoder turns down any request that has it set to true.
     */
    public static final Option<Boolean> pickerLoadOption = Option.memory("com.evnemex.extensions.picker_load", false);
    /**
     * Built once and shared by every call, so the picker option is set to true on each thumbnail
     * request.
     */
    private final static RequestOptions requestOptions = new RequestOptions().set(pickerLoadOption, true);

    @Override
    public void loadImage(Uri uri, ImageView imageView, ImageType imageType) {
        GlideApp.with(imageView)
                .load(uri)
                // Gallery thumbnails are not cached: a cached copy of an imported photo would outlive
                // the original that the import deletes.
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .apply(requestOptions)
                .into(imageView);
    }
}
