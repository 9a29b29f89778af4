/*
 * Shows a dialog that asks for an album name, then creates the album off the main thread. Tapping
 * Create starts a CreateAlbumTask. The task inserts the album through the album DAO and may queue
 * a cloud upload job for the new id. It then hands the id and the name back to the parent fragment
 * through ChildFragmentDoneCallback, with request code 1005 and RESULT_OK. Cancel only closes the
 * dialog and reports nothing.
 */
package com.evnemex.dialogs

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.evnemex.EvneMexApp
import com.evnemex.data.AppDatabase
import com.evnemex.model.Album
import com.evnemex.secret.calculator.R
import com.evnemex.utils.ChildFragmentDoneCallback
import com.evnemex.workers.private_cloud.upload.UploadAlbumDataWorker

class CreateAlbumDialogFragment : DialogFragment() {
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Asks for the keyboard to show as soon as the dialog appears, so the name field can be
        // typed into at once; the !! expects the dialog to have a window by this point.
        val window = dialog?.window
        window!!.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
        )
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity =
            activity!!
        val builder = AlertDialog.Builder(activity)

        val customView = LayoutInflater.from(context).inflate(
            R.layout.fragment_create_album_dialog,
            null
        )
        val albumNameEditText = customView.findViewById<EditText>(R.id.album_name_edit_text)

        builder.setTitle(getString(R.string.create_album))

        builder.setView(customView)

        builder.setPositiveButton(
            getString(R.string.create)
        ) { _, _ ->
            var album = albumNameEditText.text.toString()
            // Only an exactly empty field falls back to the untitled name; a name made of spaces,
            // such as "  ", is kept as typed.
            if ("" == album) album = getString(R.string.untitled_album)
            // Starting an AsyncTask keeps the insert off the main thread; the alert dialog closes
            // on its own after this click, while the task keeps running.
            CreateAlbumTask(album).execute()
        }
        builder.setNegativeButton(
            android.R.string.cancel,
            CreateAlbumDismissListener
        )

        return builder.create()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Carries one album name from the tap to the database and back: doInBackground inserts and
     * optionally queues the upload on a background thread, and onPostExecute reports to the parent
     * on the main thread.
     */
    inner class CreateAlbumTask(private val albumName: String) :
        AsyncTask<Void?, Void?, Long>() {
        // Taken when Create is tapped: the dismissed dialog may be detached (parentFragment null)
        // before the insert finishes.
        private val parent = parentFragment

        override fun doInBackground(vararg voids: Void?): Long {
            val appDatabase = AppDatabase.getInstance(EvneMexApp.instance)
            val albumDao = appDatabase.albumDao()

            // Insert the album into the database
            var newAlbum = Album(isMainAlbum = false, name = albumName)
            // The returned row id is used twice: as the worker's KEY_ALBUM_ID input and as the
            // result sent to the parent.
            val newAlbumId = albumDao.insertAlbum(newAlbum)

            // Upload album data in background
            val sharedPrefs: SharedPreferences =
                EvneMexApp.instance.getSharedPreferences(
                    "AppPreferences",
                    Context.MODE_PRIVATE
                )

            // An upload is queued only when private cloud is enabled and the real vault is
            // open; otherwise nothing is queued here.
            if (sharedPrefs.getBoolean("KEY_PRIVATE_CLOUD_ENABLED", false)) {
                if (!EvneMexApp.instance.isFakeVaultActive) {
                    // Upload album data
                    val uploadAlbumDataWorkRequest =
                        OneTimeWorkRequest.Builder(UploadAlbumDataWorker::class.java)
                            .addTag(
                                "KEY_GENERAL_PURPOSE_CLOUD_WORK"
                            )
                            .addTag("KEY_UPLOAD_ALBUM_WORKER_TAG")
                            .setConstraints(
                                Constraints.Builder()
                                    .setRequiredNetworkType(NetworkType.CONNECTED)
                                    .build()
                            )
                            .setInputData(
                                Data.Builder()
                                    .putLong("KEY_ALBUM_ID", newAlbumId)
                                    .build()
                            )
                            .build()

                    // The two tags group this job with other cloud work so it can be looked up or
                    // cancelled by tag; the CONNECTED constraint holds it until a network is
                    // available.
                    WorkManager.getInstance(EvneMexApp.instance)
                        .beginWith(uploadAlbumDataWorkRequest)
                        .enqueue()
                }
            }

            return newAlbumId
        }

        public override fun onPostExecute(newAlbumId: Long?) {
            // If the parent fragment is gone by then, the result is dropped.
            if (parent?.isAdded == true) {
                // Return data to the parent
                val data = Intent()
                // The parent receives the id under albumId and the name under albumName, together
                // with request code 1005.
                data.putExtra("albumId", newAlbumId)
                data.putExtra("albumName", albumName)
                // The cast throws if the parent fragment does not implement
                // ChildFragmentDoneCallback.
                val onActivityResultListener: ChildFragmentDoneCallback =
                    parent as ChildFragmentDoneCallback
                onActivityResultListener.onActivityResult2(
                    1005,
                    AppCompatActivity.RESULT_OK,
                    data
                )
            }
        }
    }

    companion object {
        /**
         * Returns a dialog with no arguments; nothing in this class reads any.
         */
        fun newInstance(): CreateAlbumDialogFragment {
            return CreateAlbumDialogFragment()
        }
    }
}
