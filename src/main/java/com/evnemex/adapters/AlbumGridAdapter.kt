/*
 * Shows albums in a grid, each with its name, its media count, and either an icon or a rounded
 * thumbnail of its most recent media, loaded through Glide from a crypto file. Tapping a locked
 * album opens the password dialog, or the recovery-key dialog when a shared preference flag marks
 * a pending recovery for that album's id. Tapping an unlocked album swaps a GalleryFragment into
 * frame_layout and clears that flag. setAlbums only swaps the list and does not notify the
 * RecyclerView. Long presses store the row in longPressedPosition, because the context-menu items
 * carry only ids.
 */
package com.evnemex.adapters

import android.content.Context
import android.os.Bundle
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.evnemex.EvneMexApp
import com.evnemex.dialogs.AlbumRecoveryKeyDialog
import com.evnemex.dialogs.EnterAlbumPasswordDialogFragment
import com.evnemex.externalshare.GalleryFragment
import com.evnemex.extensions.glide.CryptoFile
import com.evnemex.extensions.glide.GlideApp
import com.evnemex.extensions.glide.PhotoCryptoFile
import com.evnemex.extensions.glide.ThumbnailCryptoFile
import com.evnemex.model.Album
import com.evnemex.model.AlbumAndRecentPhoto
import com.evnemex.model.CloudStatus
import com.evnemex.model.PhotoItem
import com.evnemex.secret.calculator.R
import com.evnemex.utils.AppUtils

