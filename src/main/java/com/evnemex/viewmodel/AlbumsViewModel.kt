/*
 * Lazily builds an AlbumRepository from the app database and caches its non-main albums LiveData.
 * loadAlbums must run before getAlbums or getAlbum, because both read lateinit fields that throw
 * UninitializedPropertyAccessException until it has.
 */
package com.evnemex.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.evnemex.data.AppDatabase
import com.evnemex.model.Album
import com.evnemex.model.AlbumAndRecentPhoto
import com.evnemex.repository.AlbumRepository

class AlbumsViewModel constructor(application: Application) : AndroidViewModel(application) {
    private lateinit var albums : LiveData<List<AlbumAndRecentPhoto>>

    private lateinit var albumsRepository: AlbumRepository

    fun getAlbums() : LiveData<List<AlbumAndRecentPhoto>> = albums

    /**
     * Repeat calls keep the same repository and LiveData, so observers keep receiving from one
     * source.
     */
    fun loadAlbums() {
        if(!this::albumsRepository.isInitialized) {
            albumsRepository = AlbumRepository(AppDatabase.getInstance(getApplication()).albumDao())
        }

        if(!this::albums.isInitialized) {
            albums = albumsRepository.getNonMainAlbums()
        }
    }

    fun getAlbum(albumId: Int) : LiveData<Album> {
        return albumsRepository.getAlbumById(albumId)
    }
}
