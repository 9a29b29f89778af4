package com.evnemex

import com.evnemex.secret.calculator.R

/**
 * The ids of the views that the screens look up, the same values as R.id (EditPhotoActivity
 * registers clicks through these and dispatches on R.id).
 */
object ViewIds {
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
    const val recyclerView = R.id.recyclerView
    const val recyclerViewId = R.id.recyclerViewId
    const val sortConfirmButtonId = R.id.sortConfirmButtonId
    const val sortFieldSegmentedControlId = R.id.sortFieldSegmentedControlId
    const val sortOrderSegmentedControlId = R.id.sortOrderSegmentedControlId
    const val toolbar = R.id.toolbar
}
