/*
 * Entry points that return Glide's request manager typed as PhotoRequestManager. Each cast works
 * only if Glide is set up to create PhotoRequestManager instances; otherwise it throws a
 * ClassCastException.
 */
package com.evnemex.extensions.glide;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;

public final class GlideApp {
  @NonNull
  public static PhotoRequestManager with(@NonNull Context context) {
    return (PhotoRequestManager) Glide.with(context);
  }

  @NonNull
  public static PhotoRequestManager with(@NonNull View view) {
    return (PhotoRequestManager) Glide.with(view);
  }

  @NonNull
  public static PhotoRequestManager with(@NonNull androidx.fragment.app.FragmentActivity activity) {
    return (PhotoRequestManager) Glide.with(activity);
  }
}
