/*
 * Shows the user's albums in a grid and routes each album action to a dialog, a background delete
 * or a follow-up screen. The view model's album list is observed once the view exists and handed
 * to AlbumGridAdapter, switching between the grid and an empty-state layout. Long-press context
 * actions read the adapter's long-pressed position and open the rename, lock or delete flows;
 * deletion runs in DeleteAlbumTask, which removes the album's media and then either deletes the
 * album row or flags it for a cloud metadata worker. Results delivered through onActivityResult2
 * open the gallery or recovery dialogs, or reset an album lock, depending on the request code. The
 * fragment's own coroutine scope is usable only while masterJob exists, from onCreate until
 * onDestroy.
 */
package com.evnemex.externalshare

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.evnemex.EvneMexApp
import com.evnemex.ViewIds
import com.evnemex.activities.MainNavActivity
import com.evnemex.adapters.AlbumGridAdapter
import com.evnemex.data.AppDatabase
import com.evnemex.decoration.ItemSpacingDecoration
import com.evnemex.dialogs.AlbumRecoveryDialogFragment
import com.evnemex.dialogs.AlbumRecoveryKeyDialog
import com.evnemex.dialogs.CreateAlbumDialogFragment
import com.evnemex.dialogs.PremiumFeatureDialog
import com.evnemex.dialogs.RemoveAlbumLockDialog
import com.evnemex.dialogs.RenameAlbumDialog
import com.evnemex.dialogs.SetAlbumLockDialog
import com.evnemex.dialogs.SortAlbumsDialogFragment
import com.evnemex.model.CloudStatus
import com.evnemex.repository.PhotoRepository
import com.evnemex.repository.VideoItemsRepository
import com.evnemex.secret.calculator.R
import com.evnemex.utils.MediaDeleteHelper
import com.evnemex.utils.OnActivityResultListener
import com.evnemex.viewmodel.AlbumsViewModel
import com.evnemex.workers.private_cloud.upload.CloudDeleteAlbumMetadataWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.CoroutineContext

class AlbumsFragment : Fragment(), OnActivityResultListener, CoroutineScope {

    companion object {
        /**
         * Returns a new instance with no arguments bundle attached.
         */
        fun create(): AlbumsFragment = AlbumsFragment()
    }

    /**
     * Built on each read from the main dispatcher plus masterJob; reading it before onCreate
     * assigns masterJob throws, and after onDestroy any launch on this scope is already cancelled.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + masterJob
    private lateinit var masterJob: Job
    private lateinit var addAlbumFab: View
    private lateinit var fabShowAnim: Animation
    private lateinit var fabHideAnim: Animation
    private lateinit var adapter: AlbumGridAdapter
    private lateinit var albumsViewModel: AlbumsViewModel


    /**
     * Runs the whole album removal off the main thread; as an inner class it keeps a reference to
     * the fragment, but all work goes through the application instance, not the fragment's
     * context.
     */
    inner class DeleteAlbumTask(private val albumId: Int) : AsyncTask<Void, Void?, Void?>() {

        override fun doInBackground(vararg voids: Void?): Void? {
            // The database and repositories come from the application singleton, so the task does
            // not need the fragment to still be attached.
            val db = AppDatabase.getInstance(EvneMexApp.getInstance())
            val photoItemsRepository = PhotoRepository(db.photoDao())
            val videoItemsRepository = VideoItemsRepository(db.videoDao())

            // delete all media assets
            val photoItems = photoItemsRepository.loadPhotoItems(albumId)
            // An album with no photos or videos makes both loops no-ops, and the row is still
            // flagged or deleted below.
            for (photoItem in photoItems) {
                MediaDeleteHelper.deleteMedia(EvneMexApp.getInstance(), photoItem)
            }
            val videoItems = videoItemsRepository.getVideoItems(albumId)
            for (videoItem in videoItems) {
                MediaDeleteHelper.deleteMedia(EvneMexApp.getInstance(), videoItem)
            }

            val app = EvneMexApp.getInstance()
            val pm = app.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
            // A missing preference counts as cloud disabled, which sends the album down the
            // immediate-delete branch.
            val isCloudEnabled = pm.getBoolean("KEY_PRIVATE_CLOUD_ENABLED", false)

            // With private cloud on in the real vault, the album row is kept and only flagged;
            // the worker tagged here receives the id as "KEY_ALBUM_ID" to remove the cloud
            // metadata. Otherwise the row is deleted at once. Media files are removed in both
            // cases before this check.
            if (isCloudEnabled && !app.isFakeVaultActive) {
                // Instead of deleting, mark as wait-for-delete
                db.albumDao().setAlbumCloudStatus(albumId.toLong(), CloudStatus.WAITING_FOR_DELETE)

                // launch worker which will handle the metadata delete
                val workRequest =
                    OneTimeWorkRequest.Builder(
                        CloudDeleteAlbumMetadataWorker::class.java
                    )
                        .addTag("KEY_GENERAL_PURPOSE_CLOUD_WORK")
                        .addTag("KEY_DELETE_ALBUM_WORKER_TAG")
                        .setInputData(
                            Data.Builder()
                                .putLong("KEY_ALBUM_ID", albumId.toLong())
                                .build()
                        )
                        .build()

                // The application context, so a fragment detached meanwhile cannot stop the worker.
                WorkManager.getInstance(app).beginWith(workRequest).enqueue()
            } else {
                // Local-only path: the album row is removed now, and no worker is scheduled.
                db.albumDao().deleteAlbumById(albumId.toLong())
            }

            return null
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_albums, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registering the grid makes a long press on an item open the context menu handled in
        // onContextItemSelected.
        registerForContextMenu(requireView().findViewById(ViewIds.recyclerView))
        val toolbar = requireView().findViewById<Toolbar>(ViewIds.toolbar)
        toolbar.inflateMenu(R.menu.albums_menu)
        // Only the sort item is consumed here; any other item returns false so the toolbar can
        // pass it on.
        toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.sort_menu_item) {
                val dialogFragment = SortAlbumsDialogFragment()
                dialogFragment.show(childFragmentManager, null)
                return@setOnMenuItemClickListener true
            }
            false
        }
        // Must run before any show or hide call, because those start the lateinit animations
        // loaded here.
        loadFabAnimations()

