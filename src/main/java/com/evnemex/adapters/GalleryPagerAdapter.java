/*
 * Feeds a swipeable pager one fragment per media item: GalleryPagerPhotoFragment for a photo,
 * VideoSlideFragment for a video. setItems only stores the list. getItemPosition returns
 * POSITION_NONE, so on each data change the pager rebuilds every page instead of keeping old
 * fragments.
 */
package com.evnemex.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.evnemex.model.MediaItem;
import com.evnemex.model.PhotoItem;
import com.evnemex.model.VideoItem;
import com.evnemex.gallery.video.GalleryPagerPhotoFragment;
import com.evnemex.gallery.video.VideoSlideFragment;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public class GalleryPagerAdapter extends FragmentStatePagerAdapter {

    private List<MediaItem> items;

    /**
     * True only until the first getItem call. If the first page built is a video, that page gets
     * true; if it is a photo, the flag still clears and no video page ever gets true.
     */
    private boolean initialItem = true;

    public GalleryPagerAdapter(FragmentManager manager) {
        super(manager);
    }

    public MediaItem getMediaItemAt(int position) {
        return items.get(position);
    }

    public List<MediaItem> getItems() {
        return items;
    }

    public void setItems(List<MediaItem> mediaItems) {
        this.items = mediaItems;
    }

    @Override
    public int getItemPosition(@NotNull Object object) {
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Fragment getItem(int position) {

        MediaItem mediaItem = items.get(position);

        Fragment fragment = null;
        if (mediaItem instanceof PhotoItem) {
            fragment = GalleryPagerPhotoFragment.newInstance(mediaItem);
        } else if (mediaItem instanceof VideoItem) {
            fragment = VideoSlideFragment.newInstance(mediaItem, initialItem);

        }

        if (initialItem) {
            initialItem = false;
        }

        return fragment;
    }

    public interface PagerAdapterListener {

        void onViewTapped();

        void toggleControls();

    }

}
