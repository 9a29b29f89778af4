package com.evnemex

import com.evnemex.secret.calculator.R

/**
 * The ids of the views that the screens look up, the same values as R.id (EditPhotoActivity
 * registers clicks through these and dispatches on R.id).
 */
object ViewIds {
    // viewer (GalleryPagerDialogFragment) and slideshow settings
    const val currentCountView = R.id.currentCountView
    /**
     * Each entry is a const val of an R.id field, so R.id fields must be compile-time constants,
     * as in an application module. Removing or renaming an id in a layout breaks this file at
     * compile time.
     */
    const val decryptFilesTxt = R.id.decryptFilesTxt
    const val deleteImageView = R.id.deleteImageView
    const val deleteProgressBar = R.id.deleteProgressBar
    const val deleteProgressHint = R.id.deleteProgressHint
    const val editImageView = R.id.editImageView
    const val exportingTxt = R.id.exportingTxt
    const val moveImageView = R.id.moveImageView
    const val originalDirsImageView = R.id.originalDirsImageView
    const val pagerEditMenuLayout = R.id.pagerEditMenuLayout
    const val progressLayout = R.id.progressLayout
    const val shareImageView = R.id.shareImageView
    const val shareProgressBar = R.id.shareProgressBar
    const val shareProgressHint = R.id.shareProgressHint
    const val slideshowIntervalLayout = R.id.slideshowIntervalLayout
    const val slideshowIntervalSeconds = R.id.slideshowIntervalSeconds
    const val slideshowIntervalSecondsNumTxtView = R.id.slideshowIntervalSecondsNumTxtView
    const val slideshowOrderLayout = R.id.slideshowOrderLayout
    const val slideshowOrderTxtView = R.id.slideshowOrderTxtView
    /**
     * toolbar, mToolbar, mNormalToolbar and mEditToolbar are different ids. findViewById returns
     * null for an id that the inflated layout does not declare.
     */
    const val toolbar = R.id.toolbar
    const val toolbarLayout = R.id.toolbarLayout
    const val totalCountView = R.id.totalCountView
    const val viewPager = R.id.viewPager
    const val scrollView = R.id.scrollView
    const val imagePickerSection = R.id.imagePickerSection
    const val dragSelectRecyclerViewSection = R.id.dragSelectRecyclerViewSection
    const val facebookConcealSection = R.id.facebookConcealSection
    const val photoViewSection = R.id.photoViewSection
    const val firebaseSection = R.id.firebaseSection
    const val appIntroSection = R.id.appIntroSection
    const val apacheCommonsSection = R.id.apacheCommonsSection
    const val patternLockViewSection = R.id.patternLockViewSection
    const val pinLockViewSection = R.id.pinLockViewSection
    const val tapTargetViewSection = R.id.tapTargetViewSection
    const val glideSection = R.id.glideSection
    // albums and album grid (AlbumsFragment, GalleryFragment, their dialogs)
    const val ad_view_container = R.id.ad_view_container
    const val createAlbumButtonId = R.id.createAlbumButtonId
    const val fieldSortSegmentedControl = R.id.fieldSortSegmentedControl
    const val mAppBarLayout = R.id.mAppBarLayout
    const val mCurrentProgressItemTxt = R.id.mCurrentProgressItemTxt
    const val mDecryptFilesTxt = R.id.mDecryptFilesTxt
    const val mDeleteFilesTxt = R.id.mDeleteFilesTxt
    const val mDeletingTxt = R.id.mDeletingTxt
    const val mEditToolbar = R.id.mEditToolbar
    const val mEncryptFilesTxt = R.id.mEncryptFilesTxt
    const val mExportingTxt = R.id.mExportingTxt
    const val mImportingTxt = R.id.mImportingTxt
    const val mNoPicsVidsLayout = R.id.mNoPicsVidsLayout
    const val mNormalToolbar = R.id.mNormalToolbar
    const val mProgressLayout = R.id.mProgressLayout
    const val mRecyclerView = R.id.mRecyclerView
    const val mShareFilesTxt = R.id.mShareFilesTxt
    const val mSharingTxt = R.id.mSharingTxt
    const val mTotalProgressItemTxt = R.id.mTotalProgressItemTxt
    const val noAlbumsLayout = R.id.noAlbumsLayout
    const val orderSortSegmentControl = R.id.orderSortSegmentControl
    /**
     * recyclerView, recyclerViewId and mRecyclerView are three separate ids. Use the one declared
     * in the layout being searched.
     */
    const val recyclerView = R.id.recyclerView
    const val recyclerViewId = R.id.recyclerViewId
    const val sortConfirmButtonId = R.id.sortConfirmButtonId
    const val sortFieldSegmentedControlId = R.id.sortFieldSegmentedControlId
    const val sortOrderSegmentedControlId = R.id.sortOrderSegmentedControlId
    const val camera = R.id.camera
    const val camera_mode_switcher_rv = R.id.camera_mode_switcher_rv
    const val camera_mode_switcher_layout = R.id.camera_mode_switcher_layout
    const val capture_button = R.id.capture_button
    const val capture_effect_overlay_layout = R.id.capture_effect_overlay_layout
    const val chronometer = R.id.chronometer
    const val flash_camera_button = R.id.flash_camera_button
    const val flip_camera_button = R.id.flip_camera_button
    const val loadingLayout = R.id.loadingLayout
    const val zoomSlider = R.id.zoomSlider
    const val zoomSliderLayout = R.id.zoomSliderLayout
    const val imgUndo = R.id.imgUndo
    const val imgPencil = R.id.imgPencil
    const val imgText = R.id.imgText
    const val imgCropper = R.id.imgCropper
    const val imgEmoji = R.id.imgEmoji
    const val imgFilter = R.id.imgFilter
    const val mToolbar = R.id.mToolbar
    const val photoEditorView = R.id.photoEditorView
    const val rootLayout = R.id.rootLayout
    const val rvFilterView = R.id.rvFilterView
    const val cropImageView = R.id.cropImageView
    const val flipHorizontalButton = R.id.flipHorizontalButton
    const val flipVerticalButton = R.id.flipVerticalButton
    const val rotateButton = R.id.rotateButton
    const val cropButton = R.id.cropButton
    const val addSharedFilesToTxtView = R.id.addSharedFilesToTxtView
    const val createAlbum = R.id.createAlbum
}
