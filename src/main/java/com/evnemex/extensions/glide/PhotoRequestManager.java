/*
 * Request manager that hands out PhotoRequestBuilder instances. as creates them directly. The
 * other entry points go through superclass methods that call as, so their casts hold.
 * setRequestOptions wraps any plain RequestOptions in PhotoRequestOptions before storing them, so
 * the manager's default options always use the subclass type.
 */
package com.evnemex.extensions.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class PhotoRequestManager extends RequestManager {

    public PhotoRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @NonNull
    @CheckResult
    @Override
    public <ResourceType> PhotoRequestBuilder<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
        // Builders share this manager's Glide instance and context, so their requests follow this
        // manager's lifecycle.
        return new PhotoRequestBuilder<>(glide, this, resourceClass, context);
    }

    @NonNull
    @CheckResult
    @Override
    public PhotoRequestBuilder<Bitmap> asBitmap() {
        // The superclass builds this through as, so the cast to PhotoRequestBuilder holds.
        return (PhotoRequestBuilder<Bitmap>) super.asBitmap();
    }

    @NonNull
    @Override
    @CheckResult
    public PhotoRequestBuilder<Drawable> asDrawable() {
        return (PhotoRequestBuilder<Drawable>) super.asDrawable();
    }

    @NonNull
    @Override
    @CheckResult
    public PhotoRequestBuilder<Drawable> load(@Nullable Uri uri) {
        return (PhotoRequestBuilder<Drawable>) super.load(uri);
    }

    @NonNull
    @CheckResult
    public PhotoRequestBuilder<Drawable> loadObject(@Nullable Object model1) {
        // Same behavior as the superclass load(Object), under a separate name; it accepts custom
        // models such as CryptoFile.
        return (PhotoRequestBuilder<Drawable>) super.load(model1);
    }

    @NonNull
    @CheckResult
    public PhotoRequestBuilder<Drawable> loadString(@Nullable String string) {
        // Same behavior as the superclass load(String), under a separate name.
        return (PhotoRequestBuilder<Drawable>) super.load(string);
    }

    @Override
    protected void setRequestOptions(@NonNull RequestOptions toSet) {
        // Subclass instances are stored as given. Anything else is applied onto a fresh
        // PhotoRequestOptions, which copies every value set in toSet into the subclass type.
        if (toSet instanceof PhotoRequestOptions) {
            super.setRequestOptions(toSet);
        } else {
            super.setRequestOptions(new PhotoRequestOptions().apply(toSet));
        }
    }

}
