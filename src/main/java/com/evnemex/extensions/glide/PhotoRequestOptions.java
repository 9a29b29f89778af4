/*
 * RequestOptions subclass whose chaining methods return PhotoRequestOptions, so option chains keep
 * the type that PhotoRequestManager stores. Each method calls the superclass and casts the result.
 * The casts rely on the superclass returning this object or a copy of the same class.
 */
package com.evnemex.extensions.glide;

import android.graphics.Bitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

@SuppressWarnings("CheckResult")
public final class PhotoRequestOptions extends RequestOptions implements Cloneable {
    @NonNull
    @Override
    public PhotoRequestOptions downsample(@NonNull DownsampleStrategy strategy) {
        // Chooses how decoded images are scaled to the target size.
        return (PhotoRequestOptions) super.downsample(strategy);
    }

    @NonNull
    @Override
    public PhotoRequestOptions error(int resourceId) {
        // Drawable resource shown when a load fails.
        return (PhotoRequestOptions) super.error(resourceId);
    }

    @NonNull
    @Override
    public PhotoRequestOptions lock() {
        super.lock();
        // Returns this without casting. After lock, Glide rejects any change unless a copy is made
        // first.
        return this;
    }

    @NonNull
    @Override
    @CheckResult
    public PhotoRequestOptions optionalCenterCrop() {
        // Optional transforms are skipped for resource types that have no matching transformation,
        // rather than failing.
        return (PhotoRequestOptions) super.optionalCenterCrop();
    }

    @NonNull
    @Override
    @CheckResult
    public PhotoRequestOptions optionalCenterInside() {
        return (PhotoRequestOptions) super.optionalCenterInside();
    }

    @NonNull
    @Override
    @CheckResult
    public PhotoRequestOptions optionalFitCenter() {
        return (PhotoRequestOptions) super.optionalFitCenter();
    }

    @NonNull
    @Override
    @CheckResult
    public PhotoRequestOptions override(int width, int height) {
        // Fixes the target width and height in pixels.
        return (PhotoRequestOptions) super.override(width, height);
    }

    @NonNull
    @Override
    @CheckResult
    public PhotoRequestOptions override(int size) {
        // One value used for both width and height.
        return (PhotoRequestOptions) super.override(size);
    }

    @NonNull
    @Override
    @CheckResult
    public PhotoRequestOptions priority(@NonNull Priority priority) {
        // Orders requests that use these options among pending loads.
        return (PhotoRequestOptions) super.priority(priority);
    }

    @NonNull
    @Override
    @CheckResult
    public <Y> PhotoRequestOptions set(@NonNull Option<Y> option, @NonNull Y y) {
        // Stores a value for a custom Option, such as ImagePickerLoader's picker flag, which
        // decoders read back from Options.
        return (PhotoRequestOptions) super.set(option, y);
    }

    @NonNull
    @Override
    @CheckResult
    public PhotoRequestOptions signature(@NonNull Key key) {
        return (PhotoRequestOptions) super.signature(key);
    }

    @NonNull
    @Override
    @CheckResult
    public PhotoRequestOptions sizeMultiplier(float sizeMultiplier) {
        // Glide accepts only values from 0 to 1.
        return (PhotoRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @NonNull
    @Override
    @CheckResult
    public PhotoRequestOptions skipMemoryCache(boolean skipMemoryCache) {
        // When true, the memory cache is bypassed for both reading and writing.
        return (PhotoRequestOptions) super.skipMemoryCache(skipMemoryCache);
    }

    @NonNull
    @Override
    @CheckResult
    public PhotoRequestOptions transform(@NonNull Transformation<Bitmap> transformation) {
        // Replaces any bitmap transformation set earlier.
        return (PhotoRequestOptions) super.transform(transformation);
    }

    @NonNull
    @Override
    @CheckResult
    public PhotoRequestOptions useAnimationPool(boolean flag) {
        // When true, loads run on Glide's executor reserved for animation frames.
        return (PhotoRequestOptions) super.useAnimationPool(flag);
    }

    @NonNull
    @Override
    @CheckResult
    public PhotoRequestOptions apply(@NonNull com.bumptech.glide.request.BaseRequestOptions<?> options) {
        // PhotoRequestManager.setRequestOptions uses this to copy plain options into this type.
        // Values in the argument take precedence.
        return (PhotoRequestOptions) super.apply(options);
    }

    @NonNull
    @Override
    public PhotoRequestOptions autoClone() {
        // Locks the options and makes each later change act on a copy, so a shared instance such
        // as a static default stays unchanged.
        return (PhotoRequestOptions) super.autoClone();
    }

    @NonNull
    @Override
    @CheckResult
    public PhotoRequestOptions clone() {
        // Independent copy, so changes to it do not affect this instance.
        return (PhotoRequestOptions) super.clone();
    }

    @NonNull
    @Override
    @CheckResult
    public PhotoRequestOptions decode(@NonNull Class<?> resourceClass) {
        // Sets the resource class to decode to.
        return (PhotoRequestOptions) super.decode(resourceClass);
    }

    @NonNull
    @Override
    @CheckResult
    public PhotoRequestOptions diskCacheStrategy(@NonNull DiskCacheStrategy diskCacheStrategy) {
        // Controls which data, if any, is written to and read from the disk cache.
        return (PhotoRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
    }
}
