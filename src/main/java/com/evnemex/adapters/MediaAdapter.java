/*
 * Binds a grid of photos and videos, each loaded through Glide from a PhotoCryptoFile or
 * ThumbnailCryptoFile built from the item title, with a cloud-sync badge and a selection overlay.
 * Selection state lives in selectedPositions, which holds adapter positions, and in the
 * selectionMode flag. A long press turns the mode on; after that, taps and the drag-select library
 * go through setSelected, which animates the thumbnail margin and reports the new count to
 * MediaAdapterListener. Outside selection mode a tap opens GalleryPagerDialogFragment at the
 * tapped position. setMediaItems must be called and the adapter attached before selection methods
 * run.
 */
package com.evnemex.adapters;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.evnemex.EvneMexApp;
import com.evnemex.extensions.glide.GlideApp;
import com.evnemex.extensions.glide.PhotoCryptoFile;
import com.evnemex.extensions.glide.ThumbnailCryptoFile;
import com.evnemex.model.Album;
import com.evnemex.model.CloudStatus;
import com.evnemex.model.MediaItem;
import com.evnemex.model.PhotoItem;
import com.evnemex.model.VideoItem;
import com.evnemex.secret.calculator.R;
import com.evnemex.gallery.video.GalleryPagerDialogFragment;
import com.evnemex.utils.AppUtils;
import com.evnemex.views.CircleView;
import com.afollestad.dragselectrecyclerview.DragSelectReceiver;

import java.util.ArrayList;
import java.util.List;

