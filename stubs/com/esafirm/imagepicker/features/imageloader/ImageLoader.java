// Stand-in for esafirm image picker's ImageLoader: how the picker loads a thumbnail into a view.
package com.esafirm.imagepicker.features.imageloader;

import android.net.Uri;
import android.widget.ImageView;

public interface ImageLoader {
    void loadImage(Uri uri, ImageView imageView, ImageType imageType);
}
