/*
 * Lists albums as picker rows with name, item count and thumbnail, and passes the tapped album's
 * id and name to OnAlbumPickedListener.onAlbumClick. setAlbumItems only stores the list, so the
 * rows change on screen only after the adapter is notified. Each row shows a lock icon for a
 * password-protected album, a folder icon for one with no recent photo or video, or else its
 * latest media loaded through Glide.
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

public class MoveToAlbumAdapter extends RecyclerView.Adapter<MoveToAlbumAdapter.MoveToAlbumViewHolder> {

    /**
     * Null until setAlbumItems; getItemCount then returns 0, so no row is bound.
     */
    private List<AlbumAndRecentPhoto> albumItems;
    private OnAlbumPickedListener     listener;

    public MoveToAlbumAdapter(OnAlbumPickedListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public MoveToAlbumAdapter.MoveToAlbumViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.bottom_dialog_move_to_album_adapter, viewGroup, false);
        return new MoveToAlbumViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MoveToAlbumAdapter.MoveToAlbumViewHolder holder, int position) {
        AlbumAndRecentPhoto item = albumItems.get(position);

        holder.nameText.setText(item.getAlbum().getName());

        // Both typefaces are set because holders are recycled; a row reused after showing the main
        // album would otherwise stay italic.
        if (item.getAlbum().isMainAlbum()) {
            holder.nameText.setTypeface(null, Typeface.ITALIC);
        } else {
            holder.nameText.setTypeface(null, Typeface.NORMAL);
        }


        // The plural form follows the count, e.g. 1 selects the singular form, while countText
        // shows the digits.
        holder.itemsText.setText(holder.itemsText.getResources().getQuantityString(R.plurals.items, item.getAlbum().getMediaCount()));
        holder.countText.setText(String.valueOf(item.getAlbum().getMediaCount()));

        // A hashed password takes precedence over any content, so a locked album never loads its
        // latest picture. Each branch sets both image views' visibility to undo a recycled row's
        // state.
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

            // Reached only when a most-recent photo or video id is set. A PhotoItem becomes a
            // PhotoCryptoFile and any other type a ThumbnailCryptoFile.
            MediaItem mediaItem = item.getMostRecentMedia();
            CryptoFile cryptoFile = mediaItem instanceof PhotoItem ? new PhotoCryptoFile(mediaItem.getTitle()) : new ThumbnailCryptoFile(mediaItem.getTitle());

            // Glide writes nothing from this load to its disk cache, and the corner radius is 4 dp
            // converted to pixels.
            GlideApp.with(holder.lastPicThumbnail.getContext())
                .load(cryptoFile)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .transform(new CenterCrop(), new RoundedCorners(AppUtils.dpToPx(4, holder.lastPicThumbnail.getContext())))
                .into(holder.lastPicThumbnail);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item captured at bind time supplies the id and name, so the callback matches
                // what the row last showed.
                listener.onAlbumClick(item.getAlbum().getId(), item.getAlbum().getName());
            }
        });

    }


    /**
     * Does not notify the adapter; a refresh must be triggered separately for rows to update.
     */
    public void setAlbumItems(List<AlbumAndRecentPhoto> items) {
        this.albumItems = items;
    }

    @Override
    public int getItemCount() {
        return albumItems != null ? albumItems.size() : 0;
    }

    class MoveToAlbumViewHolder extends RecyclerView.ViewHolder {

        ImageView lastPicThumbnail;
        ImageView folderThumbnail;
        TextView  nameText;
        TextView  countText;
        TextView  itemsText;

        public MoveToAlbumViewHolder(@NonNull View view) {
            super(view);

            lastPicThumbnail = view.findViewById(R.id.album_last_pic_thumbnail);
            folderThumbnail = view.findViewById(R.id.album_folder_thumbnail);
            nameText = view.findViewById(R.id.album_name_txt);
            countText = view.findViewById(R.id.album_media_count);
            itemsText = view.findViewById(R.id.items_txt_view);

        }
    }

    public interface OnAlbumPickedListener {

        void onAlbumClick(int albumId, String albumName);

    }

}
