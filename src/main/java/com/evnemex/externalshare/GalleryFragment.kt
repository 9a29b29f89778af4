/*
 * Shows the media items of one album in a grid and drives the actions taken on a selection of
 * them: import, export, delete, share and move. It also runs the ads and a private cloud sync
 * indicator. The album id arrives as an argument in onCreateView. onViewCreated then observes the
 * album through AlbumsViewModel and its items through AlbumMediaItemsViewModel, which feed
 * MediaAdapter. The adapter reports selection changes back here, and that switches between the
 * normal and edit toolbars. Edit-menu actions either start a task or open a dialog whose outcome
 * returns through onActivityResult2, while picked images return through onActivityResult into
 * ImportViewModel. An interstitial is loaded into the shared interstitialAd field when an action
 * begins, and whatever has loaded is shown when that action's completion path runs.
 */
package com.evnemex.externalshare

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.graphics.Typeface
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.work.WorkInfo
import androidx.work.WorkManager

import com.esafirm.imagepicker.features.ImagePicker
import com.google.ads.consent.ConsentInformation
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.appbar.AppBarLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.gms.tasks.Task
import com.evnemex.EvneMexApp
import com.evnemex.ViewIds
import com.evnemex.activities.MainNavActivity
import com.evnemex.activities.MyCameraActivity
import com.evnemex.activities.PrivateCloudActivity
import com.evnemex.adapters.MediaAdapter
import com.evnemex.adapters.MediaAdapter.MediaAdapterListener
import com.evnemex.async_tasks.callback.ExportCallback
import com.evnemex.async_tasks.DeleteItemsTask
import com.evnemex.async_tasks.ExportMediaTask
import com.evnemex.async_tasks.ShareItemsTask
import com.evnemex.decoration.GridSpacingDecoration
import com.evnemex.dialogs.BottomSheetSortItemsDialogFragment
import com.evnemex.dialogs.EmailEntryDialog
import com.evnemex.dialogs.ExportMediaItemsDialog
import com.evnemex.dialogs.MoveItemsDialogFragment
import com.evnemex.dialogs.VaultRecoveryDialog
import com.evnemex.extensions.BooleanPreferenceLiveData
import com.evnemex.extensions.ImagePickerLoader
import com.evnemex.model.Album
import com.evnemex.model.MediaItem
import com.evnemex.model.PhotoItem
import com.evnemex.model.VideoItem
import com.evnemex.secret.calculator.R
import com.evnemex.utils.AppUtils
import com.evnemex.utils.OnActivityResultListener
import com.evnemex.utils.OnCompleteListener
import com.evnemex.utils.VaultRecovery
import com.evnemex.viewmodel.AlbumMediaItemsViewModel
import com.evnemex.viewmodel.AlbumsViewModel
import com.evnemex.viewmodel.ImportViewModel
import com.evnemex.viewmodel.factory.AlbumMediaItemsViewModelFactory
import com.evnemex.viewmodel.factory.ImportViewModelFactory
import com.evnemex.views.IrrLayout

import com.afollestad.dragselectrecyclerview.DragSelectTouchListener
import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetSequence

import java.io.File
import java.io.Serializable
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.math.pow

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Acts as the adapter's listener for selection count and long presses, and as an
 * OnActivityResultListener whose onActivityResult2 checks request codes 1000, 1001, 1004 and 1006;
 * image picker results arrive through the standard onActivityResult instead.
 */
class GalleryFragment : Fragment(), MediaAdapterListener, OnActivityResultListener {
    /**
     * The three task fields keep the share, delete and export tasks that were started, so that
     * onDestroy can cancel them.
     */
    private var shareTask: ShareItemsTask? = null
    private var deleteTask: DeleteItemsTask? = null
    private var exportTask: ExportMediaTask? = null
    /**
     * Created only inside loadBannerAd once an ad request could be built; being lateinit, it
     * throws if read before that.
     */
    private lateinit var adView: AdView
    /**
     * Holds the most recently loaded interstitial. It is set by the load callback in
     * loadInterstitialAd, cleared when the ad is dismissed, and shown through ?.show by the
     * completion paths, so nothing is shown while it is null or still loading.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * The ad unit id fields are all assigned at the start of onViewCreated, before any banner or
     * interstitial load reads them.
     */
    private lateinit var bannerAdUnitId: String
    private lateinit var importItemsInterstitialAdUnitId: String
    private lateinit var exportItemsInterstitialAdUnitId: String
    private lateinit var deleteItemsInterstitialAdUnitId: String
    private lateinit var moveItemsInterstitialAdUnitId: String
    /**
     * Created in onViewCreated over the adapter and switched on by onItemLongPressed, so a drag
     * after a long press extends the selection.
     */
    private lateinit var dragSelectTouchListener: DragSelectTouchListener
    private lateinit var albumsViewModel: AlbumsViewModel
    private lateinit var albumMediaItemsViewModel: AlbumMediaItemsViewModel
    /**
     * Receives image picker results through enqueueImport and publishes the import WorkInfo list
     * that ImportProgressObserver renders.
     */
    private lateinit var albumImportMediaItemsViewModel: ImportViewModel
    private lateinit var privateCloudPreference: BooleanPreferenceLiveData
    private lateinit var adapter: MediaAdapter
    private lateinit var privateCloudActionImg: ImageView
    /**
     * Read from the "albumId" argument in onCreateView and reused for the album lookup, the import
     * view model factory, the camera intent and the move dialog; it stays 0 until then.
     */
    private var albumId = 0
    private lateinit var gridSpacingDecoration: GridSpacingDecoration
    /**
     * Both vals have no initializer here; the init block at the end of the class assigns them when
     * the fragment is constructed, so EvneMexApp.instance must already be available at that point.
     */
    private val firebaseAnalytics: FirebaseAnalytics
    private val remoteConfig: FirebaseRemoteConfig
    /**
     * Resets the adapter's selection first, then, only while a view exists, hides the edit
     * toolbar, clears its menu and shows the normal toolbar. Clearing the menu matters because
     * onSelectionCountChanged treats an empty edit menu as the sign that the menu still needs
     * inflating. The view check lets task callbacks that only test isAdded call this safely after
     * the view is gone.
     */
    private fun exitEditMode() {
        // Exit selection mode
        adapter.clearSelected()
        adapter.exitSelectionMode()
        if (view != null) {
            requireView().findViewById<View>(ViewIds.mEditToolbar).visibility =
                View.GONE
            val toolbar =
                requireView().findViewById<Toolbar>(ViewIds.mEditToolbar)
            toolbar.menu.clear()
            requireView().findViewById<View>(ViewIds.mNormalToolbar).visibility =
                View.VISIBLE
            val appBarLayout =
                requireView().findViewById<AppBarLayout>(ViewIds.mAppBarLayout)
            // Asks the app bar to measure again after the two toolbars swapped visibility.
            appBarLayout.requestLayout()
        }
    }

