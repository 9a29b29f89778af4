package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.evnemex.extensions.glide.PhotoRequestManager;

/**
 * What Glide's annotation processor writes next to GeneratedAppGlideModuleImpl: request managers
 * are GlideApp's PhotoRequestManager, so GlideApp.with(...) can cast Glide.with(...).
 */
final class GeneratedRequestManagerFactory implements RequestManagerRetriever.RequestManagerFactory {
  @Override
  @NonNull
  public RequestManager build(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
      @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
    // Every manager Glide builds comes from here, so the cast in GlideApp.with(...) always finds a
    // PhotoRequestManager.
    return new PhotoRequestManager(glide, lifecycle, treeNode, context);
  }
}
