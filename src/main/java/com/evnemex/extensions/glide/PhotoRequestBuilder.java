package com.evnemex.extensions.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

/**
 * Request builder whose overrides return PhotoRequestBuilder, so custom chaining survives each
 * call.
 */
@SuppressWarnings("CheckResult")
public class PhotoRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

	PhotoRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
		super(glide, requestManager, transcodeClass, context);
	}

  /**
   * Forwards to the multi-transformation method of the superclass.
   */
  @Deprecated
  @CheckResult
  @NonNull
  public PhotoRequestBuilder<TranscodeType> applyMultiTransforms(
      @NonNull Transformation<Bitmap>... transformations) {
    // The cast holds because the superclass returns this builder or a clone of it.
    return (PhotoRequestBuilder<TranscodeType>) super.p0(transformations);
  }

  @NonNull
  @Override
  public PhotoRequestBuilder<TranscodeType> r0(
      @Nullable com.bumptech.glide.request.RequestListener<TranscodeType> requestListener) {
    return (PhotoRequestBuilder<TranscodeType>) super.r0(requestListener);
  }

  @Override
  @NonNull
  @CheckResult
  public PhotoRequestBuilder<TranscodeType> transition(
      @NonNull TransitionOptions<?, ? super TranscodeType> options) {
    return (PhotoRequestBuilder<TranscodeType>) super.transition(options);
  }


  @NonNull
	@Override
	@CheckResult
	public PhotoRequestBuilder<TranscodeType> apply(@NonNull com.bumptech.glide.request.BaseRequestOptions<?> options) {
		return (PhotoRequestBuilder<TranscodeType>) super.apply(options);
	}

	@NonNull
	@CheckResult
	public PhotoRequestBuilder<TranscodeType> centerCropRequest() {
        // Forwards to the superclass method c with a readable name; it is not an override.
        return (PhotoRequestBuilder<TranscodeType>) super.c();
    }

	@NonNull
	@Override
	@CheckResult
	public PhotoRequestBuilder<TranscodeType> clone() {
		// Cloning must keep the subclass type for the cast to hold.
		return (PhotoRequestBuilder<TranscodeType>) super.clone();
	}

	@NonNull
	@Override
	@CheckResult
	public PhotoRequestBuilder<TranscodeType> decode(@NonNull Class<?> downsampleStrategy) {
		return (PhotoRequestBuilder<TranscodeType>) super.decode(downsampleStrategy);
	}

	@NonNull
	@Override
	@CheckResult
	public PhotoRequestBuilder<TranscodeType> diskCacheStrategy(@NonNull DiskCacheStrategy diskCacheStrategy) {
		return (PhotoRequestBuilder<TranscodeType>) super.diskCacheStrategy(diskCacheStrategy);
	}

	@NonNull
	@Override
	@CheckResult
	public PhotoRequestBuilder<TranscodeType> downsample(@NonNull DownsampleStrategy strategy) {
		return (PhotoRequestBuilder<TranscodeType>) super.downsample(strategy);
	}

	@NonNull
	@Override
	@CheckResult
	public PhotoRequestBuilder<TranscodeType> i(int resourceId) {
		return (PhotoRequestBuilder<TranscodeType>) super.i(resourceId);
	}

	@NonNull
    @CheckResult
    public PhotoRequestBuilder<TranscodeType> fitCenterRequest() {
        // Forwards to the superclass method j under a readable name; it is not an override.
        return (PhotoRequestBuilder<TranscodeType>) super.j();
    }

	@Override
	@NonNull
	@CheckResult
	public PhotoRequestBuilder<TranscodeType> load(@Nullable Uri resourceUri) {
		return (PhotoRequestBuilder<TranscodeType>) super.load(resourceUri);
	}

	@Override
	@NonNull
	@CheckResult
	public PhotoRequestBuilder<TranscodeType> load(@Nullable Object model) {
		// Generic model load; a CryptoFile passed here is routed to the encrypted loader.
		return (PhotoRequestBuilder<TranscodeType>) super.load(model);
	}

	@Override
	@NonNull
	@CheckResult
	public PhotoRequestBuilder<TranscodeType> load(@Nullable String model) {
		return (PhotoRequestBuilder<TranscodeType>) super.load(model);
	}

	@NonNull
    @Override
	@CheckResult
	public PhotoRequestBuilder<TranscodeType> S() {
	    // Returns this directly, since the superclass call changes this builder in place.
	    super.S();
		// The cast is unchecked and always holds for this.
		return (PhotoRequestBuilder<TranscodeType>) this;
	}

	@NonNull
	@Override
	@CheckResult
	public PhotoRequestBuilder<TranscodeType> T() {
        return (PhotoRequestBuilder<TranscodeType>) super.T();
    }

	@NonNull
	@Override
	@CheckResult
	public PhotoRequestBuilder<TranscodeType> U() {
        return (PhotoRequestBuilder<TranscodeType>) super.U();
    }

	@NonNull
	@Override
	@CheckResult
	public PhotoRequestBuilder<TranscodeType> W() {
        return (PhotoRequestBuilder<TranscodeType>) super.W();
    }

	@NonNull
	@Override
	@CheckResult
	public PhotoRequestBuilder<TranscodeType> override(int width, int height) {
		return (PhotoRequestBuilder<TranscodeType>) super.override(width, height);
	}

	@NonNull
    @Override
	@CheckResult
	public PhotoRequestBuilder<TranscodeType> a0(int size) {
	    return (PhotoRequestBuilder<TranscodeType>) super.a0(size);
    }

	@NonNull
    @Override
	@CheckResult
	public PhotoRequestBuilder<TranscodeType> priority(@NonNull Priority priority) {
	    return (PhotoRequestBuilder<TranscodeType>) super.priority(priority);
    }

	@NonNull
	@Override
	@CheckResult
	public <Y> PhotoRequestBuilder<TranscodeType> set(@NonNull Option<Y> option, @NonNull Y y) {
	    return (PhotoRequestBuilder<TranscodeType>) super.set(option, y);
    }

	@NonNull
	@Override
	@CheckResult
	public PhotoRequestBuilder<TranscodeType> signature(@NonNull Key key) {
	    return (PhotoRequestBuilder<TranscodeType>) super.signature(key);
    }

	@NonNull
	@Override
	@CheckResult
	public PhotoRequestBuilder<TranscodeType> sizeMultiplier(float sizeMultipler) {
	    return (PhotoRequestBuilder<TranscodeType>) super.sizeMultiplier(sizeMultipler);
    }

	@NonNull
	@Override
	@CheckResult
	public PhotoRequestBuilder<TranscodeType> k0(boolean skipMemoryCache) {
	    return (PhotoRequestBuilder<TranscodeType>) super.k0(skipMemoryCache);
    }

	@NonNull
	@Override
	@CheckResult
	public PhotoRequestBuilder<TranscodeType> l0(Transformation<Bitmap> transformation) {
	    return (PhotoRequestBuilder<TranscodeType>) super.l0(transformation);
    }

	@NonNull
	@Override
	@CheckResult
	public PhotoRequestBuilder<TranscodeType> q0(boolean isTransformationRequired) {
		return (PhotoRequestBuilder<TranscodeType>) super.q0(isTransformationRequired);
	}
}