    /**
     * Deletes the adapter's current selection with DeleteItemsTask, reusing the shared progress
     * layout with the delete-specific texts. It is reached only from the confirm button of
     * showDeleteConfirmation, which has already begun loading the delete interstitial.
     */
    private fun startDeleteTask() {
        val mediaItems: Array<MediaItem> = adapter.selectedMedia
        val mediaProgressContainer = requireView().findViewById<LinearLayout>(ViewIds.mProgressLayout)
        val mediaProgressNotificationTxt =
            requireView().findViewById<TextView>(ViewIds.mDeletingTxt)
        val currentProgressItemTxt =
            requireView().findViewById<TextView>(ViewIds.mCurrentProgressItemTxt)
        val totalProgressItemTxt =
            requireView().findViewById<TextView>(ViewIds.mTotalProgressItemTxt)
        val deleteFilesTxt =
            requireView().findViewById<TextView>(ViewIds.mDeleteFilesTxt)
        val callback: ExportCallback = object : ExportCallback {
            override fun onFinished(waitForSdCard: Boolean) {
                // The callback can arrive after the fragment is detached; isAdded guards
                // requireActivity, which would throw in that case.
                if (isAdded) {
                    exitEditMode()
                    // Shows the interstitial only if its asynchronous load has finished by now and
                    // the ad has not already been dismissed.
                    interstitialAd?.show(requireActivity())
                }
            }
        }
        deleteTask = DeleteItemsTask(
            mediaItems,
            mediaProgressContainer,
            mediaProgressNotificationTxt,
            deleteFilesTxt,
            currentProgressItemTxt,
            totalProgressItemTxt,
            callback
        )
        // Kept in deleteTask so onDestroy can cancel it.
        deleteTask!!.execute()
    }

    /**
     * Exports the current selection. toOriginalFolders comes from onActivityResult2, where result
     * code 0 maps to true and 1 maps to false.
     */
    private fun startExportTask(toOriginalFolders: Boolean) {
        val mediaItems: Array<MediaItem> = adapter.selectedMedia
        val mediaProgressContainer =
            requireView().findViewById<LinearLayout>(ViewIds.mProgressLayout)
        val mediaProgressNotificationTxt =
            requireView().findViewById<TextView>(ViewIds.mExportingTxt)
        val decryptFilesTxt =
            requireView().findViewById<TextView>(ViewIds.mDecryptFilesTxt)
        val currentProgressItemTxt =
            requireView().findViewById<TextView>(ViewIds.mCurrentProgressItemTxt)
        val totalProgressItemTxt =
            requireView().findViewById<TextView>(ViewIds.mTotalProgressItemTxt)
        val callback: ExportCallback = object : ExportCallback {
            override fun onFinished(waitForSdCard: Boolean) {
                if (isAdded) {
                    // When the task reports that it must wait for an SD card, a dialog offers the
                    // system folder picker. The edit-mode exit and the interstitial below run
                    // whether or not this dialog appears.
                    if (waitForSdCard) {
                        val builder =
                            AlertDialog.Builder(requireContext())
                        builder.setTitle(getString(R.string.select_your_sd))
                        builder.setMessage(getString(R.string.select_sd_card_description))
                        builder.setPositiveButton(
                            getString(R.string.select_sd),
                            object : DialogInterface.OnClickListener {
                                override fun onClick(
                                    dialog: DialogInterface,
                                    which: Int
                                ) {
                                    // Switches the app's lifecycle listener off before control
                                    // passes to the system document-tree picker.
                                    EvneMexApp.instance.setLifecycleListenerActive(false)

                                    val intent =
                                        Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                                    // EXTRA_LOCAL_ONLY restricts the picker to locally stored
                                    // locations.
                                    intent.putExtra(
                                        Intent.EXTRA_LOCAL_ONLY,
                                        true
                                    )
                                    // Started on the host activity, so the result is delivered to
                                    // the activity; 1009 is not among the request codes that
                                    // onActivityResult2 checks.
                                    activity?.startActivityForResult(
                                        intent,
                                        1009
                                    )
                                }
                            })
                        builder.setNegativeButton(
                            getString(android.R.string.cancel),
                            null
                        )
                        builder.show()
                    }
                    exitEditMode()
                    interstitialAd?.show(requireActivity())
                }
            }
        }
        exportTask = ExportMediaTask(
            mediaItems,
            mediaProgressContainer,
            mediaProgressNotificationTxt,
            decryptFilesTxt,
            currentProgressItemTxt,
            totalProgressItemTxt,
            toOriginalFolders,
            callback
        )

        // Kept in exportTask so onDestroy can cancel it.
        exportTask!!.execute()
    }

