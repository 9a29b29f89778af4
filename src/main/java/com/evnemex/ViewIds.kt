package com.evnemex

import com.evnemex.secret.calculator.R

/**
 * The ids of the views that the screens look up, the same values as R.id (EditPhotoActivity
 * registers clicks through these and dispatches on R.id).
 */
object ViewIds {
    // area C2: viewer (GalleryPagerDialogFragment) and slideshow settings
    const val currentCountView = R.id.currentCountView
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
    const val toolbar = R.id.toolbar
    const val toolbarLayout = R.id.toolbarLayout
    const val totalCountView = R.id.totalCountView
    const val viewPager = R.id.viewPager
}
