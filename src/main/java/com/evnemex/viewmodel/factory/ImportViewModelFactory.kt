package com.evnemex.viewmodel.factory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.evnemex.viewmodel.ImportViewModel

/**
 * Makes the ImportViewModel of one album (its imports are tracked per album).
 */
class ImportViewModelFactory(private val albumId: Int) : ViewModelProvider.Factory {
    /**
     * modelClass is ignored; the album is fixed per factory, so each album needs its own factory
     * and ViewModel key.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = ImportViewModel(albumId) as T
}
