/*
 * Thin wrapper over VideoDao that returns an album's videos, selected by album id, either as a
 * plain list or as LiveData.
 */
package com.evnemex.repository

import androidx.lifecycle.LiveData
import com.evnemex.dao.VideoDao
import com.evnemex.model.VideoItem

class VideoItemsRepository constructor(
        private val videoMediaItemDao: VideoDao
) {
    fun getVideoItems(albumId: Int): List<VideoItem> {
        return videoMediaItemDao.getVideosByAlbum(albumId)
    }

    fun getVideoItemsLiveData(albumId: Int): LiveData<List<VideoItem>> {
        return videoMediaItemDao.getVideosByAlbumLive(albumId)
    }
}
