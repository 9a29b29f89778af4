/*
 * Exposes three live totals, each adding a photo DAO count to the matching video DAO count: items
 * pending backup, uploaded items, and all stored items. Each getter pairs the two DAO LiveData
 * sources through ZipLiveData.create, using a stateless combiner object that does the addition.
 */
package com.evnemex.repository

import androidx.lifecycle.LiveData
import com.evnemex.dao.PhotoDao
import com.evnemex.dao.VideoDao
import com.evnemex.utils.ZipLiveData

class MediaCountsRepository constructor(
        private val photoMediaItemDao: PhotoDao,
        private val videoMediaItemDao: VideoDao
) {

    /**
     * Sums the photos and videos not backed up yet.
     */
    fun getUnsyncedItemsCount(): LiveData<Int> {
        return ZipLiveData.create(
                photoMediaItemDao.getPendingPhotoCountLive(),
                videoMediaItemDao.getPendingVideoCountLive(),
                UnsyncedCountCombiner)
    }

    /**
     * Sums the photos and videos backed up (SYNCED).
     */
    fun getSyncedItemsCount(): LiveData<Int> {
        return ZipLiveData.create(
                photoMediaItemDao.getPhotoUploadCountLive(),
                videoMediaItemDao.getVideoUploadCountLive(),
                SyncedCountCombiner)
    }

    /**
     * Sums the total photo and video counts regardless of sync state.
     */
    fun getSecuredItemsCount(): LiveData<Int> {
        return ZipLiveData.create(
                photoMediaItemDao.getPhotoCountLive(),
                videoMediaItemDao.getVideoCountLive(),
                SecuredCountCombiner)
    }

    /**
     * All three combiners do the same addition and treat a null count as 0, e.g. photos 3 and
     * videos null give 3.
     */
    private object SecuredCountCombiner : ZipLiveData.Combiner<Int?, Int?, Int> {
        override fun combine(t1: Int?, t2: Int?): Int {
            // Starts from 0, so an input with no value adds nothing and two nulls give 0.
            var securedItemsCount = 0
            if (t1 != null) {
                securedItemsCount += t1
            }
            if (t2 != null) {
                securedItemsCount += t2
            }
            return securedItemsCount
        }
    }

    private object SyncedCountCombiner : ZipLiveData.Combiner<Int?, Int?, Int> {
        override fun combine(t1: Int?, t2: Int?): Int {
            var syncedItemsCount = 0
            if (t1 != null) {
                syncedItemsCount += t1
            }
            if (t2 != null) {
                syncedItemsCount += t2
            }
            return syncedItemsCount
        }
    }

    private object UnsyncedCountCombiner : ZipLiveData.Combiner<Int?, Int?, Int> {
        override fun combine(t1: Int?, t2: Int?): Int {
            var unsyncedItemsCount = 0
            if (t1 != null) {
                unsyncedItemsCount += t1
            }
            if (t2 != null) {
                unsyncedItemsCount += t2
            }
            return unsyncedItemsCount
        }
    }
}
