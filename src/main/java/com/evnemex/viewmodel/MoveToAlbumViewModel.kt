package com.evnemex.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import com.evnemex.data.AppDatabase
import com.evnemex.model.AlbumAndRecentPhoto
import com.evnemex.repository.AlbumRepository

/**
 * The albums that items can be moved to: all but the one they are in; loadAlbums must run first.
 */
class MoveToAlbumViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var albums: LiveData<MutableList<AlbumAndRecentPhoto?>>

    fun getAlbums(): LiveData<MutableList<AlbumAndRecentPhoto?>> = albums

    fun loadAlbums(sourceAlbumId: Int) {
        // Only the first sourceAlbumId counts; later calls with another id keep the first list.
        // getAlbums before this throws.
        if (!this::albums.isInitialized) {
            val repository = AlbumRepository(AppDatabase.getInstance(getApplication()).albumDao())
            albums = Transformations.map(repository.getAlbumsExcept(sourceAlbumId)) {
                // Copied on every emission, so the caller may change its list without touching the
                // query's result.
                it.toMutableList<AlbumAndRecentPhoto?>()
            }
        }
    }
}
