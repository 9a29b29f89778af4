package com.evnemex

import com.evnemex.secret.calculator.R

/**
 * The ids of the views that the screens look up, the same values as R.id (EditPhotoActivity
 * registers clicks through these and dispatches on R.id).
 */
object ViewIds {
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
}