        // init create album fab
        addAlbumFab = view.findViewById(R.id.add_album_fab)
        addAlbumFab.setOnClickListener {
            val fm = childFragmentManager
            val createAlbumDialogFragment = CreateAlbumDialogFragment.newInstance()
            createAlbumDialogFragment.show(fm, "Create Album")
        }
        val recyclerView = requireView().findViewById<RecyclerView>(ViewIds.recyclerView)
        val decoration = ItemSpacingDecoration(requireContext(), R.dimen.albums_spacing)
        recyclerView.addItemDecoration(decoration)
        recyclerView.setHasFixedSize(true)
        // Scrolling down (positive dy) hides the add button and scrolling up shows it; dy of zero
        // changes nothing.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) {
                    hideAddAlbumFab()
                } else if (dy < 0) {
                    showAddAlbumFab()
                }
                super.onScrolled(recyclerView, dx, dy)
            }
        })
        val isTablet = resources.getBoolean(R.bool.isTablet)
        // Columns depend on orientation and the isTablet resource: for example a phone in portrait
        // gets 2, a tablet in landscape gets 4; undefined orientations use the landscape counts.
        val gridColumnAmount =
            when (requireContext().resources.configuration.orientation) {
                Configuration.ORIENTATION_PORTRAIT -> {
                    if (isTablet) {
                        3
                    } else {
                        2
                    }
                }
                Configuration.ORIENTATION_LANDSCAPE -> {
                    if (isTablet) {
                        4
                    } else {
                        3
                    }
                }
                else -> {
                    if (isTablet) {
                        4
                    } else {
                        3
                    }
                }
            }

        recyclerView.layoutManager = GridLayoutManager(requireContext(), gridColumnAmount)
        // Starting invisible lets the delayed call below pass the visibility guard in
        // showAddAlbumFab and play the entry animation.
        addAlbumFab.visibility = View.INVISIBLE
        // Tied to the view lifecycle, so if the view is destroyed within the 500 ms the show call
        // never runs.
        viewLifecycleOwner.lifecycleScope.launch {
            delay(500)
            showAddAlbumFab()
        }
        // The adapter has to exist before onActivityCreated attaches the observer that fills it.
        adapter = AlbumGridAdapter(this)
        recyclerView.adapter = adapter
    }

    /**
     * Opens the recovery key dialog for the given album id, passed as "albumId".
     */
    private fun showAlbumRecoveryKeyDialog(albumId: Int) {
        val fragment = AlbumRecoveryKeyDialog()
        val args = Bundle()
        args.putInt("albumId", albumId)
        fragment.arguments = args
        fragment.show(childFragmentManager, null)
    }

    /**
     * The visibility check keeps repeated scroll events from restarting the show animation on
     * every frame.
     */
    private fun showAddAlbumFab() {
        if (addAlbumFab.visibility != View.VISIBLE) {
            showFabWithAnimation()
            addAlbumFab.visibility = View.VISIBLE
        }
    }

    /**
     * Each confirmation starts a new task instance; AsyncTask instances can only be executed once.
     */
    private fun deleteAlbum(albumId: Int) {
        DeleteAlbumTask(albumId).execute()
    }

    private fun showDeleteAlbumConfirm(albumId: Int) {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(getString(R.string.delete_album_and_items_ask))
        builder.setMessage(R.string.cannot_be_undone)
        // Only the positive button triggers deletion; cancel just dismisses the dialog.
        builder.setPositiveButton(R.string.delete) { _, _ -> deleteAlbum(albumId) }
        builder.setNegativeButton(android.R.string.cancel, null)
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * The stored hash goes to the dialog together with the id, under "albumHashedPassword".
     */
    private fun showRemoveAlbumLockDialog(albumId: Int, albumHashedPassword: ByteArray) {
        val ft = childFragmentManager.beginTransaction()
        val removeAlbumLockDialogFragment = RemoveAlbumLockDialog.newInstance()
        val args = Bundle()
        args.putInt("albumId", albumId)
        args.putByteArray("albumHashedPassword", albumHashedPassword)
        removeAlbumLockDialogFragment.arguments = args
        removeAlbumLockDialogFragment.show(ft, "Remove Album Lock")
    }

    private fun showRenameAlbumDialog(albumId: Int, albumName: String) {
        val ft = childFragmentManager.beginTransaction()
        val renameAlbumDialogFragment = RenameAlbumDialog.newInstance()
        val args = Bundle()
        args.putInt("albumId", albumId)
        args.putString("albumName", albumName)
        renameAlbumDialogFragment.arguments = args
        renameAlbumDialogFragment.show(ft, "Rename Album")
    }

    /**
     * Same dialog class as setting a lock, told apart only by isSetAlbumLock being false.
     */
    private fun showResetAlbumLockDialog(albumId: Int) {
        val ft: FragmentTransaction =
            childFragmentManager.beginTransaction()
        val setAlbumLockDialogFragment = SetAlbumLockDialog.newInstance()
        val args = Bundle()
        args.putInt("albumId", albumId)
        args.putBoolean("isSetAlbumLock", false)
        setAlbumLockDialogFragment.arguments = args
        setAlbumLockDialogFragment.show(ft, "Reset Album Lock")
    }

    private fun showSetAlbumLockDialog(albumId: Int) {
        // The app's isBackgroundSyncing flag decides between the lock dialog and
        // PremiumFeatureDialog; both branches log a "turn_album_lock" event with a different
        // content value.
        val isInPremium = EvneMexApp.getInstance().isBackgroundSyncing
        if (isInPremium) {
            val mFirebaseAnalytics: FirebaseAnalytics?
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.CONTENT, "turn_on_premium")
            mFirebaseAnalytics.logEvent("turn_album_lock", bundle)
            val ft: FragmentTransaction =
                childFragmentManager.beginTransaction()
            val setAlbumLockDialogFragment = SetAlbumLockDialog.newInstance()
            val args = Bundle()
            args.putInt("albumId", albumId)
            args.putBoolean("isSetAlbumLock", true)
            setAlbumLockDialogFragment.arguments = args
            setAlbumLockDialogFragment.show(ft, "Set Album Lock")
        } else {
            val mFirebaseAnalytics: FirebaseAnalytics?
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.CONTENT, "turn_on_not_premium")
            mFirebaseAnalytics.logEvent("turn_album_lock", bundle)
            val dialog = PremiumFeatureDialog()
            dialog.show(childFragmentManager, null)
        }
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        // The target album is whichever position the adapter reports as long-pressed, since the
        // menu item itself carries no album reference.
        val selectedItemPosition = adapter.longPressedPosition
        val entry = adapter.getAlbum(selectedItemPosition)
        val album = entry.album
        when (item.itemId) {
            R.id.ctx_delete_album -> {
                showDeleteAlbumConfirm(album.id)
            }
            R.id.ctx_set_album_lock -> {
                showSetAlbumLockDialog(album.id)
            }
            R.id.ctx_remove_album_lock -> {
                // Requires the album to have a stored hash; a null hash throws here before any
                // dialog opens.
                showRemoveAlbumLockDialog(album.id, album.hashedPassword!!)
            }
            R.id.ctx_rename_album -> {
                // A null album name is passed to the rename dialog as an empty string.
                showRenameAlbumDialog(album.id, album.name ?: "")
            }
            R.id.ctx_reset_album_lock -> {
                showResetAlbumLockDialog(album.id)
            }
        }
        return super.onContextItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created here instead of at declaration so each fragment instance gets a fresh job that
        // onDestroy can cancel.
        masterJob = Job()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The host activity must be MainNavActivity; any other host fails this cast.
        val mainNavActivity = activity as MainNavActivity
        val toolbar = requireView().findViewById<Toolbar>(ViewIds.toolbar)
        mainNavActivity.setupDrawerToggle(toolbar)
        albumsViewModel = ViewModelProvider(this).get(
            AlbumsViewModel::class.java
        )
        // Loading is requested before observing; the observer is bound to the view lifecycle, so
        // it stops when the view is destroyed.
        albumsViewModel.loadAlbums()
        albumsViewModel.getAlbums().observe(viewLifecycleOwner) { albumsAndRecentPhotos ->
            if (albumsAndRecentPhotos == null || albumsAndRecentPhotos.isEmpty()) {
                val noAlbumsLayout = requireView().findViewById<RelativeLayout>(ViewIds.noAlbumsLayout)
                noAlbumsLayout.visibility = View.VISIBLE
                val recyclerView = requireView().findViewById<RecyclerView>(ViewIds.recyclerView)
                recyclerView.visibility = View.GONE
            } else {
                val noAlbumsLayout = requireView().findViewById<RelativeLayout>(ViewIds.noAlbumsLayout)
                noAlbumsLayout.visibility = View.GONE
                val recyclerView = requireView().findViewById<RecyclerView>(ViewIds.recyclerView)
                recyclerView.visibility = View.VISIBLE
                adapter.setAlbums(albumsAndRecentPhotos)
                // A full refresh redraws every cell, because setAlbums replaces the whole list.
                adapter.notifyDataSetChanged()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels every coroutine launched on this fragment's scope; the view-scoped FAB coroutine
        // is cancelled separately by its own lifecycle.
        masterJob.cancel()
    }

    override fun onDestroyView() {
        val mainNavActivity = activity as MainNavActivity
        // Clears the drawer toggle bound to this view's toolbar so the activity does not hold the
        // destroyed view.
        mainNavActivity.setupDrawerToggle(null)
        super.onDestroyView()
    }

    /**
     * Mirrors showAddAlbumFab: only a visible button is animated out, so repeated downward scrolls
     * do nothing.
     */
    private fun hideAddAlbumFab() {
        if (addAlbumFab.visibility == View.VISIBLE) {
            hideFabWithAnimation()
            addAlbumFab.visibility = View.INVISIBLE
        }
    }

    private fun loadFabAnimations() {
        fabShowAnim = AnimationUtils.loadAnimation(activity, R.anim.jump_from_down)
        fabHideAnim = AnimationUtils.loadAnimation(activity, R.anim.jump_to_down)
    }

    /**
     * Cancelling the opposite animation first stops a half-finished show from fighting the hide.
     */
    private fun hideFabWithAnimation() {
        fabShowAnim.cancel()
        addAlbumFab.startAnimation(fabHideAnim)
    }

    private fun showFabWithAnimation() {
        fabHideAnim.cancel()
        addAlbumFab.startAnimation(fabShowAnim)
    }

    /**
     * Each request code opens a different follow-up, and every branch acts only on RESULT_OK;
     * other codes and results are ignored.
     */
    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1008) {
            if (resultCode == Activity.RESULT_OK) {
                val fragment = GalleryFragment.newInstance()
                val bundle = Bundle()
                // A result without an "albumId" extra gives -1, which is passed on unchanged; a
                // null data intent throws.
                bundle.putInt("albumId", data!!.getIntExtra("albumId", -1))
                fragment.arguments = bundle
                val fragmentTransaction = parentFragmentManager.beginTransaction()
                fragmentTransaction.replace(R.id.frame_layout, fragment)
                fragmentTransaction.addToBackStack(null)
                fragmentTransaction.commit()
            }
        } else if (requestCode == 1011) {
            if (resultCode == Activity.RESULT_OK) {
                val bundle = Bundle()
                bundle.putInt("albumId", data!!.getIntExtra("albumId", -1))
                val dialogFragment = AlbumRecoveryDialogFragment()
                dialogFragment.arguments = bundle
                dialogFragment.show(childFragmentManager, null)
            }
        } else if (requestCode == 1012) {
            if (resultCode == Activity.RESULT_OK) {
                showAlbumRecoveryKeyDialog(data!!.getIntExtra("albumId", -1))
            }
        } else if (requestCode == 1013) {
            if (resultCode == Activity.RESULT_OK) {
                // The launch inside runBlocking belongs to runBlocking's own scope on the calling
                // thread, so join waits for resetAlbumLock to finish before the toast reports the
                // reset.
                runBlocking {
                    val job = launch {
                        AppDatabase
                                .getInstance(requireContext())
                                .albumDao()
                                .resetAlbumLock(
                                        data!!.getIntExtra("albumId", -1)
                                )
                    }
                    job.join()
                    Toast.makeText(
                            requireContext(),
                            R.string.album_lock_was_reset,
                            Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

}
