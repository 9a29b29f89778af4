/*
 * Fetches an album's photos from PhotoDao, either as LiveData that follows changes or as a
 * one-time list.
 */
package com.evnemex.repository

import androidx.lifecycle.LiveData
import com.evnemex.dao.PhotoDao
import com.evnemex.model.PhotoItem

class PhotoRepository(private val photoMediaItemDao: PhotoDao) {
    fun getPhotoItems(albumId: Int): LiveData<List<PhotoItem>> {
        return photoMediaItemDao.getPhotosByAlbumLive(albumId)
    }
    fun loadPhotoItems(albumId: Int): List<PhotoItem> {
        return photoMediaItemDao.getPhotosByAlbum(albumId)
    }
}
