/*
 * Shows an album's media items full-screen in a paging dialog, with a toolbar and an action bar
 * that edit, share, export, delete or move the current item, and a timed slideshow. onCreateView
 * reads the album and start page from the arguments and gets a view model shared with the parent
 * fragment. onActivityCreated wires the listeners and observes that view model's item list, which
 * refills the pager adapter and dismisses the dialog once the list is empty. Export, delete and
 * share work runs in tasks that report into a common progress layout, and an interstitial ad is
 * loaded when an action starts and shown when it ends. Child dialogs report back through
 * onActivityResult2 by request code, and one Handler drives both slideshow modes.
 */
package com.evnemex.gallery.video

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.net.toFile
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager

import com.google.ads.consent.ConsentInformation
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.evnemex.EvneMexApp
import com.evnemex.ViewIds
import com.evnemex.adapters.GalleryPagerAdapter
import com.evnemex.async_tasks.ExportMediaTask
import com.evnemex.async_tasks.DeleteItemsTask
import com.evnemex.async_tasks.ShareItemsTask
import com.evnemex.async_tasks.callback.ExportCallback
import com.evnemex.data.AppDatabase
import com.evnemex.dialogs.ExportMediaItemsDialog
import com.evnemex.dialogs.MediaItemInfoDialog
import com.evnemex.dialogs.MoveItemsDialogFragment
import com.evnemex.dialogs.SlideshowConfigDialogFragment
import com.evnemex.dialogs.SlideshowIntervalDialog
import com.evnemex.extensions.glide.PhotoCryptoFile
import com.evnemex.model.Album
import com.evnemex.model.MediaItem
import com.evnemex.model.PhotoItem
import com.evnemex.model.VideoItem
import com.evnemex.photoeditor.EditPhotoActivity
import com.evnemex.secret.calculator.R
import com.evnemex.utils.AppUtils
import com.evnemex.utils.DisplayUtils
import com.evnemex.utils.OnActivityResultListener
import com.evnemex.views.ViewPagerFixed
import com.evnemex.viewmodel.AlbumMediaItemsViewModel
import com.evnemex.viewmodel.factory.AlbumMediaItemsViewModelFactory
import com.theartofdev.edmodo.cropper.CropImage

import java.io.File
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.coroutines.CoroutineContext

/**
 * Needs arguments "position" and "album", and a parent fragment to scope the shared view model; it
 * also acts as the pager adapter's listener and as a coroutine scope.
 */
