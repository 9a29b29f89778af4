package com.evnemex.dialogs

import android.app.Dialog
import android.os.Bundle
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.evnemex.extensions.glide.PhotoCryptoFile
import com.evnemex.extensions.glide.VideoCryptoFile
import com.evnemex.model.MediaItem
import com.evnemex.model.VideoItem
import com.evnemex.secret.calculator.R
import com.evnemex.utils.AppUtils
import java.text.DateFormat
import java.util.Date

/**
 * Shows the details of one vault item (arg KEY_MEDIA_ITEM): its original name, the date it was
 * added to the vault and its own date, its original path, type, the size of its vault file and, for
 * a video, its length. Opened from the pager's info menu item.
 */
class MediaItemInfoDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws if the argument is missing; there is no empty state for this dialog.
        val mediaItem = requireArguments().getParcelable<MediaItem>("KEY_MEDIA_ITEM")!!
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_media_item_info, null)

        // Without the original display name, the vault file name (title) stands in.
        showRow(view, R.id.info_name_txt, R.string.info_name, mediaItem.originalDisplayName ?: mediaItem.title)
        showRow(view, R.id.info_date_added_txt, R.string.info_date_added, formatDate(mediaItem.addedDate))
        showRow(view, R.id.info_date_taken_txt, R.string.info_date_taken, formatDate(mediaItem.originalDateCreated))
        showRow(view, R.id.info_path_txt, R.string.info_original_path, mediaItem.path)
        showRow(view, R.id.info_type_txt, R.string.info_type, mediaItem.mimeType)

        val title = mediaItem.title
        // The vault file is found by its title, so without a title the size shows as unknown.
        val file = if (title == null) null
            else if (mediaItem is VideoItem) VideoCryptoFile(title) else PhotoCryptoFile(title)
        // A vault file that is gone shows as unknown rather than as zero bytes.
        val size = if (file != null && file.exists()) Formatter.formatShortFileSize(context, file.getLength()) else null
        showRow(view, R.id.info_size_txt, R.string.info_size, size)

        val durationView = view.findViewById<TextView>(R.id.info_duration_txt)
        if (mediaItem is VideoItem) {
            durationView.text = getString(R.string.info_duration, AppUtils.formatDuration(mediaItem.duration, false))
        } else {
            // A photo hides the duration row instead of showing it as unknown.
            durationView.visibility = View.GONE
        }

        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.info)
            .setView(view)
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }

    private fun showRow(view: View, viewId: Int, labelId: Int, value: String?) {
        // Every label string takes one argument; a null value is filled with the unknown string.
        view.findViewById<TextView>(viewId).text = getString(labelId, value ?: getString(R.string.unknown))
    }

    private fun formatDate(date: Date?): String? {
        // A null date stays null, so showRow prints unknown for it.
        return if (date == null) null
            else DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date)
    }
}
