/*
 * Lists albums with a name, item count and thumbnail, and reports the tapped album's id and name
 * to an OnAlbumPickedListener. Data arrives through submitAlbums, which only stores the list. Rows
 * change on screen only after notifyAlbumsChanged triggers a full rebind. Each row shows one of
 * three images: a lock icon for an album with a hashed password, a folder icon for an album with
 * no recent photo or video, or else its most recent media loaded through Glide.
 */
package com.evnemex.adapters;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.evnemex.extensions.glide.CryptoFile;
import com.evnemex.extensions.glide.GlideApp;
import com.evnemex.extensions.glide.PhotoCryptoFile;
import com.evnemex.extensions.glide.ThumbnailCryptoFile;
import com.evnemex.model.AlbumAndRecentPhoto;
import com.evnemex.model.MediaItem;
import com.evnemex.model.PhotoItem;
import com.evnemex.secret.calculator.R;
import com.evnemex.utils.AppUtils;

import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> {

    /**
     * Null until submitAlbums is called; getItemCount then reports 0, so no row is bound.
     */
    private List<AlbumAndRecentPhoto> albumItems;
    private OnAlbumPickedListener    listener;

    public AlbumAdapter(OnAlbumPickedListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public AlbumAdapter.AlbumViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.bottom_dialog_move_to_album_adapter, viewGroup, false);
        return new AlbumViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AlbumAdapter.AlbumViewHolder holder, int position) {
        AlbumAndRecentPhoto item = albumItems.get(position);

        holder.nameText.setText(item.getAlbum().getName());

        // The typeface is set in both branches because holders are recycled; without the else, a
        // row reused after showing the main album would stay italic.
        if (item.getAlbum().isMainAlbum()) {
            holder.nameText.setTypeface(null, Typeface.ITALIC);
        } else {
            holder.nameText.setTypeface(null, Typeface.NORMAL);
        }

        // getQuantityString picks the plural form from the count, e.g. a count of 1 selects the
        // singular form, while countText shows the number itself.
        holder.itemsText.setText(holder.itemsText.getResources().getQuantityString(R.plurals.items, item.getAlbum().getMediaCount()));
        holder.countText.setText(String.valueOf(item.getAlbum().getMediaCount()));

        // A password-protected album always shows the lock icon, even when it holds media, so its
        // latest picture is never loaded. Each branch sets the visibility of both image views,
        // since a recycled row may carry the other state.
        if (item.getAlbum().getHashedPassword() != null) {
            holder.lastPicThumbnail.setVisibility(View.GONE);
            holder.folderThumbnail.setVisibility(View.VISIBLE);
            holder.folderThumbnail.setImageResource(R.drawable.ic_album_lock_icon_circular);
        } else if (item.getAlbum().getMostRecentPicIdInAlbum() == null && item.getAlbum().getMostRecentVidIdInAlbum() == null) {
            holder.lastPicThumbnail.setVisibility(View.GONE);
            holder.folderThumbnail.setVisibility(View.VISIBLE);
            holder.folderThumbnail.setImageResource(R.drawable.ic_album_icon_circular);
        } else {
            holder.folderThumbnail.setVisibility(View.GONE);
            holder.lastPicThumbnail.setVisibility(View.VISIBLE);

            // Reached only when at least one most-recent id is set. A PhotoItem loads as a
            // PhotoCryptoFile and any other media type as a ThumbnailCryptoFile.
            MediaItem mediaItem = item.getMostRecentMedia();
            CryptoFile cryptoFile = mediaItem instanceof PhotoItem ? new PhotoCryptoFile(mediaItem.getTitle()) : new ThumbnailCryptoFile(mediaItem
                .getTitle());

            // Glide writes nothing from this load to its disk cache, and the corner radius is 4 dp
            // converted to pixels for this context.
            GlideApp.with(holder.lastPicThumbnail.getContext())
                .load(cryptoFile)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .transform(new CenterCrop(), new RoundedCorners(AppUtils.dpToPx(4, holder.lastPicThumbnail.getContext())))
                .into(holder.lastPicThumbnail);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // item is captured at bind time, so the callback reports the album this row showed
                // when it was last bound.
                listener.onAlbumPicked(item.getAlbum().getId(), item.getAlbum().getName());
            }
        });
    }

    public void submitAlbums(List<AlbumAndRecentPhoto> items) {
        this.albumItems = items;
    }

    /**
     * Kept apart from submitAlbums so a caller can swap the list and refresh in two steps;
     * notifyDataSetChanged rebinds every visible row.
     */
    public void notifyAlbumsChanged() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return albumItems != null ? albumItems.size() : 0;
    }

    class AlbumViewHolder extends RecyclerView.ViewHolder {

        ImageView lastPicThumbnail;
        ImageView folderThumbnail;
        TextView  nameText;
        TextView  countText;
        TextView  itemsText;

        public AlbumViewHolder(@NonNull View itemView) {
            super(itemView);

            lastPicThumbnail = itemView.findViewById(R.id.album_last_pic_thumbnail);
            folderThumbnail = itemView.findViewById(R.id.album_folder_thumbnail);
            nameText = itemView.findViewById(R.id.album_name_txt);
            countText = itemView.findViewById(R.id.album_media_count);
            itemsText = itemView.findViewById(R.id.items_txt_view);

        }

    }

    public interface OnAlbumPickedListener {

        void onAlbumPicked(int albumId, String albumName);

    }
}