class AlbumGridAdapter(
        private val mFragment: Fragment
) : RecyclerView.Adapter<AlbumGridAdapter.AlbumViewHolder>() {

    /**
     * Until setAlbums runs, getItemCount reports 0, while getAlbum and onBindViewHolder would
     * throw UninitializedPropertyAccessException.
     */
    private lateinit var mAlbums: List<AlbumAndRecentPhoto>

    /**
     * Defaults to 0, so reading it before any long press points at the first album.
     */
    var longPressedPosition: Int = 0
        private set

    fun getAlbum(position: Int): AlbumAndRecentPhoto {
        return mAlbums[position]
    }

    /**
     * The dialog is added to the host fragment's child manager and gets the album as a Parcelable
     * under "album".
     */
    private fun showPasswordDialog(context: Context, album: Album) {
        val ft = mFragment.childFragmentManager.beginTransaction()
        val albumPasswordDialogFragment = EnterAlbumPasswordDialogFragment.newInstance()
        val args = Bundle()
        args.putParcelable("album", album)
        albumPasswordDialogFragment.arguments = args
        albumPasswordDialogFragment.show(ft, context.resources.getString(R.string.enter_album_password))
    }

    /**
     * The dialog receives only the album id, under "albumId".
     */
    private fun showRecoveryDialog(albumId: Int) {
        val bundle = Bundle()
        bundle.putInt("albumId", albumId)
        val dialog = AlbumRecoveryKeyDialog()
        dialog.arguments = bundle
        dialog.show(mFragment.childFragmentManager, null)
    }

    /**
     * Holders are recycled, so every bind sets both thumbnail visibilities and replaces the click
     * listeners; otherwise a reused row could keep another album's image or action.
     */
    override fun onBindViewHolder(holder: AlbumViewHolder, position: Int) {
        val item = mAlbums[position]
        holder.nameView.text = item.album.name
        // getQuantityString picks the plural form from mediaCount; for example, 1 selects the
        // singular "items" string.
        holder.itemsTxtView.text = holder.itemsTxtView.resources.getQuantityString(R.plurals.items, item.album.mediaCount)
        holder.mediaCountView.text = item.album.mediaCount.toString()


        // A locked album always shows the lock icon and never shows its media thumbnail.
        if (item.album.hashedPassword != null) {

            holder.albumLastPicThumbnail.visibility = View.GONE
            holder.folderThumbnail.visibility = View.VISIBLE
            holder.folderThumbnail.setImageResource(R.drawable.ic_album_lock_icon_circular)
            holder.itemView.setOnClickListener {
                val sharedPrefs = EvneMexApp.getInstance().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
                // The user left the app to look up this album's recovery key; offer recovery instead of the password prompt
                if (sharedPrefs.getBoolean("KEY_DID_EXIT_TO_CHECK_ALBUM_RECOVERY_KEY", false)) {
                    // -1 means no album is stored. With the flag set and a stored id of 5, tapping
                    // album 5 opens recovery and leaves the flag set; tapping album 7 opens the
                    // password prompt and clears both keys.
                    val albumId = sharedPrefs.getInt("KEY_ALBUM_ID_RECOVERY", -1)
                    if (item.album.id == albumId) {
                        showRecoveryDialog(albumId)
                    } else {
                        showPasswordDialog(holder.itemsTxtView.context, item.album)
                        sharedPrefs.edit().run {
                            putBoolean("KEY_DID_EXIT_TO_CHECK_ALBUM_RECOVERY_KEY", false)
                            putInt("KEY_ALBUM_ID_RECOVERY", -1)
                            apply()
                        }

                    }
                } else {
                    showPasswordDialog(holder.itemsTxtView.context, item.album)
                }
            }

        } else {

            // Opening an unlocked album goes through the parent manager, so the gallery replaces
            // the host fragment and Back returns to the grid.
            holder.itemView.setOnClickListener {
                val galleryFragment = GalleryFragment.newInstance()
                val args = Bundle()
                args.putInt("albumId", item.album.id)
                galleryFragment.arguments = args

                val ft = mFragment.parentFragmentManager.beginTransaction()
                ft.replace(R.id.frame_layout, galleryFragment)
                ft.addToBackStack(null)
                ft.commit()
                val sharedPrefs = EvneMexApp.getInstance().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)

                // Entering any unlocked album cancels a pending recovery request.
                sharedPrefs.edit().run {
                    putBoolean("KEY_DID_EXIT_TO_CHECK_ALBUM_RECOVERY_KEY", false)
                    putInt("KEY_ALBUM_ID_RECOVERY", -1)
                    apply()
                }
            }
            // With neither a picture id nor a video id, the album counts as empty and shows the
            // plain folder icon.
            if ((item.album.mostRecentPicIdInAlbum == null && item.album.mostRecentVidIdInAlbum == null)) {
                holder.albumLastPicThumbnail.visibility = View.GONE
                holder.folderThumbnail.visibility = View.VISIBLE
                holder.folderThumbnail.setImageResource(R.drawable.ic_album_icon_circular)
            } else {

                holder.folderThumbnail.visibility = View.GONE
                holder.albumLastPicThumbnail.visibility = View.VISIBLE
                val mostRecentMedia = item.mostRecentMedia
                val file: CryptoFile
                // A photo is loaded from its own encrypted file, and any other media from its
                // thumbnail file. Both paths assert that title is non-null, and the second also
                // asserts that mostRecentMedia is non-null.
                file = if (mostRecentMedia is PhotoItem) {
                    PhotoCryptoFile(mostRecentMedia.title!!)
                } else {
                    ThumbnailCryptoFile(mostRecentMedia!!.title!!)
                }

                // While the media is still downloading, the pending Glide request on this recycled
                // view is cleared so an earlier load cannot overwrite the cloud icon.
                if (mostRecentMedia.cloudStatus != CloudStatus.DOWNLOADING) {
                    // Center-crop runs first, so the 4 dp rounded corners apply to the cropped
                    // image.
                    GlideApp.with(holder.albumLastPicThumbnail.context)
                            .loadObject(file)
                            .applyMultiTransforms(CenterCrop(),
                                    RoundedCorners(AppUtils.dpToPx(4,
                                            holder.albumLastPicThumbnail.context
                                    )))
                            .into(holder.albumLastPicThumbnail)
                } else {
                    GlideApp.with(holder.albumLastPicThumbnail.context).clear(holder.albumLastPicThumbnail)
                    holder.albumLastPicThumbnail.setImageResource(R.drawable.ic_outline_cloud_custom_24px)
                }
            }
        }

        holder.itemView.setOnLongClickListener {
            // Returning false leaves the event unconsumed, so the view still goes on to open the
            // context menu registered in the holder's init.
            longPressedPosition = holder.bindingAdapterPosition
            return@setOnLongClickListener false
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlbumViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_album, parent, false)
        return AlbumViewHolder(view)
    }

    fun setAlbums(albums: List<AlbumAndRecentPhoto>) {
        mAlbums = albums
    }

    /**
     * Reports zero rows until setAlbums has run.
     */
    override fun getItemCount() = if (this::mAlbums.isInitialized) mAlbums.size else 0

    inner class AlbumViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
            View.OnCreateContextMenuListener {

        var folderThumbnail = itemView.findViewById(R.id.album_folder_thumbnail) as ImageView
        var albumLastPicThumbnail = itemView.findViewById(R.id.album_last_pic_thumbnail) as ImageView
        var nameView = itemView.findViewById(R.id.album_name) as TextView
        var mediaCountView = itemView.findViewById(R.id.album_media_count) as TextView
        var itemsTxtView = itemView.findViewById(R.id.items_txt_view) as TextView

        init {
            itemView.setOnCreateContextMenuListener(this)
        }

        /**
         * The menu title and the lock option both come from the album at the holder's current
         * position. Albums without a password get "set lock" and locked albums get "remove lock",
         * between rename and delete.
         */
        override fun onCreateContextMenu(contextMenu: ContextMenu, view: View, menuInfo: ContextMenu.ContextMenuInfo?) {
            contextMenu.setHeaderTitle(mAlbums[bindingAdapterPosition].album.name)
            contextMenu.add(Menu.NONE, R.id.ctx_rename_album, Menu.NONE, R.string.rename)

            if (mAlbums[bindingAdapterPosition].album.hashedPassword == null)
                contextMenu.add(Menu.NONE, R.id.ctx_set_album_lock, Menu.NONE, R.string.set_album_lock)
            else
                contextMenu.add(Menu.NONE, R.id.ctx_remove_album_lock, Menu.NONE, R.string.remove_album_lock)

            contextMenu.add(Menu.NONE, R.id.ctx_delete_album, Menu.NONE, R.string.delete)
        }
    }
}
