/*
 * Shows one encrypted photo as a zoomable page of the gallery pager. newInstance stores the item
 * in the arguments, onCreate reads it back, and onCreateView sets up zoom gestures and decodes the
 * file through Glide unless it is still downloading. onStart, onStop and setUserVisibleHint share
 * two flags so that a "being downloaded" toast appears only when the page is both started and
 * visible. Both onStart and setUserVisibleHint do nothing while the app has no file encryption
 * key.
 */
package com.evnemex.gallery.video;

import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.github.chrisbanes.photoview.PhotoView;
import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.evnemex.EvneMexApp;
import com.evnemex.adapters.GalleryPagerAdapter;
import com.evnemex.extensions.glide.GlideApp;
import com.evnemex.extensions.glide.PhotoCryptoFile;
import com.evnemex.model.CloudStatus;
import com.evnemex.model.MediaItem;
import com.evnemex.secret.calculator.R;

public class GalleryPagerPhotoFragment extends Fragment {

    private MediaItem mediaItem;
    /**
     * These flags are boxed Booleans set only from the lifecycle methods below. Whichever of
     * onStart or setUserVisibleHint makes both true shows the notice: swiping to a started page
     * triggers it through setUserVisibleHint, and returning to a visible page triggers it through
     * onStart.
     */
    private Boolean isVisibleToUser = false;
    private Boolean isStarted = false;

    public static GalleryPagerPhotoFragment newInstance(final MediaItem mediaItem) {
        final GalleryPagerPhotoFragment postFragment = new GalleryPagerPhotoFragment();
        final Bundle bundle = new Bundle();
        bundle.putParcelable("KEY_MEDIA_ITEM", mediaItem);
        postFragment.setArguments(bundle);
        return postFragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mediaItem = getArguments().getParcelable("KEY_MEDIA_ITEM");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_gallery_pager_photo_slide, container, false);
        final PhotoView imageView = view.findViewById(R.id.image_full_screen);
        final PhotoViewAttacher photoAttacher = new PhotoViewAttacher(imageView);
        // Zoom animations last 15 ms, and pinch or double-tap zoom stops at 3x.
        photoAttacher.setZoomTransitionDuration(15);
        photoAttacher.setMaximumScale(3.0f);
        // Double tap toggles between two levels at the tap point. For example, at minimum scale,
        // which is below medium, it zooms to medium; at medium or above, for instance 3x after
        // pinching, it returns to minimum.
        photoAttacher.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onDoubleTap(final MotionEvent event) {
                if (photoAttacher == null) return false;
                try {
                    float currentScale = photoAttacher.getScale();
                    final float x = event.getX();
                    final float y = event.getY();
                    if (currentScale < photoAttacher.getMediumScale()) {
                        photoAttacher.setScale(photoAttacher.getMediumScale(), x, y, true);
                    } else {
                        photoAttacher.setScale(photoAttacher.getMinimumScale(), x, y, true);
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    Log.e("GalleryPagerPhoto", "Error during double tap", e);
                }
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(final MotionEvent event) {
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(final MotionEvent event) {
                // The parent fragment, when present, must implement
                // GalleryPagerAdapter.PagerAdapterListener. Returning false leaves the tap
                // unconsumed.
                if (getParentFragment() != null) {
                    ((GalleryPagerAdapter.PagerAdapterListener) getParentFragment()).onViewTapped();
                }
                return false;
            }
        });

        final PhotoCryptoFile photoCryptoFile = new PhotoCryptoFile(mediaItem.getTitle());
        // While the item is downloading, no load is started and the view stays empty; the toast in
        // showDownloadingMessage explains why.
        if (mediaItem.getCloudStatus() != CloudStatus.DOWNLOADING) {
            // DiskCacheStrategy.NONE keeps the decoded image out of Glide's disk cache, and
            // ic_clear is shown if decoding fails.
            GlideApp
                    .with(getActivity())
                    .load(photoCryptoFile)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .error(R.drawable.ic_clear)
                    .dontAnimate()
                    .into(imageView);
        }

        return view;
    }

    private void showDownloadingMessage() {
        if (mediaItem.getCloudStatus() == CloudStatus.DOWNLOADING) {
            Toast.makeText(getActivity(), "Image file is being downloaded, please wait till finished", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without a file encryption key, isStarted stays false, so no notice can appear until a
        // later onStart finds a key.
        if (EvneMexApp.Companion.getInstance().getFileEncryptionKey(false) == null) {
            return;
        }
        isStarted = true;
        if (isVisibleToUser) {
            showDownloadingMessage();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        isStarted = false;
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Without a key the new visibility is not recorded, so isVisibleToUser keeps its previous
        // value.
        if (EvneMexApp.Companion.getInstance().getFileEncryptionKey(false) == null) {
            return;
        }
        this.isVisibleToUser = isVisibleToUser;
        if (isStarted && this.isVisibleToUser) {
            showDownloadingMessage();
        }
    }
}
