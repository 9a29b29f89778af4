package com.evnemex.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.evnemex.EvneMexApp
import com.evnemex.data.AppDatabase
import com.evnemex.secret.calculator.R
import com.evnemex.workers.private_cloud.upload.UploadAlbumDataWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Asks for a new name of the album "albumId" (the current one, "albumName", filled in) and stores
 * it; the album list follows the database.
 */
class RenameAlbumDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A missing albumId reads as 0; requireArguments throws only when there is no bundle.
        val albumId = requireArguments().getInt("albumId")
        val customView = LayoutInflater.from(context).inflate(R.layout.fragment_create_album_dialog, null)
        val albumNameEditText = customView.findViewById<EditText>(R.id.album_name_edit_text)
        albumNameEditText.setText(requireArguments().getString("albumName"))
        // Selected so that typing replaces the current name instead of appending to it.
        albumNameEditText.selectAll()

        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.rename_album)
            .setView(customView)
            .setPositiveButton(R.string.rename) { _, _ ->
                // An empty name becomes the untitled name, as when an album is created.
                val name = albumNameEditText.text.toString().ifEmpty { getString(R.string.untitled_album) }
                // Rename runs before the upload is queued, so the worker sees the new name;
                // GlobalScope lets it finish after the dialog closes.
                GlobalScope.launch(Dispatchers.IO) {
                    AppDatabase.getInstance(EvneMexApp.instance).albumDao().renameAlbum(albumId, name)
                    uploadAlbumData(albumId)
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    companion object {
        /**
         * The caller must set albumId and albumName as arguments.
         */
        fun newInstance(): RenameAlbumDialog = RenameAlbumDialog()
    }
}

/**
 * With private cloud on in the real vault, sends the album's changed row (name, lock) to the cloud,
 * as CreateAlbumDialogFragment does for a new album.
 */
internal fun uploadAlbumData(albumId: Int) {
    val app = EvneMexApp.instance
    val prefs = app.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
    // Skipped while private cloud is off or the fake vault is active, so fake vault changes never
    // reach the cloud.
    if (!prefs.getBoolean("KEY_PRIVATE_CLOUD_ENABLED", false) || app.isFakeVaultActive) return
    // The tags let all cloud work, or just album uploads, be found or cancelled together; the work
    // waits for a network connection.
    val request = OneTimeWorkRequest.Builder(UploadAlbumDataWorker::class.java)
        .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
        .addTag("KEY_UPLOAD_ALBUM_WORKER_TAG")
        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .setInputData(Data.Builder().putLong("KEY_ALBUM_ID", albumId.toLong()).build())
        .build()
    // Plain enqueue, not unique work: two quick changes queue two uploads.
    WorkManager.getInstance(app).enqueue(request)
}