public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.MediaViewHolder> implements DragSelectReceiver {

    /**
     * Null until setMediaItems; getItemCount then returns 0, but getSelectedMedia and the
     * per-position methods index it directly.
     */
    private List<MediaItem> items;
    private Fragment        fragment;

    private RecyclerView     recyclerView;
    /**
     * Holds the adapter positions of selected rows in the order they were selected;
     * getSelectedMedia returns items in that same order.
     */
    private List<Integer>    selectedPositions;
    /**
     * Turned on by a long press and off only by exitSelectionMode. While it is on, rows bound
     * afterwards show their selection circle and taps toggle selection.
     */
    private boolean          selectionMode = false;
    private Album            album;
    private final MediaAdapterListener selectionListener;
    private SharedPreferences preferences;

    public MediaAdapter(Fragment fragment, MediaAdapterListener listener) {
        this.fragment                                                =  fragment;
        this.selectedPositions                                       =  new ArrayList<>();
        this.selectionListener                                       =  listener;
        // Read on every bind, so a change to KEY_PRIVATE_CLOUD_ENABLED shows up the next time rows
        // are rebound.
        this.preferences = EvneMexApp.Companion.getInstance().getSharedPreferences(
                "AppPreferences", Context.MODE_PRIVATE);
    }

    // Id built from the item's class name and its id
    @Override
    public long getItemId(int position) {
        // A photo and a video that both have id 7 become "PhotoItem.7" and "VideoItem.7" and so
        // get different values. The int hash is widened to long, so different strings can still
        // collide.
        return String.format("%s.%s", items.get(position).getClass().getSimpleName(), items.get(position).getId()).hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        // The values 0 and 1 choose the layout in onCreateViewHolder and the casts in
        // onBindViewHolder; any other item type gets -1.
        if (items.get(position) instanceof PhotoItem) {
            return 0;
        } else if (items.get(position) instanceof VideoItem) {
            return 1;
        }
        return -1;
    }

    @Override
    public MediaViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {

        switch (viewType) {
            case 0: {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_item_grid_photo, viewGroup, false);
                return new PhotoViewHolder(view);
            }
            case 1: {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_item_grid_video, viewGroup, false);
                return new VideoViewHolder(view);
            }
        }

        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull MediaViewHolder holder, int position) {

        MediaItem mediaItem = items.get(position);

        // A selected row gets a 50-pixel margin on each side, which matches the end state of
        // animateSelection and shrinks the thumbnail inside its frame. The same params object is
        // set back so the view lays out again.
        if (selectedPositions.contains(position)) {
            holder.checkMark.setVisibility(View.VISIBLE);
            holder.selectionCircle.setActivated(true);
            ((FrameLayout.LayoutParams) holder.thumbnail.getLayoutParams())
                .setMargins(50, 50, 50, 50);
            holder.thumbnail.setLayoutParams(holder.thumbnail.getLayoutParams());
        } else {
            holder.checkMark.setVisibility(View.GONE);
            holder.selectionCircle.setActivated(false);
            ((FrameLayout.LayoutParams) holder.thumbnail.getLayoutParams())
                .setMargins(0, 0, 0, 0);
            holder.thumbnail.setLayoutParams(holder.thumbnail.getLayoutParams());
        }

        // The badge shows only while private cloud is on and the real vault is open. Otherwise it is
        // hidden.
        final boolean privateCloudToggled = preferences.getBoolean("KEY_PRIVATE_CLOUD_ENABLED", false);

        if (privateCloudToggled && !EvneMexApp.Companion.getInstance().isFakeVaultActive()) {
            // A null status is treated like the two waiting states: a schedule icon, with the
            // progress ring hidden and its rotation removed.
            if (mediaItem.getCloudStatus() == null ||
                mediaItem.getCloudStatus() == CloudStatus.WAITING_FOR_CONTENT_DOWNLOAD || mediaItem
                    .getCloudStatus() == CloudStatus.WAITING_FOR_CONTENT_UPLOAD) {
                holder.cloudStatusLayout.setVisibility(View.VISIBLE);
                holder.cloudActionIcon.setImageResource(R.drawable.ic_round_schedule_24px);
                holder.cloudProgress.setVisibility(View.GONE);
                holder.cloudProgress.setAnimation(null);
            } else {
                switch (mediaItem.getCloudStatus()) {
                    // A synced item shows no badge at all.
                    case SYNCED: {
                        holder.cloudStatusLayout.setVisibility(View.GONE);
                        break;
                    }
                    // With a known percentage the ring is set directly. The rotate animation is
                    // attached only when none is attached, so a rebind keeps the existing one.
                    case DOWNLOADING: {
                        holder.cloudStatusLayout.setVisibility(View.VISIBLE);
                        if (mediaItem.getProgressPercentage() != null) {
                            holder.cloudProgress.setVisibility(View.VISIBLE);
                            holder.cloudProgress.setProgress(mediaItem.getProgressPercentage());

                            if (holder.cloudProgress.getAnimation() == null) {
                                holder.cloudProgress.setAnimation(AnimationUtils.loadAnimation(holder.cloudProgress
                                    .getContext(), R.anim.rotate));
                            }
                        } else {
                            holder.cloudProgress.setVisibility(View.GONE);
                        }

                        holder.cloudActionIcon.setImageResource(R.drawable.ic_menu_download_arrow);
                        break;
                    }
                    case UPLOADING: {
                        holder.cloudStatusLayout.setVisibility(View.VISIBLE);
                        if (mediaItem.getProgressPercentage() != null) {
                            holder.cloudProgress.setVisibility(View.VISIBLE);
                            // Uploads animate the ring from its current value to the new
                            // percentage over 300 ms instead of jumping.
                            ObjectAnimator.ofInt(holder.cloudProgress, "progress", mediaItem.getProgressPercentage()).setDuration(300).start();

                            if (holder.cloudProgress.getAnimation() == null) {
                                holder.cloudProgress.setAnimation(AnimationUtils.loadAnimation(holder.cloudProgress
                                    .getContext(), R.anim.rotate));
                            }
                        } else {
                            holder.cloudProgress.setVisibility(View.GONE);
                        }

                        holder.cloudActionIcon.setImageResource(R.drawable.ic_menu_upload_arrow);
                        break;
                    }
                    // All three failure statuses share the cancel icon and show no progress ring.
                    case DOWNLOAD_FAILURE:
                    case FILE_SIZE_TOO_LARGE:
                    case UPLOAD_FAILURE: {
                        holder.cloudStatusLayout.setVisibility(View.VISIBLE);
                        holder.cloudActionIcon.setImageResource(R.drawable.ic_outline_cancel_24px);
                        holder.cloudProgress.setVisibility(View.GONE);
                        holder.cloudProgress.setAnimation(null);
                    }
                }
            }
        }else {
            holder.cloudStatusLayout.setVisibility(View.GONE);
        }


        // A downloading item first clears any Glide request on the view, so a late load cannot
        // replace the cloud icon; videos still get their duration text.
        if (mediaItem.getCloudStatus() == CloudStatus.DOWNLOADING) {
            GlideApp.with(holder.thumbnail.getContext()).clear(holder.thumbnail);
            holder.thumbnail.setImageResource(R.drawable.ic_outline_cloud_custom_24px);
            if (holder.getItemViewType() == 1) {
                ((VideoViewHolder) holder).durationText.setText(AppUtils.formatDuration(((VideoItem) mediaItem).getDuration(), false));
            }
        } else {
            // Both loads are center-cropped and show ic_clear when decoding fails.
            switch (holder.getItemViewType()) {
                case 0: {
                    PhotoCryptoFile cryptoFile = new PhotoCryptoFile(mediaItem.getTitle());
                    GlideApp.with(holder.thumbnail.getContext())
                        .load(cryptoFile)
                        .error(R.drawable.ic_clear)
                        .centerCrop()
                        .into(holder.thumbnail);
                    break;
                }
                case 1: {
                    ThumbnailCryptoFile cryptoFile = new ThumbnailCryptoFile(mediaItem.getTitle());

                    GlideApp.with(holder.thumbnail.getContext())
                        .load(cryptoFile)
                        .error(R.drawable.ic_clear)
                        .centerCrop()
                        .into(holder.thumbnail);
                    ((VideoViewHolder) holder).durationText.setText(AppUtils.formatDuration(((VideoItem) mediaItem).getDuration(), false));
                    break;
                }
            }
        }

        // Set on every bind because holders are recycled; the long-press and clearSelected
        // refreshes are what make circles appear or vanish across the grid.
        if (selectionMode) {
            holder.selectionCircleLayout.setVisibility(View.VISIBLE);
        } else {
            holder.selectionCircleLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Negative entries are skipped: getBindingAdapterPosition returns -1 for a row with no
     * position, and such a value can reach setSelected from a tap.
     */
    public MediaItem[] getSelectedMedia() {
        List<MediaItem> result = new ArrayList<>();
        for (Integer i : selectedPositions) {
            if (i < 0) continue;

            result.add(items.get(i));
        }
        return result.toArray(new MediaItem[result.size()]);
    }

    public Album getAlbum() {
        return album;
    }

    public void setAlbum(Album album) {
        this.album = album;
    }

    public void setMediaItems(List<MediaItem> mediaItems) {
        this.items = mediaItems;
    }

    /**
     * Grows or shrinks the thumbnail margin over 30 ms, then rebinds the row so its final look
     * comes from onBindViewHolder. Only a laid-out row has a holder; for an off-screen row nothing
     * runs, and the row shows its state when next bound.
     */
    private void animateSelection(final int selectedPosition, final boolean isSelected) {

        final RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(selectedPosition);

        if (viewHolder != null) {
            final View imageView = viewHolder.itemView.findViewById(R.id.image);
            Animation animation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();

                    final float PADDING_DP = 50f;

                    // Selecting goes from 0 to 50 and deselecting from 50 to 0. At
                    // interpolatedTime 0.2 a selecting row gets margin 10 and a deselecting row
                    // 40. The margin is applied in pixels, matching the 50 used in
                    // onBindViewHolder.
                    int margin = (int) ((!isSelected ? (1 - interpolatedTime) : interpolatedTime) * PADDING_DP);
                    layoutParams.setMargins(margin, margin, margin, margin);
                    imageView.setLayoutParams(layoutParams);
                }
            };

            animation.setInterpolator(new AccelerateInterpolator());
            animation.setDuration(30);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The rebind sets the check mark and circle state, which the animation itself
                    // does not touch.
                    notifyItemChanged(selectedPosition);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            imageView.startAnimation(animation);
        }

    }

    public class MediaViewHolder extends RecyclerView.ViewHolder {

        /**
         * Uses id R.id.image, the same id animateSelection looks up on the row view.
         */
        final         ImageView thumbnail;
        final         CircleView           selectionCircle;
        final         View                 checkMark;
        final         FrameLayout          selectionCircleLayout;
        final         View                 cloudStatusLayout;
        final         ProgressBar          cloudProgress;
        final         ImageView cloudActionIcon;


        public MediaViewHolder(View itemView) {
            super(itemView);

            thumbnail             =  itemView.findViewById(R.id.image);
            selectionCircle       =  itemView.findViewById(R.id.circle_view);
            checkMark             =  itemView.findViewById(R.id.check);
            selectionCircleLayout =  itemView.findViewById(R.id.select_item_circle_layout);
            cloudStatusLayout     =  itemView.findViewById(R.id.cloud_status_layout);
            cloudProgress         =  itemView.findViewById(R.id.progressBar);
            cloudActionIcon = itemView.findViewById(R.id.cloud_action_img);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In selection mode a tap flips the selection through setSelected. Otherwise the gallery
                    // pager opens with the album and a "position" argument.
                    if (selectionMode) {
                        // The second argument flips the row's current membership, so a tap on a
                        // selected row deselects it.
                        getAdapter().setSelected(getBindingAdapterPosition(), !selectedPositions
                            .contains(getBindingAdapterPosition()));
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putInt("position", getBindingAdapterPosition());
                        bundle.putParcelable("album", album);

                        FragmentTransaction fm = fragment.getChildFragmentManager().beginTransaction();

                        GalleryPagerDialogFragment gallery = GalleryPagerDialogFragment.Companion.newInstance();
                        gallery.setArguments(bundle);

                        // The dialog is shown only while the host fragment is resumed; a tap that
                        // lands while it is paused opens nothing.
                        if (fragment.isResumed()) {
                            gallery.show(fm, "Gallery Pager");
                        }
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The listener gets the position before selectionMode turns on. The refresh
                    // posted for 30 ms later runs after the flag is set, so every row rebinds with
                    // its circle showing. Returning true consumes the long press, so no click
                    // fires with it.
                    selectionListener.onItemLongPressed(getBindingAdapterPosition());

                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run () {
                            notifyDataSetChanged();
                        }
                    }, 30);

                    selectionMode = true;
                    return true;
                }
            });
        }

        /**
         * Gives the click listener the outer adapter so it can call setSelected.
         */
        final MediaAdapter getAdapter() {
            return MediaAdapter.this;
        }

    }

    public class PhotoViewHolder extends MediaViewHolder {

        PhotoViewHolder(View view) {
            super(view);
        }

    }

    public class VideoViewHolder extends MediaViewHolder {

        final TextView durationText;

        VideoViewHolder(View view) {
            super(view);

            this.durationText = view.findViewById(R.id.txt_video_duration);
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * animateSelection, the long press and clearSelected all use this RecyclerView, so the
     * adapter must be attached before they run.
     */
    @Override
    public void onAttachedToRecyclerView (RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    /**
     * Together with isSelected and setSelected, this lets the drag-select library read and change
     * selection; every position may be selected.
     */
    @Override
    public boolean isIndexSelectable(int position) {
        return true;
    }

    @Override
    public boolean isSelected(int position) {
        return selectedPositions.contains(position);
    }

    public int getSelectedCount() {
        return selectedPositions.size();
    }

    @Override
    public void setSelected(final int position, final boolean selected) {
        // The list changes only when the state differs. For example, setSelected(3, true) with 3
        // already selected adds nothing but still reports the unchanged count.
        if (selected && !selectedPositions.contains(position)) {
            selectedPositions.add(position);
            animateSelection(position, true);
        } else if (!selected && selectedPositions.contains(position)) {
            // The Integer cast makes List.remove drop the value 3 rather than the element at index
            // 3.
            selectedPositions.remove((Integer) position);
            animateSelection(position, selected);
        }

        if (selectionListener != null) {
            selectionListener.onSelectionCountChanged(selectedPositions.size());
        }
    }

    /**
     * Only clears the flag; rows keep their circles until they are rebound.
     */
    public void exitSelectionMode() {
        selectionMode = false;
    }

    public boolean isInSelectionMode() {
        return selectionMode;
    }

    public void clearSelected() {
        // With nothing selected there is nothing to animate, so all rows are rebound after 30 ms.
        // This hides the circles if exitSelectionMode ran first. The listener is not called on
        // this path.
        if (selectedPositions.isEmpty()) {

            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {

                    notifyDataSetChanged();
                }
            }, 30);

            return;
        }

        // Each removed position animates back to unselected, and its animation end rebinds that
        // row; the listener then gets 0 once.
        while (!selectedPositions.isEmpty()) {
            Integer x = selectedPositions.remove(0);

            animateSelection(x, false);
        }

        if (selectionListener != null) {
            selectionListener.onSelectionCountChanged(0);
        }
    }

    /**
     * Notified when the number of selected items changes and when an item is long pressed.
     */
    public interface MediaAdapterListener {

        void onSelectionCountChanged(int selectedCount);

        void onItemLongPressed(int position);

    }

}