    /**
     * Computes an anchored adaptive banner size from the ad container's width in dp. For example,
     * a container 1080 px wide at density 2.75 gives 1080 / 2.75 = 392.7, truncated to 392 dp.
     * loadBannerAd calls this after adding the AdView, when the container may already have its
     * width.
     */
    private fun createAdSize(): AdSize {
        val display = requireActivity().windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val density = outMetrics.density
        val bannerAdView = requireView().findViewById<FrameLayout>(ViewIds.ad_view_container)
        var adWidthPixels = bannerAdView.width.toFloat()

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0f) {
            // Fallback example: with a screen 1440 px wide at density 3.5, the banner is requested
            // at 1440 / 3.5 = 411.4, truncated to 411 dp.
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }
        val adWidth = (adWidthPixels / density).toInt()

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(requireContext(), adWidth)
    }

    /**
     * Titles the dialog with the selection count and its matching plural; for example, 3 selected
     * items fill delete_x with 3 and the quantity string for 3. Only the positive button reaches
     * startDeleteTask, while cancel just dismisses the dialog.
     */
    private fun showDeleteConfirmation() {
        val builder = AlertDialog.Builder(
            requireContext()
        )
        builder.setTitle(
            getString(
                R.string.delete_x,
                adapter.selectedCount, resources.getQuantityString(
                    R.plurals.items,
                    adapter.selectedCount
                )
            )
        )
        builder.setMessage(getString(R.string.cannot_be_undone))
        builder.setPositiveButton(
            getString(R.string.delete),
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    startDeleteTask()
                }
            })
        builder.setNegativeButton(getString(android.R.string.cancel), null)
        val dialog = builder.create()
        dialog.show()

        // The delete interstitial starts loading as soon as the dialog opens, even if the user
        // then cancels, so it can be ready by the time the delete task's callback calls show.
        loadInterstitialAd(deleteItemsInterstitialAdUnitId)
    }

    /**
     * Builds and loads a banner inside a coroutine tied to the view. After the wait loop ends, a
     * background sync or a false remote flag ends the coroutine without a banner and without any
     * retry.
     */
    private fun loadBannerAd() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Polls every 500 ms until isAdsConsentResolved becomes true. The coroutine is tied to
            // the view lifecycle, so it stops when the view is destroyed.
            while (!EvneMexApp.instance.isAdsConsentResolved) {
                delay(500)
            }
            val app = EvneMexApp.instance
            // Banner ads load only when ads consent is resolved, the user is not premium, and
            // both remote config flags "is_targeted_ads_user" and "not_churn_user" are true.
            if (!app.isAdsConsentResolved || app.isBackgroundSyncing || !remoteConfig.getBoolean("is_targeted_ads_user")
            ) {
                return@launch
            }
            if (!remoteConfig.getBoolean("not_churn_user")) {
                return@launch
            }
            val information =
                ConsentInformation.getInstance(app)
            var adRequest: AdRequest? = null
            // When the consent check is true, an ad request is built only if isNonPersonalizedAds or
            // isPersonalizedAds holds. Otherwise adRequest stays null and no banner is added.
            if (information.isRequestLocationInEeaOrUnknown()) {
                if (app.isNonPersonalizedAds) {
                    val extras = Bundle()
                    // The npa value "1" in the AdMob network extras asks for a non-personalized ad
                    // for this request.
                    extras.putString("npa", "1")
                    val builder =
                        AdRequest.Builder()
                    builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                    adRequest = builder.build()
                } else if (app.isPersonalizedAds) {
                    adRequest = AdRequest.Builder().build()
                }
            } else {
                // For a location known to be outside the EEA, the plain request is built
                // regardless of the app's two consent flags.
                adRequest = AdRequest.Builder().build()
            }
            adRequest?.let {
                // A fresh AdView replaces whatever the container held; removeAllViews keeps the
                // container at a single banner if this code runs again.
                adView = AdView(requireContext())
                adView.setAdUnitId(bannerAdUnitId)

                requireView().findViewById<FrameLayout>(ViewIds.ad_view_container)
                    .removeAllViews()
                requireView().findViewById<FrameLayout>(ViewIds.ad_view_container)
                    .addView(adView)

                // The size is set after the view is added; createAdSize reads the container's
                // width and falls back to the screen width while that width is still 0.
                adView.setAdSize(createAdSize())
                adView.loadAd(it)
            }
        }
    }

    /**
     * Loads an interstitial asynchronously into interstitialAd under the same consent, sync and
     * remote-config gates as the banner, but without waiting. If consent is not yet resolved it
     * returns at once, and the field keeps its previous value. Callers load just before an action,
     * and the action's completion path shows whatever has arrived by then.
     */
    private fun loadInterstitialAd(adUnitId: String) {
        if (EvneMexApp.instance
                .isAdsConsentResolved && !EvneMexApp.instance.isBackgroundSyncing && remoteConfig.getBoolean(
                "is_targeted_ads_user"
            )
        ) {
            if (remoteConfig.getBoolean("not_churn_user")) {
                val app = EvneMexApp.instance
                val information =
                    ConsentInformation.getInstance(app)
                var adRequest: AdRequest? = null
                if (information.isRequestLocationInEeaOrUnknown()) {
                    if (app.isNonPersonalizedAds) {
                        val extras = Bundle()
                        extras.putString("npa", "1")
                        val builder =
                            AdRequest.Builder()
                        builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                        adRequest = builder.build()
                    } else if (app.isPersonalizedAds) {
                        adRequest = AdRequest.Builder().build()
                    }
                } else {
                    adRequest = AdRequest.Builder().build()
                }
                adRequest?.let {
                    InterstitialAd.load(
                        requireContext(),
                        adUnitId,
                        it,
                        object : InterstitialAdLoadCallback() {
                            override fun onAdLoaded(ad: InterstitialAd) {
                                super.onAdLoaded(ad)
                                // Dismissal clears the field, so each loaded ad is shown at most
                                // once, and later completions show nothing until another load
                                // succeeds.
                                ad.setFullScreenContentCallback(object :
                                    FullScreenContentCallback() {
                                    override fun onAdDismissedFullScreenContent() {
                                        interstitialAd = null
                                    }
                                })
                                // A later successful load overwrites an ad that was loaded but
                                // never shown.
                                interstitialAd = ad
                            }
                        }
                    )
                }
            }
        }
    }

    /**
     * Hands the current album id and the selected items to MoveItemsDialogFragment as the
     * arguments "albumId" and "selectedMedia", then begins loading the move interstitial.
     */
    private fun showMoveMediaDialog() {
        val moveMediaDialog = MoveItemsDialogFragment()
        val bundle = Bundle()
        bundle.putInt("albumId", albumId)
        bundle.putParcelableArray("selectedMedia", adapter.selectedMedia)
        moveMediaDialog.setArguments(bundle)
        moveMediaDialog.show(childFragmentManager, null)

        loadInterstitialAd(moveItemsInterstitialAdUnitId)
    }

    /**
     * Shows the recovery prompt on a backing-off schedule unless recovery is already enabled. The
     * first call only records the date. After that, while the counter is at most 2, it needs at
     * least 2^counter whole days since the last showing: counter 0 waits 1 day, 1 waits 2 days, 2
     * waits 4 days, and at 3 it stops for good. Because showVaultRecoveryDialog raises the counter
     * and resets the date, at most three prompts ever appear.
     */
    private fun maybeShowVaultRecoveryDialog() {
        val sharedPref = EvneMexApp.instance
            .getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        val isVaultRecoveryEnabled = sharedPref.getBoolean("enable_vault_recovery", false)
        if (isVaultRecoveryEnabled) {
            // vault recovery is enabled
            return
        }
        val showCounter = sharedPref.getInt("vault_recovery_dialog_shown_counter", 0)
        // -1 marks that no date has been stored yet.
        val lastShownDateInMillis = sharedPref.getLong("vault_recovery_dialog_last_shown_date", -1)
        if (lastShownDateInMillis == -1L) {
            val editor = EvneMexApp.instance
                .getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).edit()
            editor.putLong("vault_recovery_dialog_last_shown_date", Date().time)
            editor.apply()
        } else {
            val currentDate = Date().time
            val differenceInMillis = currentDate - lastShownDateInMillis
            // DAYS.convert truncates, so 47 hours counts as 1 day and does not yet satisfy a 2-day
            // wait.
            val differenceInDays = TimeUnit.DAYS.convert(
                differenceInMillis,
                TimeUnit.MILLISECONDS
            )
            val shouldShowAgain: Boolean = showCounter <= 2 && differenceInDays >= 2.0.pow(
                    showCounter.toDouble()
            )
            if (shouldShowAgain) {
                showVaultRecoveryDialog()
            }
        }
    }

    /**
     * Shares the selection through ShareItemsTask, showing the share texts in the shared progress
     * layout. No completion callback is passed, so edit mode stays active and no interstitial is
     * shown from this path.
     */
    private fun startShareTask() {
        val mediaItems: Array<MediaItem> = adapter.selectedMedia
        val mediaProgressContainer =
            requireView().findViewById<LinearLayout>(ViewIds.mProgressLayout)
        val mediaProgressNotificationTxt =
            requireView().findViewById<TextView>(ViewIds.mSharingTxt)
        val mediaProgressNotificationHintTxt =
            requireView().findViewById<TextView>(ViewIds.mShareFilesTxt)
        val currentProgressItemTxt =
            requireView().findViewById<TextView>(ViewIds.mCurrentProgressItemTxt)
        val totalProgressItemTxt =
            requireView().findViewById<TextView>(ViewIds.mTotalProgressItemTxt)
        val fragmentActivity = activity
        shareTask = ShareItemsTask(
            mediaItems,
            mediaProgressContainer,
            mediaProgressNotificationTxt,
            mediaProgressNotificationHintTxt,
            currentProgressItemTxt,
            totalProgressItemTxt,
            fragmentActivity
        )
        // Stored in shareTask so onDestroy can cancel it.
        shareTask!!.execute()
    }

    /**
     * Passes the adapter's album, which the album observer in onViewCreated sets through
     * adapter.setAlbum, to the sort bottom sheet under the key "album".
     */
    private fun showSortItemsDialog() {
        val sortItemsDialog = BottomSheetSortItemsDialogFragment()
        val bundle = Bundle()
        bundle.putParcelable("album", adapter.album)
        sortItemsDialog.setArguments(bundle)
        sortItemsDialog.show(childFragmentManager, null)
    }

    /**
     * Signed-out users get the login dialog, while signed-in users go straight to creating a
     * recovery key. Either way the prompt counts as shown: the date is reset and the counter goes
     * up, which feeds the schedule in maybeShowVaultRecoveryDialog.
     */
    private fun showVaultRecoveryDialog() {
        val currentUser = FirebaseAuth.getInstance().currentUser
        if (currentUser == null) {
            showLoginDialog()
        } else {
            VaultRecovery.createRecoveryKey(
                requireContext(),
                AccountRecoveryCallback()
            )
        }
        val sharedPref = EvneMexApp.instance
            .getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        val editor = sharedPref.edit()
        editor.putLong("vault_recovery_dialog_last_shown_date", Date().time)
        // Reads the stored counter again and adds one; for example, 1 becomes 2, which moves the
        // next possible prompt to 4 days away.
        editor.putInt("vault_recovery_dialog_shown_counter", sharedPref.getInt("vault_recovery_dialog_shown_counter", 0) + 1)
        editor.apply()
    }

    /**
     * Only swaps toolbar visibility; onSelectionCountChanged inflates the edit menu right after
     * calling this.
     */
    private fun showEditToolbar() {
        requireView().findViewById<View>(ViewIds.mNormalToolbar).visibility =
            View.GONE
        requireView().findViewById<View>(ViewIds.mEditToolbar).visibility =
            View.VISIBLE
    }

    private fun showLoginDialog() {
        val vaultRecoveryDialog = VaultRecoveryDialog()
        vaultRecoveryDialog.show(childFragmentManager, null)
    }

    /**
     * Opened from the 1000 branch of onActivityResult2, with the address taken from that result's
     * extras and passed on as "KEY_EMAIL_ADDRESS".
     */
    private fun showEmailEntryDialog(email: String) {
        val emailEntryDialogFragment = EmailEntryDialog()
        val bundle = Bundle()
        bundle.putString("KEY_EMAIL_ADDRESS", email)
        emailEntryDialogFragment.setArguments(bundle)
        emailEntryDialogFragment.show(childFragmentManager, null)
    }

    /**
     * Drives edit mode from the adapter's selection count: a count of 0 leaves edit mode, and any
     * other count becomes the edit toolbar's title, so 4 selected items show "4".
     */
    override fun onSelectionCountChanged(count: Int) {
        if (count == 0) exitEditMode() else {
            // An empty edit menu marks the first non-zero count since exitEditMode cleared it, so
            // the toolbar is shown and the menu inflated once per selection session.
            if (!requireView().findViewById<Toolbar>(ViewIds.mEditToolbar)
                    .menu.hasVisibleItems()
            ) {
                // When starting selection mode, make sure the menu is populated.
                showEditToolbar()
                requireView().findViewById<Toolbar>(ViewIds.mEditToolbar)
                    .inflateMenu(R.menu.gallery_grid_edit_menu) //This happens at most once per selection session (until it reaches zero)
            }
            requireView().findViewById<Toolbar>(ViewIds.mEditToolbar)
                .title = String.format("%s", count)
        }
    }

    /**
     * Routes results by request code. 1006 with RESULT_OK exits edit mode and shows the
     * interstitial, and 1004 starts an export. 1000 with RESULT_OK opens the email entry dialog.
     * 1001 creates a recovery key on RESULT_OK or reopens the login dialog on result code 10.
     * Other codes fall through with no effect.
     */
    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1006) {
            if (resultCode == Activity.RESULT_OK) {
                exitEditMode()
                interstitialAd?.show(requireActivity())
            }
        } else if (requestCode == 1004) {
            // For 1004 the result code carries the export target: 0 exports to the items'
            // original folders and 1 to the public folder. Any other code does nothing.
            if (resultCode == 0) {
                startExportTask(true)
            } else if (resultCode == 1) {
                startExportTask(false)
            }
        }
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                // Both the data intent and its extra are asserted non-null, so an OK result
                // without KEY_EMAIL_ADDRESS throws here.
                val emailAddress = data!!.getStringExtra("KEY_EMAIL_ADDRESS")!!
                showEmailEntryDialog(emailAddress)
            }
        } else if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                VaultRecovery.createRecoveryKey(
                    requireContext(),
                    object : OnCompleteListener {
                        // Unlike AccountRecoveryCallback, this listener shows a toast and logs a
                        // vault_recovery event whose content is "by suggestion".
                        override fun onComplete() {
                            Toast.makeText(
                                context, getString(R.string.account_recovery_set),
                                Toast.LENGTH_LONG
                            ).show()

                            // - LOG Vault recovery set
                            val bundle = Bundle()
                            bundle.putString(FirebaseAnalytics.Param.CONTENT, "by suggestion")
                            firebaseAnalytics.logEvent("vault_recovery", bundle)
                        }
                    }
                )
            } else if (resultCode == 10) {
                showLoginDialog()
            }
        }
    }

    /**
     * Starts drag selection at the pressed position; from then on the touch listener selects items
     * as the finger moves across the grid.
     */
    override fun onItemLongPressed(initialItemPosition: Int) {
        dragSelectTouchListener.setIsActive(true, initialItemPosition)
    }

    /**
     * Handles results of the picker started with ImagePicker.create(this) from the normal toolbar
     * menu. All picked images and videos go to enqueueImport in one call, and an empty pick does
     * nothing.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, imageData: Intent?) {
        super.onActivityResult(requestCode, resultCode, imageData)
        if (ImagePicker.shouldHandle(requestCode, resultCode, imageData)) {
            val images =
                ImagePicker.getImages(imageData)
            if (images.size > 0) {
                albumImportMediaItemsViewModel.enqueueImport(images, true)
            }
        }
    }

    /**
     * Reads albumId before onViewCreated uses it. requireArguments throws if the fragment has no
     * arguments, as is the case when it comes from newInstance. The method also empties the
     * AppUtils media files directory every time the view is created.
     */
    public override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_gallery, container, false)
        albumId = requireArguments().getInt("albumId")
        AppUtils.clearDirectory(AppUtils.getMediaFilesDir())
        val irrLayout =
            rootView.findViewById<IrrLayout>(R.id.mIrrLayout)
        return rootView
    }

    /**
     * Cancels each task that was ever started; a null field means that kind of task never ran in
     * this fragment.
     */
    override fun onDestroy() {
        super.onDestroy()

        // stop worker
        if (exportTask != null) {
            exportTask!!.cancel(true)
        }
        if (shareTask != null) {
            shareTask!!.cancel(true)
        }
        if (deleteTask != null) {
            deleteTask!!.cancel(true)
        }
    }

    public override fun onDestroyView() {
        (activity as MainNavActivity?)!!.setupDrawerToggle(null)
        super.onDestroyView()
    }

    /**
     * Makes the root view focusable and focused so it receives key events. The listener consumes
     * only the release of the back key while the adapter is in selection mode, which leaves edit
     * mode. Every other key, including back outside selection mode, returns false and falls
     * through to normal handling.
     */
    public override fun onResume() {
        super.onResume()
        requireView().isFocusableInTouchMode = true
        requireView().requestFocus()
        requireView().setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP &&
                keyCode == KeyEvent.KEYCODE_BACK
            ) {
                if (adapter.isInSelectionMode()) {
                    exitEditMode()
                    return@setOnKeyListener true
                }
            }
            false
        }
    }

    /**
     * Wires the screen in order: ad unit ids, toolbar listeners, grid and adapter, import
     * observer, first-run tutorial, album and media observers, private cloud indicator, and
     * finally the recovery prompt and banner. The adapter must exist before the album observer
     * calls adapter.setAlbum.
     */
    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The ad unit ids come first because the menu listeners and loadBannerAd below read them.
        importItemsInterstitialAdUnitId = "YOUR_IMPORT_ITEMS_INTERSTITIAL_AD_UNIT_ID"
        exportItemsInterstitialAdUnitId = "YOUR_EXPORT_ITEMS_INTERSTITIAL_AD_UNIT_ID"
        deleteItemsInterstitialAdUnitId = "YOUR_DELETE_ITEMS_INTERSTITIAL_AD_UNIT_ID"
        moveItemsInterstitialAdUnitId = "YOUR_MOVE_ITEMS_INTERSTITIAL_AD_UNIT_ID"
        bannerAdUnitId = "YOUR_BANNER_AD_UNIT_ID"

        requireView().findViewById<Toolbar>(
            ViewIds.mEditToolbar
        )
            .setNavigationOnClickListener(object : View.OnClickListener {
                // The edit toolbar's navigation icon leaves selection mode.
                public override fun onClick(v: View) {
                    exitEditMode()
                }
            })
        requireView().findViewById<Toolbar>(
            ViewIds.mEditToolbar
        )
            .setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
                public override fun onMenuItemClick(item: MenuItem): Boolean {
                    // Collects the distinct original parent folders of the selection for the
                    // export dialog. Any item without a path empties the set, and in that case the
                    // dialog receives an empty set.
                    if (item.itemId == R.id.export) {
                        val selectedItems: Array<MediaItem> = adapter.selectedMedia
                        val originalDirPathsNoDuplicates: MutableSet<String> = HashSet()
                        for (item_ in selectedItems) {
                            // From Android Q onward, the path is matched against each external
                            // storage volume and kept only when its folder relative to that volume
                            // lies under DCIM or Movies for videos, or under DCIM or Pictures for
                            // photos.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                val itemPath: String? = item_.path
                                if (itemPath == null) {
                                    originalDirPathsNoDuplicates.clear()
                                    break
                                }
                                val volumeNames = MediaStore.getExternalVolumeNames(
                                    EvneMexApp.instance
                                )
                                var parentFolderPath: String? = null
                                var externalVolumePath: String? = null
                                for (volumeName in volumeNames) {
                                    externalVolumePath =
                                        if (volumeName == MediaStore.VOLUME_EXTERNAL_PRIMARY) {
                                            // The primary volume resolves to the external storage
                                            // directory; any other volume is built as /storage/
                                            // followed by its name.
                                            Environment.getExternalStorageDirectory().absolutePath
                                        } else {
                                            "/storage/$volumeName"
                                        }
                                    // A case-insensitive contains test; a path on no volume leaves
                                    // parentFolderPath null, and the item is skipped.
                                    if (!itemPath.lowercase(Locale.ROOT).contains(
                                            externalVolumePath!!.lowercase(Locale.ROOT)
                                        )
                                    ) {
                                        continue
                                    }
                                    // Removes the volume prefix plus its separator. For example,
                                    // with volume path /storage/emulated/0 and item
                                    // /storage/emulated/0/DCIM/Camera/a.jpg, this yields
                                    // DCIM/Camera/a.jpg with parent DCIM/Camera, so a photo adds
                                    // /storage/emulated/0/DCIM/Camera.
                                    val pathWithoutVolumePrefix =
                                        itemPath.substring(externalVolumePath!!.length + 1)
                                    parentFolderPath =
                                        File(pathWithoutVolumePrefix).parent
                                    break
                                }
                                if (parentFolderPath == null) {
                                    continue
                                }
                                var isAddedToSet = false
                                // The folder checks are substring matches, so DCIM anywhere in the
                                // relative parent qualifies; a photo under Download fits neither
                                // branch and is left out of the set.
                                if (item_ is VideoItem && (parentFolderPath.contains(
                                        Environment.DIRECTORY_DCIM
                                    ) || parentFolderPath.contains(Environment.DIRECTORY_MOVIES))
                                ) {
                                    isAddedToSet = true
                                } else if (item_ is PhotoItem && (parentFolderPath.contains(
                                        Environment.DIRECTORY_DCIM
                                    ) || parentFolderPath.contains(
                                        Environment.DIRECTORY_PICTURES
                                    ))
                                ) {
                                    isAddedToSet = true
                                }
                                if (isAddedToSet) {
                                    originalDirPathsNoDuplicates.add(File(externalVolumePath!!, parentFolderPath).absolutePath)
                                }
                            } else {
                                // Before Q, the parent directory of any non-null path is taken as
                                // it is, with no folder filtering.
                                val path: String? = item_.path
                                if (path != null) {
                                    originalDirPathsNoDuplicates.add(File(path).parent)
                                }
                            }
                            // This check applies to both branches; on older versions it is what
                            // empties the set when a path is missing.
                            if (item_.path == null) {
                                originalDirPathsNoDuplicates.clear()
                                break
                            }
                        }
                        val selectExportDirDialog = ExportMediaItemsDialog()
                        val args = Bundle()
                        // The HashSet is passed as Serializable; duplicates collapse, so five
                        // photos from one folder give one entry.
                        args.putSerializable(
                            "KEY_ORIGINAL_DIR_PATHS_NO_DUPLICATES",
                            originalDirPathsNoDuplicates as Serializable?
                        )
                        selectExportDirDialog.setArguments(args)
                        selectExportDirDialog.show(childFragmentManager, null)

                        // The export interstitial loads while the user picks a destination.
                        loadInterstitialAd(exportItemsInterstitialAdUnitId)

                        return true
                    } else if (item.itemId == R.id.delete) {
                        showDeleteConfirmation()
                        return true
                    } else if (item.itemId == R.id.share) {
                        // Sharing starts immediately, with no confirmation dialog and no
                        // interstitial load.
                        startShareTask()
                        return true
                    } else if (item.itemId == R.id.move) {
                        showMoveMediaDialog()
                        return true
                    }
                    return false
                }
            })
        // The normal menu is inflated once here; the private cloud observer later toggles the
        // visibility of its two cloud items.
        requireView().findViewById<Toolbar>(
            ViewIds.mNormalToolbar
        ).inflateMenu(R.menu.gallery_grid_normal_menu)
        requireView().findViewById<Toolbar>(
            ViewIds.mNormalToolbar
        )
            .setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
                public override fun onMenuItemClick(item: MenuItem): Boolean {
                    return when (item.itemId) {
                        R.id.camera_menu_item -> {
                            val cameraIntent = Intent(
                                activity,
                                MyCameraActivity::class.java
                            )
                            cameraIntent.putExtra("albumId", albumId)
                            startActivity(cameraIntent)
                            true
                        }
                        R.id.gallery_menu_item -> {
                            val imagePicker: ImagePicker =
                                ImagePicker.create(this@GalleryFragment)
                            imagePicker.showCamera(false)
                            imagePicker.folderMode(true)
                            imagePicker.includeVideo(true)
                            imagePicker.imageLoader(ImagePickerLoader()) //custom image loader
                            imagePicker.toolbarFolderTitle(getString(R.string.import_from_gallery))
                            imagePicker.start() //start image picker activity with request code

                            // The import interstitial is shown later by ImportProgressObserver
                            // once every import work item has finished.
                            loadInterstitialAd(importItemsInterstitialAdUnitId)

                            true
                        }
                        R.id.sort_menu_item -> {
                            showSortItemsDialog()
                            true
                        }
                        R.id.private_cloud_item_off -> {
                            val bundle = Bundle()
                            firebaseAnalytics.logEvent("cloud_off_click", bundle)
                            val privateCloudIntent = Intent(
                                activity,
                                PrivateCloudActivity::class.java
                            )
                            startActivity(privateCloudIntent)
                            true
                        }
                        else -> false
                    }
                }
            })
        // Span count by orientation and device: a portrait phone gets 3, a portrait tablet 5, a
        // landscape phone 5 and a landscape tablet 7.
        val isTablet = resources.getBoolean(R.bool.isTablet)
        val spanCount: Int
        spanCount =
            if (requireActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (!isTablet) 3 else 5
            } else {
                if (isTablet) 7 else 5
            }
        requireView().findViewById<RecyclerView>(ViewIds.mRecyclerView)
            .setLayoutManager(GridLayoutManager(getActivity(), spanCount))
        // The spacing is 1.5 dp in pixels, truncated by toInt; at density 3 that is 4.5, so 4 px.
        gridSpacingDecoration = GridSpacingDecoration(
            spanCount, TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1.5f, resources
                    .displayMetrics
            ).toInt(),
            false
        )
        requireView().findViewById<RecyclerView>(ViewIds.mRecyclerView)
            .addItemDecoration(gridSpacingDecoration)
        val animator =
            requireView().findViewById<RecyclerView>(ViewIds.mRecyclerView)
                .getItemAnimator()
        if (animator is SimpleItemAnimator) {
            // Turning off change animations lets changed items rebind in place without the default
            // crossfade.
            animator.setSupportsChangeAnimations(false)
        }
        adapter = MediaAdapter(this, this)
        // Stable ids require the adapter to return a consistent id for each item from getItemId.
        adapter.setHasStableIds(true)
        requireView().findViewById<RecyclerView>(ViewIds.mRecyclerView)
            .setAdapter(adapter)
        // Drag selection works on the same adapter the grid shows and stays idle until
        // onItemLongPressed activates it.
        dragSelectTouchListener = DragSelectTouchListener.create(requireContext(), adapter, null)
        requireView().findViewById<RecyclerView>(ViewIds.mRecyclerView)
            .addOnItemTouchListener(dragSelectTouchListener)
        val importViewModelFactory = ImportViewModelFactory(albumId)
        // The factory carries albumId, so this fragment's import view model is built for its own
        // album.
        albumImportMediaItemsViewModel = ViewModelProvider(this, importViewModelFactory).get(ImportViewModel::class.java)
        albumImportMediaItemsViewModel.importWorkInfo.observe(viewLifecycleOwner, ImportProgressObserver())
        val sharedPref = EvneMexApp.instance
            .getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        val didShowFeature =
            sharedPref.getBoolean("did_show_import_and_camera_features", false)
        // Only onSequenceFinish stores the flag; if the sequence is cancelled, the flag stays
        // false and the tutorial runs again the next time the view is created.
        if (!didShowFeature) {
            // Show introductory tutorial views
            viewLifecycleOwner.lifecycleScope.launch {
                // Waits one second in a coroutine tied to the view before looking up the menu item
                // views; the coroutine is cancelled if the view is destroyed first.
                delay(1000)
                val sequence = TapTargetSequence(requireActivity())
                // Cancelling one target moves on to the next one instead of ending the whole
                // sequence.
                sequence.continueOnCancel(true)

                val importFromGalleryTooltipView = TapTarget.forView(
                    requireView().findViewById<Toolbar>(ViewIds.mNormalToolbar)
                        .findViewById<View>(R.id.gallery_menu_item),
                    getString(R.string.import_from_gallery),
                    getString(R.string.import_from_gallery_desc)
                ).apply {
                    outerCircleColor(R.color.accent)
                    outerCircleAlpha(0.96f)
                    titleTextColor(R.color.white)
                    titleTextSize(20)
                    descriptionTextColor(R.color.white)
                    descriptionTextSize(16)
                    textColor(R.color.white)
                    targetCircleColor(R.color.white)
                    textTypeface(Typeface.SANS_SERIF)
                    dimColor(android.R.color.black)
                    drawShadow(true)
                    cancelable(true)
                    tintTarget(true)
                    transparentTarget(false)
                    targetRadius(60)
                }

                val openCameraFromGalleryTooltipView = TapTarget.forView(
                    requireView().findViewById<Toolbar>(ViewIds.mNormalToolbar)
                        .findViewById<View>(R.id.camera_menu_item),
                    getString(R.string.private_camera),
                    getString(R.string.private_camera_desc)
                ).apply {
                    outerCircleColor(R.color.accent)
                    outerCircleAlpha(0.96f)
                    titleTextColor(R.color.white)
                    titleTextSize(20)
                    descriptionTextColor(R.color.white)
                    descriptionTextSize(16)
                    textColor(R.color.white)
                    targetCircleColor(R.color.white)
                    textTypeface(Typeface.SANS_SERIF)
                    dimColor(android.R.color.black)
                    drawShadow(true)
                    cancelable(true)
                    tintTarget(true)
                    transparentTarget(false)
                    targetRadius(60)
                }

                sequence.targets(
                    *arrayOf(
                        importFromGalleryTooltipView,
                        openCameraFromGalleryTooltipView
                    )
                )
                sequence.listener(object : TapTargetSequence.Listener {
                    override fun onSequenceCanceled(lastTarget: TapTarget) {}
                    override fun onSequenceFinish() {
                        sharedPref.edit().putBoolean("did_show_import_and_camera_features", true).apply()
                    }

                    override fun onSequenceStep(lastTarget: TapTarget, displayed: Boolean) {}
                })
                sequence.start()
            }
        }

        // Initialize the ViewModel
        albumsViewModel = ViewModelProvider(this).get(AlbumsViewModel::class.java)
        albumsViewModel.loadAlbums()
        // Each non-null album emission retitles the toolbar (the photos string for the main album,
        // the album's name otherwise), records the analytics screen, hands the toolbar to the
        // drawer toggle, and points both the adapter and AlbumMediaItemsViewModel at that album.
        albumsViewModel.getAlbum(albumId).observe(viewLifecycleOwner, object : Observer<Album?> {
            public override fun onChanged(album: Album?) {
                if (album == null) return
                if (album.isMainAlbum) {
                    requireView().findViewById<Toolbar>(
                        ViewIds.mNormalToolbar
                    ).title = getString(R.string.photos)
                    firebaseAnalytics.setCurrentScreen(requireActivity(), "Photos", "Photos")
                } else {
                    requireView().findViewById<Toolbar>(
                        ViewIds.mNormalToolbar
                    ).title = album.name
                    firebaseAnalytics.setCurrentScreen(requireActivity(), "Album", "Album")
                }
                (activity as MainNavActivity?)!!.setupDrawerToggle(
                    requireView().findViewById<View>(
                        ViewIds.mNormalToolbar
                    ) as Toolbar
                )

                adapter.setAlbum(album)
                // A ViewModelProvider scoped to this fragment returns the same
                // AlbumMediaItemsViewModel on later emissions, so setAlbum updates the existing
                // instance.
                albumMediaItemsViewModel =
                    ViewModelProvider(
                        this@GalleryFragment,
                        AlbumMediaItemsViewModelFactory(EvneMexApp.instance)
                    )
                        .get(AlbumMediaItemsViewModel::class.java)
                albumMediaItemsViewModel.setAlbum(album)
                albumMediaItemsViewModel.mediaItems.observe(viewLifecycleOwner, object : Observer<List<MediaItem?>?> {
                    public override fun onChanged(mediaItems: List<MediaItem?>?) {
                        // A null or empty list swaps the grid for the empty-state layout without
                        // touching the adapter; a non-empty list replaces the adapter's items and
                        // redraws all of them.
                        if (mediaItems == null || mediaItems.size == 0) {
                            requireView().findViewById<View>(ViewIds.mNoPicsVidsLayout).visibility =
                                View.VISIBLE
                            requireView().findViewById<View>(ViewIds.mRecyclerView).visibility =
                                View.GONE
                        } else {
                            requireView().findViewById<View>(ViewIds.mNoPicsVidsLayout).visibility =
                                View.GONE
                            requireView().findViewById<View>(ViewIds.mRecyclerView).visibility =
                                View.VISIBLE
                            adapter.setMediaItems(mediaItems)
                            adapter.notifyDataSetChanged()
                        }
                    }
                })
            }
        })
        // Wraps the KEY_PRIVATE_CLOUD_ENABLED preference, which defaults to false, as LiveData so
        // the menu follows changes while the view lives.
        privateCloudPreference = BooleanPreferenceLiveData(
            sharedPref, "KEY_PRIVATE_CLOUD_ENABLED", false
        )
        privateCloudPreference.observe(viewLifecycleOwner, object : Observer<Boolean?> {
            public override fun onChanged(isPrivateCloudEnabled: Boolean?) {
                // In the fake vault, preference changes are ignored and the menu keeps its
                // current state.
                if (EvneMexApp.instance.isFakeVaultActive) return
                // When the preference is true, only the "on" item is visible, with a custom action
                // view that opens PrivateCloudActivity and shows sync status. When it is false,
                // only the "off" item is visible, and its tap is handled by the normal menu
                // listener.
                if (isPrivateCloudEnabled == true) {
                    requireView().findViewById<Toolbar>(
                        ViewIds.mNormalToolbar
                    )
                        .menu.findItem(R.id.private_cloud_item_off).isVisible = false
                    requireView().findViewById<Toolbar>(
                        ViewIds.mNormalToolbar
                    )
                        .menu.findItem(R.id.private_cloud_item_on).isVisible = true
                    val privateCloudActionView =
                        requireView().findViewById<Toolbar>(ViewIds.mNormalToolbar)
                            .menu.findItem(R.id.private_cloud_item_on).getActionView()
                    // A click on the action view opens PrivateCloudActivity directly, without the
                    // analytics event that the "off" item logs.
                    privateCloudActionView.setOnClickListener(
                        object : View.OnClickListener {
                            public override fun onClick(v: View) {
                                val privateCloudIntent = Intent(
                                    activity,
                                    PrivateCloudActivity::class.java
                                )
                                startActivity(privateCloudIntent)
                            }
                        })
                    privateCloudActionImg = privateCloudActionView.findViewById(R.id.mPrivateCloudActionImg)
                    // Both animations are loaded once per preference emission; the identity checks
                    // below compare against these instances, so an animation already running is
                    // not restarted on every WorkInfo update.
                    val uploadAnimation =
                        AnimationUtils.loadAnimation(
                            activity,
                            R.anim.upload_file_animation
                        )
                    val downloadAnimation =
                        AnimationUtils.loadAnimation(
                            activity,
                            R.anim.download_file_animation
                        )
                    // Observes all work tagged KEY_MEDIA_SYNC_WORK and maps its combined state
                    // onto the cloud icon.
                    WorkManager.getInstance(requireContext())
                        .getWorkInfosByTagLiveData("KEY_MEDIA_SYNC_WORK")
                        .observe(viewLifecycleOwner, object : Observer<List<WorkInfo>?> {
                            public override fun onChanged(workInfoList: List<WorkInfo>?) {
                                var isQueued: Boolean
                                var isUploading: Boolean
                                // With no sync work at all, the icon shows done and any animation
                                // is removed.
                                if (workInfoList == null || workInfoList.isEmpty()) {
                                    privateCloudActionImg.setImageResource(R.drawable.ic_round_done_custom_24px)
                                    privateCloudActionImg.setAnimation(null)
                                    return
                                }
                                var numSuccessful = 0
                                isQueued = false
                                isUploading = false
                                // numSuccessful counts every finished state, including failed and
                                // cancelled. Only running or blocked work sets isQueued, and
                                // running or blocked work tagged KEY_MEDIA_SYNC_WORK's upload tag
                                // also sets isUploading. Enqueued work sets neither flag.
                                for (workInfo in workInfoList) {
                                    val state = workInfo.state
                                    if (state.isFinished) {
                                        numSuccessful += 1
                                    } else if (workInfo.state == WorkInfo.State.RUNNING || workInfo.state == WorkInfo.State.BLOCKED) {
                                        if (workInfo.tags.contains("KEY_UPLOAD_MEDIA_WORK")) {
                                            isUploading = true
                                            isQueued = true
                                        } else {
                                            isQueued = true
                                        }
                                    }
                                }
                                // Example: one succeeded, one running upload-tagged and one
                                // enqueued item give 1 of 3 finished, queued and uploading, so the
                                // upload arrow animates. If the running item lacked the upload
                                // tag, the download arrow would show instead; with only enqueued
                                // work left, the sync icon shows.
                                if (numSuccessful == workInfoList.size) {
                                    privateCloudActionImg.setImageResource(R.drawable.ic_round_done_custom_24px)
                                    privateCloudActionImg.setAnimation(null)
                                } else if (isQueued) {
                                    if (isUploading) {
                                        privateCloudActionImg.setImageResource(R.drawable.ic_menu_upload_arrow)
                                        if (privateCloudActionImg.getAnimation() !== uploadAnimation) privateCloudActionImg.startAnimation(
                                            uploadAnimation
                                        )
                                    } else {
                                        privateCloudActionImg.setImageResource(R.drawable.ic_menu_download_arrow)
                                        if (privateCloudActionImg.getAnimation() !== downloadAnimation) privateCloudActionImg.startAnimation(
                                            downloadAnimation
                                        )
                                    }
                                } else {
                                    privateCloudActionImg.setImageResource(R.drawable.ic_round_custom_sync_24px)
                                    privateCloudActionImg.setAnimation(null)
                                }
                            }
                        })
                } else {
                    requireView().findViewById<Toolbar>(
                        ViewIds.mNormalToolbar
                    )
                        .menu.findItem(R.id.private_cloud_item_off).isVisible = true
                    requireView().findViewById<Toolbar>(
                        ViewIds.mNormalToolbar
                    )
                        .menu.findItem(R.id.private_cloud_item_on).isVisible = false
                }
            }
        })
        // These run last, after the toolbar and grid exist; loadBannerAd needs the ad container
        // and the view lifecycle.
        maybeShowVaultRecoveryDialog()
        loadBannerAd()
    }

    /**
     * Mirrors the import WorkInfo list onto the shared progress layout: no work hides the layout,
     * and any work shows it with the importing texts. Failures are inspected item by item. When
     * every item has finished, the work is pruned and either the review flow or the interstitial
     * follows. Otherwise the counters show finished against total.
     */
    private inner class ImportProgressObserver : Observer<List<WorkInfo>> {
        public override fun onChanged(workInfoList: List<WorkInfo>?) {
            if (workInfoList == null || workInfoList.isEmpty()) {
                requireView().findViewById<LinearLayout>(ViewIds.mProgressLayout)
                    .visibility = View.GONE
                requireView().findViewById<TextView>(ViewIds.mImportingTxt)
                    .visibility = View.GONE
                requireView().findViewById<TextView>(ViewIds.mEncryptFilesTxt)
                    .visibility = View.GONE
                return
            }
            requireView().findViewById<LinearLayout>(ViewIds.mProgressLayout)
                .visibility = View.VISIBLE
            requireView().findViewById<TextView>(ViewIds.mImportingTxt)
                .visibility = View.VISIBLE
            requireView().findViewById<TextView>(ViewIds.mEncryptFilesTxt)
                .visibility = View.VISIBLE
            var workCompleted = 0
            for (info in workInfoList) {
                // Check if any import work has failed. If any has, halt the current import work,
                // and display an error.
                if (info.state === WorkInfo.State.FAILED) {
                    // Occurs when there is no space on the device to import a file
                    if (info.outputData.getBoolean("KEY_ERROR_NO_SPACE", false)) {
                        // A no-space failure stops the whole import: cancel, prune and break out,
                        // leaving workCompleted at whatever partial count it had reached.
                        Toast.makeText(
                            EvneMexApp.instance, "No space in device! Import failed.",
                            Toast.LENGTH_LONG
                        ).show()
                        albumImportMediaItemsViewModel.cancelImport()
                        albumImportMediaItemsViewModel.pruneImportWork()
                        break
                    } else if (info.outputData.getBoolean("KEY_ERROR_FILE_ENCRYPTION_NULL", false)) {
                        // An encryption failure cancels and prunes just like the no-space case,
                        // but without any toast.
                        albumImportMediaItemsViewModel.cancelImport()
                        albumImportMediaItemsViewModel.pruneImportWork()
                        break
                    }
                    // Any other failure only reports its URI and message and prunes; the loop
                    // continues, and this item still counts as finished below.
                    val errMsg = info.outputData.getString("KEY_ERROR_MSG")
                    val uri = info.outputData.getString("KEY_IMAGE_URI")
                    Toast.makeText(
                        EvneMexApp.instance,
                        String.format("Importing %s failed because %s", uri, errMsg),
                        Toast.LENGTH_LONG
                    ).show()
                    albumImportMediaItemsViewModel.pruneImportWork()
                }
                // isFinished is true for succeeded, failed and cancelled work, so failed imports
                // still count toward completion.
                if (info.state.isFinished) {
                    workCompleted += 1
                }
            }
            // After a break, workCompleted covers only the items checked before it.
            if (workCompleted == workInfoList.size) {
                albumImportMediaItemsViewModel.pruneImportWork()
                // The should_show_rate_card flag chooses between requesting the in-app review and
                // showing the interstitial; the review listener shows the interstitial itself once
                // the flow ends.
                if (remoteConfig.getBoolean("should_show_rate_card")) {
                    // Create ReviewManager instance
                    val reviewManager = ReviewManagerFactory.create(requireActivity())
                    val request =
                        reviewManager.requestReviewFlow()
                    request.addOnCompleteListener(ReviewRequestListener(reviewManager))
                } else {
                    interstitialAd?.show(requireActivity())
                }
            } else {
                // For example, 3 finished out of 10 sets the two texts to "3" and "10".
                requireView().findViewById<TextView>(ViewIds.mCurrentProgressItemTxt)
                    .text = workCompleted.toString()
                requireView().findViewById<TextView>(ViewIds.mTotalProgressItemTxt)
                    .text = workInfoList.size.toString()
            }
        }

        /**
         * Whatever happens, the interstitial is offered at the end: after the review flow
         * completes when the request succeeded and a view exists, or straight away otherwise. Each
         * show happens only while the fragment is added.
         */
        private inner class ReviewRequestListener(private val reviewManager: ReviewManager) : com.google.android.gms.tasks.OnCompleteListener<ReviewInfo> {
            override fun onComplete(request: Task<ReviewInfo>) {
                if (request.isSuccessful) {
                    // We got the ReviewInfo object
                    val reviewInfo: ReviewInfo = request.result
                    if (view != null) {
                        // Launched in the view's lifecycle scope, so it is dropped if the view is
                        // destroyed first.
                        viewLifecycleOwner.lifecycleScope.launch {

                            // Launch the in-app review flow
                            val flow = reviewManager.launchReviewFlow(
                                requireActivity(),
                                reviewInfo
                            )
                            flow.addOnCompleteListener(object :
                                com.google.android.gms.tasks.OnCompleteListener<Void> {
                                override fun onComplete(task: Task<Void>) {
                                    // The flow has finished; continue regardless of its outcome.
                                    // - LOG User has opened rating
                                    val bundle = Bundle()
                                    // Logged whenever the flow completes; the review API's
                                    // completion does not reveal whether the user actually rated.
                                    firebaseAnalytics.logEvent("user_rating", bundle)
                                    if (isAdded) {
                                        interstitialAd?.show(requireActivity())
                                    }
                                }
                            })
                        }
                    } else {
                        if (isAdded) {
                            interstitialAd?.show(requireActivity())
                        }
                    }
                } else {
                    // There was some problem, continue regardless of the result.
                    if (isAdded) {
                        interstitialAd?.show(requireActivity())
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Returns a fragment with no arguments. Because onCreateView calls requireArguments for
         * albumId, arguments must be set before the view is created.
         */
        fun newInstance(): GalleryFragment {
            return GalleryFragment()
        }
    }

    /**
     * Passed by showVaultRecoveryDialog to createRecoveryKey; its onComplete has no body, so that
     * path shows no toast and logs no event, unlike the 1001 branch of onActivityResult2.
     */
    class AccountRecoveryCallback : OnCompleteListener {
        public override fun onComplete() {}
    }

    /**
     * Runs at construction, before any lifecycle callback, and assigns the two analytics and
     * config vals declared near the top.
     */
    init {
        firebaseAnalytics = FirebaseAnalytics.getInstance(EvneMexApp.instance)
        remoteConfig = FirebaseRemoteConfig.getInstance()
    }
}
