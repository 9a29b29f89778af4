package com.evnemex.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.evnemex.data.AppDatabase
import com.evnemex.model.AlbumAndRecentPhoto
import com.evnemex.repository.AlbumRepository

/**
 * All albums, the main one first, for picking where shared items go; loadAlbums must run first.
 */
class AddToAlbumViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var albums: LiveData<List<AlbumAndRecentPhoto>>

    fun albumsLiveData(): LiveData<List<AlbumAndRecentPhoto>> = albums

    fun loadAlbums() {
        // Built once per ViewModel, so a repeat call (e.g. after rotation) keeps the same
        // LiveData. albumsLiveData before this throws.
        if (!this::albums.isInitialized) {
            albums = AlbumRepository(AppDatabase.getInstance(getApplication()).albumDao()).getActiveAlbums()
        }
    }
}