class GalleryPagerDialogFragment : DialogFragment(),
    GalleryPagerAdapter.PagerAdapterListener, OnActivityResultListener, CoroutineScope {

    /**
     * Parent of every coroutine launched from this scope; created in onCreate and cancelled in
     * onDestroy, so pending crop-save work stops with the fragment.
     */
    private lateinit var masterJob: Job

    private lateinit var albumMediaItemsViewModel: AlbumMediaItemsViewModel
    private lateinit var adapter: GalleryPagerAdapter

    /**
     * Index of the page last selected; taken from the arguments on first creation, updated by
     * onPageSelected, reapplied after each data refresh and read by the sequence slideshow to
     * choose the next page.
     */
    var position = 0

    /**
     * True from startSlideshow until stopSlideshow; taps and touches stop a running slideshow,
     * onStart keeps the controls hidden while it is set, and onDestroy clears pending slides.
     */
    private var slideshowRunning = false
    /**
     * Bound to the looper of the thread that builds the fragment; both slideshow runnables repost
     * themselves here, and stopSlideshow drops every pending callback at once.
     */
    private val handler = Handler()
    private val sequenceSlideshowRunnable = SequenceSlideshowRunnable()

    /**
     * Index into randomizedIndicesList of the next page the random slideshow shows; reset to 0
     * each time a random slideshow starts.
     */
    private var slideshowPosition = 0
    private val randomSlideshowRunnable = RandomSlideshowRunnable()

    /**
     * Kept so onDestroy can cancel whichever of these tasks was started last.
     */
    private var deleteTask: DeleteItemsTask? = null
    private var exportTask: ExportMediaTask? = null
    private var shareTask: ShareItemsTask? = null

    /**
     * Shuffled page indices for the random slideshow; assigned only when one starts, so only
     * RandomSlideshowRunnable reads it.
     */
    private lateinit var randomizedIndicesList: ArrayList<Int>
    /**
     * Seconds between slides, read from preferences (default 3) when a slideshow starts; every
     * delay is this times 1000, so 3 gives 3000 ms.
     */
    private var slideshowIntervalSec = 0

    /**
     * Most recently loaded ad, or null; set in the load callback and cleared when the ad is
     * dismissed, so each `?.show` is skipped when nothing is loaded.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * The four ad unit ids are assigned at the start of onActivityCreated, before any listener
     * that loads an ad is installed.
     */
    private lateinit var exportItemsAdUnitId: String
    private lateinit var deleteItemsAdUnitId: String
    private lateinit var moveItemsAdUnitId: String
    private lateinit var slideshowEndedAdUnitId: String

    /**
     * Work launched here runs on the IO dispatcher and is a child of masterJob.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + masterJob

    /**
     * Source of the two flags that gate ad loading.
     */
    private val remoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

    /**
     * Parceled from the arguments in onCreateView; its id goes to the move dialog.
     */
    private lateinit var album: Album

    /**
     * Advances one page per interval with a smooth scroll, reading the page from `position`, which
     * onPageSelected keeps current. With 5 items and a start on page 2 it shows 3, then 4, and the
     * next run finds page 4 is the last and ends the slideshow as not user-canceled.
     */
    private inner class SequenceSlideshowRunnable : Runnable {
        override fun run() {
            if (position == requireView().findViewById<ViewPagerFixed>(ViewIds.viewPager).adapter!!.count - 1) {
                stopSlideshow(false)
            } else {
                requireView().findViewById<ViewPagerFixed>(ViewIds.viewPager).setCurrentItem(
                    position + 1,
                    true
                )
                // Reposts itself, so the chain runs until stopSlideshow clears the handler.
                handler.postDelayed(this, (slideshowIntervalSec * 1000).toLong())
            }
        }
    }

    /**
     * Jumps, without animation, through the shuffled indices. With 3 items shuffled to [2, 0, 1]
     * it shows 2, 0 and 1 one interval apart; the fourth run sees slideshowPosition 3 equal to the
     * size and ends the slideshow.
     */
    private inner class RandomSlideshowRunnable : Runnable {
        override fun run() {
            if (slideshowPosition == randomizedIndicesList.size) {
                stopSlideshow(false)
            } else {
                requireView().findViewById<ViewPagerFixed>(ViewIds.viewPager).setCurrentItem(
                    randomizedIndicesList[slideshowPosition++],
                    false
                )
                handler.postDelayed(this, (slideshowIntervalSec * 1000).toLong())
            }
        }
    }

    /**
     * Deletes only the page shown now, passed as a one-element array to DeleteItemsTask along with
     * the progress views it updates.
     */
    private fun deleteCurrentItem() {
        val currentPosition =
            requireView().findViewById<ViewPagerFixed>(ViewIds.viewPager).currentItem
        val mediaItems: Array<MediaItem> = arrayOf(adapter.getMediaItemAt(currentPosition))

        val progressLayout = requireView().findViewById<LinearLayout>(ViewIds.progressLayout)
        val deleteProgressBar = requireView().findViewById<TextView>(ViewIds.deleteProgressBar)
        val deleteProgressHint = requireView().findViewById<TextView>(ViewIds.deleteProgressHint)

        val currentCountView = requireView().findViewById<TextView>(ViewIds.currentCountView)
        val totalCountView = requireView().findViewById<TextView>(ViewIds.totalCountView)

        // The callback ignores its flag and shows the ad loaded by showDeleteConfirmation, if any,
        // only while the fragment is still attached.
        val exportCallback = object : ExportCallback {
            override fun onFinished(result: Boolean) {
                if (isAdded) {
                    interstitialAd?.show(requireActivity())
                }
            }
        }

        deleteTask = DeleteItemsTask(
            mediaItems,
            progressLayout,
            deleteProgressBar,
            deleteProgressHint,
            currentCountView,
            totalCountView,
            exportCallback
        )
        // The reference stays in deleteTask so onDestroy can cancel the task.
        deleteTask!!.execute()
    }

    /**
     * toOriginalFolders comes from the export dialog's result code: 0 means true, 1 means
     * false.
     */
    private fun exportCurrentItem(toOriginalFolders: Boolean) {
        val currentPosition =
            requireView().findViewById<ViewPagerFixed>(ViewIds.viewPager).currentItem
        // Exports only the item on the current page, as a one-element array.
        val mediaItems: Array<MediaItem> = arrayOf(adapter.getMediaItemAt(currentPosition))

        val progressLayout = requireView().findViewById<LinearLayout>(ViewIds.progressLayout)
        val exportingTxt = requireView().findViewById<TextView>(ViewIds.exportingTxt)
        val decryptFilesTxt = requireView().findViewById<TextView>(ViewIds.decryptFilesTxt)

        val currentCountView = requireView().findViewById<TextView>(ViewIds.currentCountView)
        val totalCountView = requireView().findViewById<TextView>(ViewIds.totalCountView)

        // When the task reports that a removable card must be chosen, the user is asked to pick a
        // document tree instead of seeing the ad; otherwise the ad loaded for export is shown.
        val exportCallback = object : ExportCallback {
            override fun onFinished(sdCardSelectionRequired: Boolean) {
                if (isAdded) {
                    if (sdCardSelectionRequired) {
                        // show dialog to request sd card access
                        val builder = AlertDialog.Builder(
                            requireContext()
                        )
                        builder.setTitle(getString(R.string.select_your_sd))
                        builder.setMessage(getString(R.string.select_sd_card_description))
                        builder.setPositiveButton(getString(R.string.select_sd),
                            DialogInterface.OnClickListener { dialog, which ->
                                EvneMexApp.instance.setLifecycleListenerActive(false)
                                val intent =
                                    Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                                // Limits the picker to data stored on the device.
                                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
                                // Started from the host activity, so request code 1009 is
                                // delivered to the activity and never reaches onActivityResult2
                                // here.
                                if (activity != null) activity!!.startActivityForResult(
                                    intent,
                                    1009
                                )
                            })
                        builder.setNegativeButton(android.R.string.cancel, null)
                        builder.show()
                    } else {
                        interstitialAd?.show(requireActivity())
                    }
                }
            }
        }

        exportTask = ExportMediaTask(
            mediaItems,
            progressLayout,
            exportingTxt,
            decryptFilesTxt,
            currentCountView,
            totalCountView,
            toOriginalFolders,
            exportCallback
        )
        // Kept in exportTask so onDestroy can cancel it.
        exportTask!!.execute()
    }

    /**
     * The ad starts loading while the confirmation is open, so it can be ready when the delete
     * task calls back.
     */
    private fun showDeleteConfirmation() {
        val builder = AlertDialog.Builder(
            requireContext()
        )
        builder.setTitle(getString(R.string.delete_item) + "?")
        builder.setMessage(R.string.cannot_be_undone)
        builder.setPositiveButton(R.string.delete) { dialog, which -> deleteCurrentItem() }
        builder.setNegativeButton(android.R.string.cancel, null)
        val dialog = builder.create()
        dialog.show()
        loadInterstitialAd(deleteItemsAdUnitId)
    }

    /**
     * Loads nothing unless ad consent is resolved, no background sync is running and both remote
     * config flags are true. In the EEA or an unknown location the request is non-personalized
     * ("npa" = "1") or personalized per the app's consent flags, and stays null when neither flag
     * is set, so no ad is loaded; elsewhere a plain request is used.
     */
    private fun loadInterstitialAd(adUnitId: String) {
        val app = EvneMexApp.instance
        if (!app.isAdsConsentResolved) {
            return
        }
        if (app.isBackgroundSyncing) {
            return
        }
        // is targeted ads user
        if (!remoteConfig.getBoolean("is_targeted_ads_user")) {
            return
        }
        // non churn user
        if (!remoteConfig.getBoolean("not_churn_user")) {
            return
        }
        var request: AdRequest? = null
        val consentInfo = ConsentInformation.getInstance(app)
        if (consentInfo.isRequestLocationInEeaOrUnknown()) {
            if (app.isNonPersonalizedAds) {
                val extras = Bundle()
                // The "npa" extra passed through the AdMob adapter asks for non-personalized ads.
                extras.putString("npa", "1")
                val builder = AdRequest.Builder()
                builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                request = builder.build()
            } else if (app.isPersonalizedAds) {
                request = AdRequest.Builder().build()
            }
        } else {
            request = AdRequest.Builder().build()
        }
        if (request != null) {
            InterstitialAd.load(
                requireContext(),
                adUnitId,
                request,
                object : InterstitialAdLoadCallback() {
                    // Each successful load replaces any earlier ad; clearing the field on dismiss
                    // keeps a shown ad from being shown again.
                    override fun onAdLoaded(ad: InterstitialAd) {
                        super.onAdLoaded(ad)
                        ad.setFullScreenContentCallback(object : FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() {
                                interstitialAd = null
                            }
                        })
                        interstitialAd = ad
                    }
                })
        }
    }

    /**
     * Pads the action menu and toolbar by the size DisplayUtils reports plus 8 dp. Portrait and
     * tablet landscape use top 64 dp and bottom y + 8 dp with no toolbar padding; phone landscape
     * uses top 32 dp and pads right by x + 8 dp and bottom by y + 8 dp, with the same right
     * padding on the toolbar. If 8 dp converts to 24 px and y is 126, the bottom padding is 150
     * px.
     */
    private fun updatePagerLayoutPadding() {
        val context = EvneMexApp.instance
        val paddingDp = 8
        val paddingPx = AppUtils.dpToPx(paddingDp, context)
        val displaySize = DisplayUtils.getDisplaySize(activity)
        val orientation = resources.configuration.orientation
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            requireView().findViewById<ConstraintLayout>(ViewIds.pagerEditMenuLayout)
                .setPadding(
                    0,
                    AppUtils.dpToPx(64, context),
                    0,
                    displaySize.y + paddingPx
                )
            requireView().findViewById<LinearLayout>(ViewIds.toolbarLayout).setPadding(
                0,
                0,
                0,
                0
            )
        } else {
            val isTablet = resources.getBoolean(R.bool.isTablet)
            if (isTablet) {
                requireView().findViewById<ConstraintLayout>(ViewIds.pagerEditMenuLayout)
                    .setPadding(
                        0,
                        AppUtils.dpToPx(64, context),
                        0,
                        displaySize.y + paddingPx
                    )
                requireView().findViewById<LinearLayout>(ViewIds.toolbarLayout)
                    .setPadding(
                        0,
                        0,
                        0,
                        0
                    )
            } else {
                requireView().findViewById<ConstraintLayout>(ViewIds.pagerEditMenuLayout)
                    .setPadding(
                        0,
                        AppUtils.dpToPx(32, context),
                        displaySize.x + paddingPx,
                        displaySize.y + paddingPx
                    )
                requireView().findViewById<LinearLayout>(ViewIds.toolbarLayout)
                    .setPadding(
                        0,
                        0,
                        displaySize.x + paddingPx,
                        0
                    )
            }
        }
    }

    /**
     * The edit button is shown only for photo items. The title is 1-based: index 2 of 10 reads "3
     * / 10".
     */
    private fun updateToolbarTitle(currentItemPosition: Int, totalNumberOfItems: Int) {
        if (adapter.getMediaItemAt(currentItemPosition) is PhotoItem) {
            requireView().findViewById<ImageView>(ViewIds.editImageView)
                .setVisibility(View.VISIBLE)
        } else {
            requireView().findViewById<ImageView>(ViewIds.editImageView)
                .setVisibility(View.GONE)
        }
        requireView().findViewById<Toolbar>(ViewIds.toolbar).title = String.format(
            "%d / %d",
            currentItemPosition + 1, totalNumberOfItems
        )
    }

    /**
     * Does nothing without a dialog. Sets the immersive flags that hide the status and navigation
     * bars and hides both control layouts; SYSTEM_UI_FLAG_IMMERSIVE is the flag isSystemUiHidden
     * tests.
     */
    private fun hideControls() {
        val dialog = this.dialog ?: return
        val decorView = dialog.window!!.decorView
        decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE
        requireView().findViewById<ConstraintLayout>(ViewIds.pagerEditMenuLayout)
            .setVisibility(View.GONE)
        requireView().findViewById<LinearLayout>(ViewIds.toolbarLayout).setVisibility(View.GONE)
    }

    /**
     * Keeps only the layout flags, so content still draws behind the bars while they reappear; the
     * padding is recomputed before the layouts become visible.
     */
    private fun showControls() {
        val dialog = this.dialog ?: return
        val decorView = dialog.window!!.decorView
        decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        updatePagerLayoutPadding()
        requireView().findViewById<ConstraintLayout>(ViewIds.pagerEditMenuLayout).setVisibility(View.VISIBLE)
        requireView().findViewById<LinearLayout>(ViewIds.toolbarLayout).setVisibility(View.VISIBLE)
    }

    /**
     * Slows page scrolls six-fold for the animated sequence mode. The first slide comes one
     * interval after the start, and the ad meant for the slideshow's end starts loading now.
     */
    private fun startSlideshow(runnable: Runnable) {

        requireView().findViewById<ViewPagerFixed>(ViewIds.viewPager).setScrollDurationFactor(6.0)
        slideshowRunning = true

        handler.postDelayed(runnable, (slideshowIntervalSec * 1000).toLong())

        Toast.makeText(EvneMexApp.instance, getString(R.string.starting_slideshow), Toast.LENGTH_LONG).show()
        loadInterstitialAd(slideshowEndedAdUnitId)
    }

    /**
     * Restores normal scroll speed and drops all pending callbacks on the shared handler. Only a
     * slideshow that runs to its end shows the interstitial; a user stop just shows a toast.
     */
    private fun stopSlideshow(isUserCanceled: Boolean) {

        requireView().findViewById<ViewPagerFixed>(ViewIds.viewPager).setScrollDurationFactor(1.0)
        handler.removeCallbacksAndMessages(null)
        slideshowRunning = false

        if (isUserCanceled) {
            Toast.makeText(EvneMexApp.instance, getString(R.string.slideshow_stopped), Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(EvneMexApp.instance, getString(R.string.slideshow_ended), Toast.LENGTH_LONG)
                .show()
            interstitialAd?.show(requireActivity())
        }
    }

    /**
     * The current state comes from the window's immersive flag, not from a field, so it stays
     * right after other code changes the bars.
     */
    override fun toggleControls() {
        if (dialog == null) return
        if (isSystemUiHidden) {
            showControls()
        } else {
            hideControls()
        }
    }

    /**
     * Flags of LAYOUT_STABLE | IMMERSIVE give true; after showControls IMMERSIVE is cleared,
     * giving false. With no dialog the `!!` throws, which is why toggleControls checks for a
     * dialog first.
     */
    val isSystemUiHidden: Boolean
        get() {
            val flags = dialog?.window!!.decorView
                .systemUiVisibility
            return flags and View.SYSTEM_UI_FLAG_IMMERSIVE == View.SYSTEM_UI_FLAG_IMMERSIVE
        }

    /**
     * A tap during a slideshow stops it as user-canceled (no ad) and then toggles the controls.
     */
    override fun onViewTapped() {
        if (slideshowRunning) stopSlideshow(true)
        toggleControls()
    }

    /**
     * Dispatches child dialog results by request code: 1002 starts a slideshow on OK or opens the
     * interval dialog on result 3; 1003 reopens the slideshow config on OK; 1004 runs an export;
     * 1006 shows the loaded ad on OK.
     */
    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1002) {
            if (resultCode == Activity.RESULT_OK) {
                val preferences =
                    EvneMexApp.instance.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
                slideshowIntervalSec =
                    preferences.getInt("KEY_SLIDESHOW_INTERVAL_SEC", 3)
                // The stored order is compared with the localized sequence and random strings; a
                // value matching neither starts no slideshow, though the controls are still hidden
                // below.
                val selectedSlideshowOrder = preferences.getString(
                    "KEY_SLIDESHOW_ORDER",
                    "Sequence"
                )
                if (selectedSlideshowOrder == getString(R.string.sequence)) {
                    startSlideshow(sequenceSlideshowRunnable)
                } else if (selectedSlideshowOrder == getString(R.string.random)) {
                    // Builds a permutation of every page: with 4 items, [0, 1, 2, 3] shuffled to,
                    // say, [2, 0, 3, 1].
                    randomizedIndicesList = ArrayList()
                    for (i in 0 until adapter.count) {
                        randomizedIndicesList.add(i)
                    }
                    randomizedIndicesList.shuffle()
                    slideshowPosition = 0
                    startSlideshow(randomSlideshowRunnable)
                }
                // Hides the bars for the slideshow unless they are already hidden.
                if (!isSystemUiHidden) hideControls()
            }
            if (resultCode == 3) {
                SlideshowIntervalDialog().show(
                    childFragmentManager,
                    null
                )
            }
        } else if (requestCode == 1003) {
            if (resultCode == Activity.RESULT_OK) {
                SlideshowConfigDialogFragment().show(childFragmentManager, null)
            }
        } else if (requestCode == 1004) {
            // Any result code other than 0 or 1 exports nothing.
            if (resultCode == 0) {
                exportCurrentItem(true)
            } else if (resultCode == 1) {
                exportCurrentItem(false)
            }
        } else if (requestCode == 1006) {
            if (resultCode == Activity.RESULT_OK) {
                interstitialAd?.show(requireActivity())
            }
        }
    }

    /**
     * Relies on the adapter, album and view model set up in onCreateView. The ad ids are assigned
     * first, then the toolbar, pager, action buttons and adapter are wired, the item list is
     * observed, and showControls sets the initial bar flags and padding.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        exportItemsAdUnitId = "YOUR_EXPORT_ITEMS_AD_UNIT_ID"
        deleteItemsAdUnitId = "YOUR_DELETE_ITEMS_AD_UNIT_ID"
        moveItemsAdUnitId = "YOUR_MOVE_ITEMS_AD_UNIT_ID"
        slideshowEndedAdUnitId = "YOUR_SLIDESHOW_ENDED_AD_UNIT_ID"

        // Both menu entries open a dialog for the current page; the listener always returns false.
        requireView().findViewById<Toolbar>(ViewIds.toolbar)
            .setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
                override fun onMenuItemClick(item: MenuItem): Boolean {
                    if (item.itemId == R.id.slideshow) {
                        SlideshowConfigDialogFragment().show(
                            childFragmentManager,
                            null
                        )
                    } else if (item.itemId == R.id.info) {
                        val mediaItemInfoDialog = MediaItemInfoDialog()
                        val args = Bundle()
                        val currentPosition =
                            requireView().findViewById<ViewPagerFixed>(ViewIds.viewPager).currentItem
                        args.putParcelable(
                            "KEY_MEDIA_ITEM",
                            adapter.getMediaItemAt(currentPosition)
                        )
                        mediaItemInfoDialog.arguments = args
                        mediaItemInfoDialog.show(childFragmentManager, null)
                    }
                    return false
                }
            })
        // The menu is inflated after the listener is set and before the navigation button, which
        // closes the dialog.
        requireView().findViewById<Toolbar>(ViewIds.toolbar).inflateMenu(R.menu.dialog_pager_menu)
        requireView().findViewById<Toolbar>(ViewIds.toolbar)
            .setNavigationOnClickListener { dismiss() }

        requireView().findViewById<ViewPagerFixed>(ViewIds.viewPager).setScrollDurationFactor(1.0)

        requireView().findViewById<ViewPagerFixed>(ViewIds.viewPager)
            .addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                // Keeps `position` in step with the pager, as the sequence slideshow and the data
                // refresh both read it.
                override fun onPageSelected(position: Int) {
                    this@GalleryPagerDialogFragment.position = position
                    updateToolbarTitle(position, adapter.count)
                }

                override fun onPageScrollStateChanged(state: Int) {}
            })

        // Opens the photo editor for the current item; the button is visible only on photo pages,
        // as updateToolbarTitle sets.
        requireView().findViewById<ImageView>(ViewIds.editImageView)
            .setOnClickListener { v ->
                val currentPosition =
                    requireView().findViewById<ViewPagerFixed>(ViewIds.viewPager).currentItem
                val mediaItem = adapter.getMediaItemAt(currentPosition)

                val intent = Intent(requireContext(), EditPhotoActivity::class.java)
                intent.putExtra("photoMediaItem", mediaItem)
                startActivity(intent)
            }

        requireView().findViewById<ImageView>(ViewIds.shareImageView)
            .setOnClickListener { v ->
                val currentPosition =
                    requireView().findViewById<ViewPagerFixed>(ViewIds.viewPager).currentItem
                val mediaItem: MediaItem = adapter.getMediaItemAt(currentPosition)

                // The task reports into the shared progress layout and gets the host activity; its
                // reference is kept for cancelling in onDestroy.
                val shareItemsTask = ShareItemsTask(
                    arrayOf(mediaItem),
                    requireView().findViewById(ViewIds.progressLayout),
                    requireView().findViewById(ViewIds.shareProgressBar),
                    requireView().findViewById(ViewIds.shareProgressHint),
                    requireView().findViewById(ViewIds.currentCountView),
                    requireView().findViewById(ViewIds.totalCountView),
                    activity
                )
                shareItemsTask.execute()
                shareTask = shareItemsTask
            }

        // Collects the folder the current item can be exported back to and hands it to the export
        // dialog. From Android Q on, it finds which external volume root the item's path contains
        // and splits the path there: "/storage/emulated/0/DCIM/Camera/a.jpg" with that root yields
        // volumePath "/storage/emulated/0" and segment "DCIM/Camera", which for a photo gives
        // "/storage/emulated/0/DCIM/Camera". Below Q the path's parent is used with no folder
        // filter.
        requireView().findViewById<ImageView>(ViewIds.originalDirsImageView)
            .setOnClickListener { view: View? ->
                val currentPosition =
                    requireView().findViewById<ViewPagerFixed>(ViewIds.viewPager).currentItem
                val mediaItem = adapter.getMediaItemAt(currentPosition)
                val originalDirPathsNoDuplicates: HashSet<String> = HashSet()
                var pathSegment: String? = null

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val volumePathUri = mediaItem.path
                    if (volumePathUri != null) {
                        var volumeName: String? = null
                        var path: String
                        var volumePath: String? = null
                        // Primary storage maps to the external storage directory; every other
                        // volume is looked for under "/storage/<name>".
                        for (volumeName2 in MediaStore.getExternalVolumeNames(EvneMexApp.instance)) {
                            volumeName = volumeName2
                            if (volumeName == MediaStore.VOLUME_EXTERNAL_PRIMARY) {
                                path =
                                    Environment.getExternalStorageDirectory().absolutePath
                                volumePath = path
                            } else {
                                path = "/storage/$volumeName"
                                volumePath = path
                            }
                            if (volumePathUri.lowercase(Locale.ROOT)
                                    .contains(
                                        path.lowercase(
                                            Locale.ROOT
                                        )
                                    )
                            ) {
                                // parent directory relative to the volume root, which is kept
                                // as the item's path spells it (volume names come lowercased)
                                pathSegment = File(volumePathUri.substring(path.length + 1)).parent
                                volumePath = volumePathUri.substring(0, path.length)
                                break
                            }
                        }
                        if (pathSegment != null && volumePath != null) {
                            // only standard media folders are offered as original locations
                            var shouldSkipPath = true
                            // Because contains is used, subfolders such as "DCIM/Camera" pass:
                            // videos need DCIM or Movies, photos need DCIM or Pictures, and any
                            // other item type is skipped.
                            if (mediaItem is VideoItem) {
                                if (pathSegment.contains(Environment.DIRECTORY_DCIM) || pathSegment.contains(
                                        Environment.DIRECTORY_MOVIES)
                                ) {
                                    shouldSkipPath = false
                                }
                            }
                            if (shouldSkipPath) {
                                if (mediaItem is PhotoItem) {
                                    if (pathSegment.contains(Environment.DIRECTORY_DCIM) || pathSegment.contains(
                                            Environment.DIRECTORY_PICTURES)) {
                                        shouldSkipPath = false
                                    }
                                }
                            }
                            if (!shouldSkipPath) {
                                val dirPath =
                                    File(volumePath, pathSegment).absolutePath
                                originalDirPathsNoDuplicates.add(dirPath)
                            }
                        }
                    }
                } else {
                    pathSegment = mediaItem.path
                    if (pathSegment != null) {
                        val dirPath = File(pathSegment).parent
                        if (dirPath != null) {
                            originalDirPathsNoDuplicates.add(dirPath)
                        }
                    }
                }

                // The set is passed even when empty, and the export ad starts loading while the
                // dialog is open.
                val exportMediaItemsDialog = ExportMediaItemsDialog()
                val args = Bundle()
                args.putSerializable(
                    "KEY_ORIGINAL_DIR_PATHS_NO_DUPLICATES",
                    originalDirPathsNoDuplicates
                )
                exportMediaItemsDialog.arguments = args
                exportMediaItemsDialog.show(
                    childFragmentManager,
                    null
                )

                loadInterstitialAd(exportItemsAdUnitId)
            }

        requireView().findViewById<ImageView>(ViewIds.deleteImageView)
            .setOnClickListener { view: View? -> showDeleteConfirmation() }

        // Opens the move dialog with the album id and the current item as a one-element array, and
        // starts loading the move ad.
        requireView().findViewById<ImageView>(ViewIds.moveImageView)
            .setOnClickListener { v ->
                val currentPosition =
                    requireView().findViewById<ViewPagerFixed>(ViewIds.viewPager).currentItem
                val mediaItem = adapter.getMediaItemAt(currentPosition)

                val moveItemsDialog = MoveItemsDialogFragment()
                val bundle = Bundle()
                bundle.putInt("albumId", album.id)
                bundle.putParcelableArray("selectedMedia", arrayOf(mediaItem))
                moveItemsDialog.arguments = bundle
                moveItemsDialog.show(childFragmentManager, null)
                loadInterstitialAd(moveItemsAdUnitId)
            }

        // The adapter starts empty here; the observer below fills it.
        requireView().findViewById<ViewPagerFixed>(ViewIds.viewPager).adapter = adapter
        // An ACTION_DOWN during a slideshow stops it and toggles the controls; every event is then
        // passed on to the pager, and its result is the listener's return value.
        requireView().findViewById<ViewPagerFixed>(ViewIds.viewPager)
            .setOnTouchListener { v, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    if (slideshowRunning) onViewTapped()
                }
                requireView().findViewById<ViewPagerFixed>(ViewIds.viewPager).onTouchEvent(event)
            }

        // Bound to the view lifecycle, so updates stop while the view is destroyed.
        albumMediaItemsViewModel.mediaItems.observe(
            viewLifecycleOwner,
            object : Observer<List<MediaItem>?> {
                override fun onChanged(mediaItems: List<MediaItem>?) {
                    if (mediaItems == null || mediaItems.size == 0) {
                        // handle scenario of last media item being deleted
                        dismiss()
                    } else {
                        // The whole list is replaced and the pager fully redrawn.
                        adapter.items = mediaItems
                        adapter.notifyDataSetChanged()
                        // Keeps the current page after a data refresh. onPageSelected does not fire
                        // when the page index stays the same (page 0 at the start, or the index of
                        // a deleted item), so the title and edit button are set by hand.
                        requireView().findViewById<ViewPagerFixed>(ViewIds.viewPager)
                            .setCurrentItem(position)
                        updateToolbarTitle(position, adapter.count)
                    }
                }
            })

        // Sets the starting bar flags and padding with controls visible.
        showControls()
    }

    /**
     * On a successful crop the item's name gets one "edited_" prefix ("img.jpg" becomes
     * "edited_img.jpg", while "edited_img.jpg" stays as it is). The cropped image is encrypted
     * into a PhotoCryptoFile under that name, the stored file name is updated and the crop output
     * file is deleted.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // result of the image crop activity
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)!!
            if (resultCode == Activity.RESULT_OK) {
                val resultUri = result.uri

                val currentPosition =
                    requireView().findViewById<ViewPagerFixed>(ViewIds.viewPager).currentItem
                val mediaItem = adapter.getMediaItemAt(currentPosition)

                var newName: String = mediaItem.title!!
                if (!newName.contains("edited_")) {
                    newName = "edited_$newName"
                }
                val photoCryptoFile = PhotoCryptoFile(newName)

                // Runs under masterJob, so onDestroy cancels it; requireContext inside it needs
                // the fragment to be still attached.
                launch {
                    withContext(Dispatchers.IO) {
                        val inputStream =
                            requireContext().contentResolver.openInputStream(resultUri)!!
                        photoCryptoFile.encrypt(
                            inputStream,
                            null,
                            true
                        )
                        val photoDao =
                            AppDatabase.getInstance(requireContext()).photoDao()
                        photoDao.updatePhotoFileName(mediaItem.id, newName)
                        resultUri.toFile().delete()
                    }
                }

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.error
            }
        }
    }

    /**
     * retainInstance keeps this object, with its handler, slideshow state and tasks, across
     * configuration changes; the start page is read from the arguments only on first creation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        masterJob = Job()
        setRetainInstance(true)

        if (savedInstanceState == null) {
            position = requireArguments().getInt("position")
        }
    }

    /**
     * Unless screenshots are allowed in preferences, FLAG_SECURE is set on the host activity's
     * window. The view model is scoped to the parent fragment, so both share one item list, and
     * setAlbum selects the album whose items it loads.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val app = EvneMexApp.instance
        val preferences = app.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        val allowScreenshots = preferences.getBoolean("allow_screenshots_pref", false)
        if (!allowScreenshots) {
            val activity: Activity = requireActivity()
            activity.window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }
        val rootView: View =
            inflater.inflate(R.layout.fragment_gallery_pager, container, false)
        if (savedInstanceState == null) {
            position = requireArguments().getInt("position")
        }
        album = requireArguments().getParcelable("album")!!
        adapter = GalleryPagerAdapter(childFragmentManager)
        val factory =
            AlbumMediaItemsViewModelFactory(app)
        albumMediaItemsViewModel =
            ViewModelProvider(requireParentFragment(), factory).get(
                AlbumMediaItemsViewModel::class.java
            )
        albumMediaItemsViewModel.setAlbum(album)
        return rootView
    }

    /**
     * Cancels any running tasks and slides, removes temporary files with fixed names if they
     * exist, and cancels the coroutine job last.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (exportTask != null) exportTask!!.cancel(true)
        if (deleteTask != null) deleteTask!!.cancel(true)
        if (shareTask != null) shareTask!!.cancel(true)
        if (slideshowRunning) {
            handler.removeCallbacksAndMessages(null)
        }

        val tmpVideoFile = File(
            EvneMexApp.instance.filesDir.absolutePath + File.separator + "tmp_vid.mp4"
        )
        if (tmpVideoFile.exists()) {
            tmpVideoFile.delete()
        }
        val fileCacheItem = File(requireContext().cacheDir, "tmp_file.jpg")
        if (fileCacheItem.exists()) {
            fileCacheItem.delete()
        }
        masterJob.cancel()
    }

    /**
     * With a retained instance, clearing the dismiss message keeps the teardown of the view on a
     * configuration change from dismissing the dialog.
     */
    override fun onDestroyView() {
        if (dialog != null && retainInstance) {
            dialog?.setDismissMessage(null)
        }
        super.onDestroyView()
    }

    /**
     * Makes the dialog window full-screen and transparent. A slideshow that survived a
     * configuration change keeps the controls hidden; otherwise the bars are made translucent and
     * both control layouts shown.
     */
    override fun onStart() {
        super.onStart()
        updatePagerLayoutPadding()
        val dialog = this.dialog
        if (dialog != null) {
            val width = ViewGroup.LayoutParams.MATCH_PARENT
            val height = ViewGroup.LayoutParams.MATCH_PARENT
            dialog.window!!.setLayout(width, height)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            if (!slideshowRunning) {
                dialog.window!!.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                dialog.window!!.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
                requireView().findViewById<ConstraintLayout>(ViewIds.pagerEditMenuLayout)
                    .setVisibility(View.VISIBLE)
                requireView().findViewById<LinearLayout>(ViewIds.toolbarLayout)
                    .setVisibility(View.VISIBLE)
            } else {
                hideControls()
            }
        }
    }

    /**
     * No dimming behind the dialog and no title bar; the title feature must be requested before
     * the dialog's content is set.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window!!.setDimAmount(0f)
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    companion object {
        /**
         * Returns a fragment with no arguments; callers must add "position" and "album" before it
         * is shown, since onCreate and onCreateView read them with requireArguments.
         */
        fun newInstance(): GalleryPagerDialogFragment {
            return GalleryPagerDialogFragment()
        }
    }
}
