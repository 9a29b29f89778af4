package com.evnemex.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.evnemex.data.AppDatabase
import com.evnemex.model.Album
import com.evnemex.model.MediaItem
import com.evnemex.repository.AlbumMediaRepository
import com.evnemex.repository.PhotoRepository
import com.evnemex.repository.VideoItemsRepository

/**
 * The photos and videos of the album last set, merged and sorted by that album's sort settings;
 * setting the album again (e.g. with new sort settings) rebuilds the list.
 */
class AlbumMediaItemsViewModel(application: Application) : AndroidViewModel(application) {
    private val album = MutableLiveData<Album>()

    /**
     * Nothing emits until setAlbum is first called; setting a new album drops the previous album's
     * query for the new one.
     */
    val mediaItems: LiveData<List<MediaItem>> = Transformations.switchMap(album) {
        val database = AppDatabase.getInstance(getApplication())
        AlbumMediaRepository(PhotoRepository(database.photoDao()), VideoItemsRepository(database.videoDao()))
            .getMediaItems(it)
    }

    fun setAlbum(album: Album) {
        // Must be called on the main thread. Every call, even with an equal album, builds a new
        // query.
        this.album.value = album
    }
}
