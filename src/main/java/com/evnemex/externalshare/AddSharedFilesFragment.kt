/*
 * Lets the user choose or create an album for files shared in from another app, then imports those
 * files into it and shows progress. The shared MediaItem list is read from the host activity's
 * intent. AddToAlbumViewModel feeds albums to AlbumAdapter. A pick in the adapter, or an OK result
 * in onActivityResult2, passes through setAlbum into startImport, which enqueues work via
 * ImportViewModel and watches its WorkInfo list. albumId and albumName survive recreation through
 * the saved state, so a restored fragment can observe the running import again without enqueuing
 * it twice.
 */
package com.evnemex.externalshare

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import com.evnemex.EvneMexApp
import com.evnemex.ViewIds
import com.evnemex.adapters.AlbumAdapter
import com.evnemex.dialogs.CreateAlbumDialogFragment
import com.evnemex.dialogs.FilesAddedDialog
import com.evnemex.secret.calculator.R
import com.evnemex.utils.OnActivityResultListener
import com.evnemex.viewmodel.AddToAlbumViewModel
import com.evnemex.viewmodel.ImportViewModel
import com.evnemex.viewmodel.factory.ImportViewModelFactory
import vault.core.media.model.MediaItem

class AddSharedFilesFragment : Fragment(), OnActivityResultListener {
    /**
     * Filled in onCreateView, which runs before onViewCreated reads its size and before
     * startImport reads its first element.
     */
    private lateinit var mImages: ArrayList<MediaItem>
    private lateinit var mAddToAlbumViewModel: AddToAlbumViewModel
    private lateinit var mAdapter: AlbumAdapter
    /**
     * Zero means no album has been chosen yet; onViewCreated resumes an import only when the
     * restored id is nonzero.
     */
    private var albumId: Int = 0
    /**
     * A new dialog is built on each startImport call, and onDestroy checks isInitialized because
     * no import may have started.
     */
    private lateinit var mProgressDialog: ProgressDialog
    private var albumName: String? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.add_to_album_from_external_share_layout, container, false)
        val activity = requireActivity()
        mImages = activity.intent.getParcelableArrayListExtra("KEY_IMAGES_LIST")
        mAddToAlbumViewModel = ViewModelProvider(this).get(AddToAlbumViewModel::class.java)
        mAddToAlbumViewModel.loadAlbums()
        // Picking an album in the list starts the import at once through setAlbum.
        mAdapter = AlbumAdapter(object : AlbumAdapter.OnAlbumPickedListener {
            override fun onAlbumPicked(id: Int, albumName: String) {
                setAlbum(id, albumName)
            }
        })
        return root
    }

    override fun onDestroy() {
        super.onDestroy()
        if (::mProgressDialog.isInitialized && mProgressDialog.isShowing) {
            mProgressDialog.dismiss()
        }
    }

    override fun onSaveInstanceState(bundle: Bundle) {
        super.onSaveInstanceState(bundle)
        bundle.putInt("albumId", albumId)
        bundle.putString("albumName", albumName)
    }

    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            // an album was picked: import the shared files into it
            requestCode == 1005 -> if (resultCode == Activity.RESULT_OK) {
                // The id arrives as a Long extra, defaulting to -1, and is narrowed to Int before
                // it is stored.
                val createdAlbumId = data!!.getLongExtra("albumId", -1).toInt()
                val createdAlbumName = data.getStringExtra("albumName")!!
                setAlbum(createdAlbumId, createdAlbumName)
            }
            // An OK result for request code 1007 closes every activity in the task through
            // finishAffinity.
            requestCode == 1007 -> if (resultCode == Activity.RESULT_OK) {
                activity?.finishAffinity()
            }
        }
    }

    private fun setAlbum(albumId: Int, albumName: String) {
        this.albumId = albumId
        this.albumName = albumName
        // Passing true asks startImport to enqueue new work rather than only reattach to work
        // already running.
        startImport(true)
    }

    private fun startImport(isBeingInvokedFresh: Boolean) {
        // ViewModelProvider gives back any ImportViewModel this fragment already holds, and uses
        // the factory only when it must create a new one.
        val factory = ImportViewModelFactory(albumId)
        val importViewModel : ImportViewModel = ViewModelProvider(this, factory).get(ImportViewModel::class.java)
        val hasDeletePermission = mImages[0].imageUri.toString().startsWith("content://media")
        if(isBeingInvokedFresh) {
            importViewModel.enqueueImport(mImages, hasDeletePermission)
        }
        mProgressDialog = ProgressDialog(requireContext())
        mProgressDialog.setTitle(getString(R.string.adding_to_album, albumName!!))
        mProgressDialog.setMessage(getString(R.string.encrypting_files))
        mProgressDialog.setCanceledOnTouchOutside(false)
        mProgressDialog.setCancelable(false)
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        mProgressDialog.show()
        importViewModel.importWorkInfo.observe(viewLifecycleOwner, {
            if(it != null && it.isNotEmpty()) {
                var finishCount = 0
                for(workInfo in it) {
                    // A no-space or encryption-null failure cancels the whole import and stops the
                    // scan. Any other failure shows a toast for that file, and the loop goes on to
                    // the next one.
                    if(workInfo.state == WorkInfo.State.FAILED) {
                        val isStorageEmptyError = workInfo.outputData.getBoolean("KEY_ERROR_NO_SPACE", false)
                        val isFileEncryptionNullError = workInfo.outputData.getBoolean("KEY_ERROR_FILE_ENCRYPTION_NULL", false)
                        if(isStorageEmptyError) {
                            Toast.makeText(EvneMexApp.instance, "No space in device! Import failed.", Toast.LENGTH_LONG).show()
                            importViewModel.cancelImport()
                            importViewModel.pruneImportWork()
                            break
                        } else if(isFileEncryptionNullError) {
                            importViewModel.cancelImport()
                            importViewModel.pruneImportWork()
                            break
                        } else {
                            val errorMsg = workInfo.outputData.getString("KEY_ERROR_MSG")
                            val imageUri = workInfo.outputData.getString("KEY_IMAGE_URI")
                            Toast.makeText(EvneMexApp.instance, String.format("Importing %s failed because %s", imageUri, errorMsg), Toast.LENGTH_LONG).show()
                            importViewModel.pruneImportWork()
                        }
                    }
                    // isFinished is true for SUCCEEDED, FAILED and CANCELLED, so failed items
                    // count toward completion too.
                    if(workInfo.state.isFinished) finishCount++
                }
                // Once every item is finished the work records are pruned. Otherwise progress is
                // shown, for example 3 of 5 finished gives progress 3 and max 5.
                if(finishCount == it.size) {
                    importViewModel.pruneImportWork()
                } else {
                    mProgressDialog.progress = finishCount
                    mProgressDialog.max = it.size
                }
            } else if (mProgressDialog.isShowing) {
                mProgressDialog.dismiss()
                val filesAddedDialog = FilesAddedDialog()
                val bundle = Bundle()
                bundle.putString("KEY_ALBUM_NAME", albumName)
                bundle.putBoolean("KEY_HAS_PERMISSION_TO_DELETE_FILES", hasDeletePermission)
                // This flag comes only from whether the first item's URI contains the Photos app
                // package name.
                bundle.putBoolean("KEY_IS_LAUNCHED_FROM_GOOGLE_PHOTOS_APP", mImages[0].imageUri.toString().contains("google.android.apps.photos"))
                // This is the number of files shared in, not the number that imported without
                // error.
                bundle.putInt("KEY_FILES_ADDED_COUNT", mImages.size)
                filesAddedDialog.arguments = bundle
                filesAddedDialog.setCancelable(false)
                filesAddedDialog.show(childFragmentManager, null)
            }
        })

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val addTxtView = requireView().findViewById<TextView>(ViewIds.addSharedFilesToTxtView)
        // The same count picks both the number and the singular or plural form of the word, for
        // example 1 file or 3 files.
        addTxtView.text = getString(R.string.add_selected, mImages.size, EvneMexApp.instance.resources.getQuantityString(R.plurals.files, mImages.size))
        val manager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(ViewIds.mRecyclerView).layoutManager = manager
        requireView().findViewById<RecyclerView>(ViewIds.mRecyclerView).adapter = mAdapter
        requireView().findViewById<RelativeLayout>(ViewIds.createAlbum).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                CreateAlbumDialogFragment.newInstance().show(childFragmentManager, "Create Album")
            }
        })
        mAddToAlbumViewModel.albumsLiveData().observe(viewLifecycleOwner , {
            // Null or empty emissions are ignored, so the adapter keeps whatever albums it showed
            // before.
            if(it != null && it.isNotEmpty()) {
                mAdapter.submitAlbums(it)
                mAdapter.notifyAlbumsChanged()
            }
        })
        // After recreation, startImport(false) rebuilds the dialog and observer for the saved
        // album without enqueuing the files again.
        if(savedInstanceState != null) {
            albumId = savedInstanceState.getInt("albumId")
            albumName = savedInstanceState.getString("albumName")
            if(albumId != 0) startImport(false)
        }
    }
}
