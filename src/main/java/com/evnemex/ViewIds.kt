package com.evnemex

import com.evnemex.secret.calculator.R

/**
 * The ids of the views that the screens look up, the same values as R.id (EditPhotoActivity
 * registers clicks through these and dispatches on R.id).
 */
object ViewIds {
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
}
