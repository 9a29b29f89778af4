package com.evnemex

import com.evnemex.secret.calculator.R

/**
 * The ids of the views that the screens look up, the same values as R.id (EditPhotoActivity
 * registers clicks through these and dispatches on R.id).
 */
object ViewIds {
    const val addSharedFilesToTxtView = R.id.addSharedFilesToTxtView
    const val mRecyclerView = R.id.mRecyclerView
    const val createAlbum = R.id.createAlbum
}
