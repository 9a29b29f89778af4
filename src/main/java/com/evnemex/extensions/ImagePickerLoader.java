package com.evnemex.extensions;

import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.evnemex.extensions.glide.GlideApp;

/**
 * Image picker loader that tags its requests so the encrypted decoder skips them.
 */
public class ImagePickerLoader implements com.esafirm.imagepicker.features.u.b {
    /**
     * Defaults to false, so ordinary Glide loads still go through the decrypting decoder.
     */
    public static final Option<Boolean> pickerLoadOption = Option.memory("com.evnemex.extensions.picker_load", false);
    private final static RequestOptions requestOptions = new RequestOptions().set(pickerLoadOption, true);

    @Override
    public void s(Uri uri, ImageView imageView, com.esafirm.imagepicker.features.u.c_2 options) {
        GlideApp.with(imageView)
                .load(uri)
                .diskCacheStrategy(DiskCacheStrategy.a_4)
                .apply(requestOptions)
                .into(imageView);
    }
}
