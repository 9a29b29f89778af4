package com.evnemex.viewmodel.factory

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.evnemex.viewmodel.AlbumMediaItemsViewModel

/**
 * Makes the AlbumMediaItemsViewModel that lists an album's items.
 */
class AlbumMediaItemsViewModelFactory(private val application: Application) : ViewModelProvider.Factory {
    /**
     * modelClass is ignored and this always builds an AlbumMediaItemsViewModel; asking for any
     * other class fails at the caller's cast.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = AlbumMediaItemsViewModel(application) as T
}
