package com.evnemex.photoeditor.listener

import ja.burhanrashid52.photoeditor.PhotoFilter

/**
 * Told which filter the user picked in the filter strip (FilterAdapter).
 */
interface FilterListener {
    /**
     * Gets the library's PhotoFilter of the entry the user tapped.
     */
    fun onFilterSelected(photoFilter: PhotoFilter)
}
