/*
 * Narrows the return type of Glide's RequestBuilder methods to PhotoRequestBuilder. A chain
 * started from PhotoRequestManager, such as load, apply, diskCacheStrategy and into, therefore
 * keeps this type throughout. Each method calls the superclass and casts the result. The casts
 * rely on the superclass returning this object or a copy of the same class.
 */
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

@SuppressWarnings("CheckResult")
public class PhotoRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

	/**
	 * Package-private: PhotoRequestManager.as creates instances, passing its Glide instance,
	 * itself and the requested resource class.
	 */
	PhotoRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
		super(glide, requestManager, transcodeClass, context);
	}

  /**
   * Not an override. It forwards the varargs to transform, which combines them into one
   * transformation applied in the given order.
   */
  @Deprecated
  @CheckResult
  @NonNull
  public PhotoRequestBuilder<TranscodeType> applyMultiTransforms(
      @NonNull Transformation<Bitmap>... transformations) {
    return (PhotoRequestBuilder<TranscodeType>) super.transform(transformations);
  }

  /**
   * Sets the listener that receives success and failure callbacks for this request.
   */
  @NonNull
  @Override
  public PhotoRequestBuilder<TranscodeType> listener(
      @Nullable com.bumptech.glide.request.RequestListener<TranscodeType> requestListener) {
    return (PhotoRequestBuilder<TranscodeType>) super.listener(requestListener);
  }

  @Override
  @NonNull
  @CheckResult
  public PhotoRequestBuilder<TranscodeType> transition(
      @NonNull TransitionOptions<?, ? super TranscodeType> options) {
    // Sets the animation used when the loaded resource is shown.
    return (PhotoRequestBuilder<TranscodeType>) super.transition(options);
  }


  /**
   * Merges the given options into this builder. Values set in the argument take precedence over
   * those already present, which is how ImagePickerLoader adds its picker option.
   */
  @NonNull
	@Override
	@CheckResult
	public PhotoRequestBuilder<TranscodeType> apply(@NonNull com.bumptech.glide.request.BaseRequestOptions<?> options) {
		return (PhotoRequestBuilder<TranscodeType>) super.apply(options);
	}

	@NonNull
	@CheckResult
	public PhotoRequestBuilder<TranscodeType> centerCropRequest() {
        // Forwards to centerCrop under a readable name; it is not an override.
        return (PhotoRequestBuilder<TranscodeType>) super.centerCrop();
    }

	@NonNull
	@Override
	@CheckResult
	public PhotoRequestBuilder<TranscodeType> clone() {
		// Copies the builder, so a base request can be reused with variations without changing the
		// original.
		return (PhotoRequestBuilder<TranscodeType>) super.clone();
	}

	@NonNull
	@Override
	@CheckResult
	public PhotoRequestBuilder<TranscodeType> decode(@NonNull Class<?> resourceClass) {
		// Sets the resource class this request decodes to.
		return (PhotoRequestBuilder<TranscodeType>) super.decode(resourceClass);
	}

	@NonNull
	@Override
	@CheckResult
	public PhotoRequestBuilder<TranscodeType> diskCacheStrategy(@NonNull DiskCacheStrategy diskCacheStrategy) {
		// ImagePickerLoader passes NONE here, so picker thumbnails are never written to the disk
		// cache.
		return (PhotoRequestBuilder<TranscodeType>) super.diskCacheStrategy(diskCacheStrategy);
	}

	@NonNull
	@Override
	@CheckResult
	public PhotoRequestBuilder<TranscodeType> downsample(@NonNull DownsampleStrategy strategy) {
		// Chooses how the decoded image is scaled to fit the target size.
		return (PhotoRequestBuilder<TranscodeType>) super.downsample(strategy);
	}

	@NonNull
	@Override
	@CheckResult
	public PhotoRequestBuilder<TranscodeType> error(int resourceId) {
		// Drawable resource shown when the load fails.
		return (PhotoRequestBuilder<TranscodeType>) super.error(resourceId);
	}

	@NonNull
    @CheckResult
    public PhotoRequestBuilder<TranscodeType> fitCenterRequest() {
        // Forwards to fitCenter under a readable name; it is not an override.
        return (PhotoRequestBuilder<TranscodeType>) super.fitCenter();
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
		// This overload accepts any model type, such as CryptoFile, as long as a ModelLoader is
		// registered for it.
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
	public PhotoRequestBuilder<TranscodeType> lock() {
	    // Returns this directly instead of casting. After lock, Glide rejects further changes to
	    // these options unless a copy is made with clone.
	    super.lock();
		return this;
	}

	@NonNull
	@Override
	@CheckResult
	public PhotoRequestBuilder<TranscodeType> optionalCenterCrop() {
        // The optional transforms apply only to resource types that have a matching
        // transformation. Other types are left as they are rather than failing.
        return (PhotoRequestBuilder<TranscodeType>) super.optionalCenterCrop();
    }

	@NonNull
	@Override
	@CheckResult
	public PhotoRequestBuilder<TranscodeType> optionalCenterInside() {
        return (PhotoRequestBuilder<TranscodeType>) super.optionalCenterInside();
    }

	@NonNull
	@Override
	@CheckResult
	public PhotoRequestBuilder<TranscodeType> optionalFitCenter() {
        return (PhotoRequestBuilder<TranscodeType>) super.optionalFitCenter();
    }

	@NonNull
	@Override
	@CheckResult
	public PhotoRequestBuilder<TranscodeType> override(int width, int height) {
		// Fixes the target size in pixels, so the view is not measured.
		return (PhotoRequestBuilder<TranscodeType>) super.override(width, height);
	}

	@NonNull
    @Override
	@CheckResult
	public PhotoRequestBuilder<TranscodeType> override(int size) {
	    // A single value used for both width and height.
	    return (PhotoRequestBuilder<TranscodeType>) super.override(size);
    }

	@NonNull
    @Override
	@CheckResult
	public PhotoRequestBuilder<TranscodeType> priority(@NonNull Priority priority) {
	    // Orders this request among pending loads.
	    return (PhotoRequestBuilder<TranscodeType>) super.priority(priority);
    }

	@NonNull
	@Override
	@CheckResult
	public <Y> PhotoRequestBuilder<TranscodeType> set(@NonNull Option<Y> option, @NonNull Y y) {
	    // Stores a value for a custom Option, which decoders read from their Options argument. The
	    // picker flag is set this way.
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
	    // Scales the measured target size by this factor. Glide accepts only values from 0 to 1.
	    return (PhotoRequestBuilder<TranscodeType>) super.sizeMultiplier(sizeMultipler);
    }

	@NonNull
	@Override
	@CheckResult
	public PhotoRequestBuilder<TranscodeType> skipMemoryCache(boolean skipMemoryCache) {
	    // When true, the result is neither read from nor written to the in-memory cache.
	    return (PhotoRequestBuilder<TranscodeType>) super.skipMemoryCache(skipMemoryCache);
    }

	@NonNull
	@Override
	@CheckResult
	public PhotoRequestBuilder<TranscodeType> transform(Transformation<Bitmap> transformation) {
	    // Applies one bitmap transformation, replacing any transformation set earlier for bitmaps.
	    return (PhotoRequestBuilder<TranscodeType>) super.transform(transformation);
    }

	@NonNull
	@Override
	@CheckResult
	public PhotoRequestBuilder<TranscodeType> useAnimationPool(boolean flag) {
		// When true, the request runs on Glide's executor reserved for animation frames.
		return (PhotoRequestBuilder<TranscodeType>) super.useAnimationPool(flag);
	}
}
