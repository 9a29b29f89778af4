/*
 * Supplies album lists from AlbumDao, each kept sorted by a field and an order stored as ints in
 * shared preferences. sortedAlbums turns the two preferences into one SortSpec stream, then feeds
 * a mediator that re-sorts whenever either the spec or the album list changes, holding back output
 * until both are available. Single-album lookups pass straight through to the DAO.
 */
package com.evnemex.repository

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import com.evnemex.EvneMexApp
import com.evnemex.dao.AlbumDao
import com.evnemex.extensions.IntPreferenceLiveData
import com.evnemex.model.Album
import com.evnemex.model.AlbumAndRecentPhoto
import com.evnemex.model.AlbumSortField
import com.evnemex.model.SortOrder
import java.util.Comparator

class AlbumRepository(private val albumDao: AlbumDao) {

    private fun sortedAlbums(data: LiveData<List<AlbumAndRecentPhoto>>): LiveData<List<AlbumAndRecentPhoto>> {
        class Combiner {
            /**
             * Reads both preferences' current values, not just the one that changed; if either is
             * still unset it returns an empty SortSpec that isValid rejects. A stored code that
             * fromCode does not know makes the !! throw.
             */
            fun combine(sortField: LiveData<Int>, sortOrder: LiveData<Int>): SortSpec {
                val sortFieldCode = sortField.value
                val sortOrderCode = sortOrder.value
                return if (sortFieldCode != null && sortOrderCode != null) {
                    SortSpec(
                        sortField = AlbumSortField.fromCode(sortFieldCode)!!,
                        sortOrder = SortOrder.fromCode(sortOrderCode)!!
                    )
                } else {
                    SortSpec()
                }
            }
        }
        // Returns a new list; sortField!! holds because callers only pass specs that passed
        // isValid.
        fun sort(sortSpec: SortSpec, albums: List<AlbumAndRecentPhoto>): List<AlbumAndRecentPhoto> {
            val factory = AlbumComparatorFactory(sortSpec)
            val comparator: Comparator<AlbumAndRecentPhoto> = when (sortSpec.sortField!!) {
                AlbumSortField.Name -> factory.createComparator { it.album.name }
                // Albums with no recent media have a null key, so they come first when ascending
                // and last when descending.
                AlbumSortField.MostRecentAddedItemDate -> factory.createComparator { it.mostRecentMedia?.addedDate }
                AlbumSortField.DateCreated -> factory.createComparator { it.album.creationDate }
            }
            return albums.sortedWith(comparator)
        }
        // Each call to sortedAlbums builds its own preference LiveData and mediators, so every
        // returned list follows the preferences separately.
        val sortSpecData = MediatorLiveData<SortSpec>()
        val sharedPreferences = EvneMexApp.instance.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        // Defaults: sort by creation date, descending
        val sortFieldPreference = IntPreferenceLiveData(sharedPreferences, "KEY_ALBUMS_SORT_FIELD", 1)
        val sortOrderPreference = IntPreferenceLiveData(sharedPreferences, "KEY_ALBUMS_SORT_ORDER", 1)
        sortSpecData.addSource(sortFieldPreference,
            object : Observer<Int> {
                override fun onChanged(value: Int?) {
                    sortSpecData.value = Combiner().combine(sortFieldPreference, sortOrderPreference)
                }
            }
        )
        sortSpecData.addSource(sortOrderPreference,
            object : Observer<Int> {
                override fun onChanged(value: Int?) {
                    sortSpecData.value = Combiner().combine(sortFieldPreference, sortOrderPreference)
                }
            }
        )
        val combined = MediatorLiveData<List<AlbumAndRecentPhoto>>()
        // Re-sorts the latest album list when the spec changes; nothing is emitted while the album
        // list has not arrived.
        combined.addSource(sortSpecData,
            object : Observer<SortSpec> {
                override fun onChanged(spec: SortSpec) {
                    if (spec.isValid()) {
                        data.value?.let { es ->
                            combined.value = sort(spec, es)
                        }
                    }
                }
            }
        )
        // Sorts each new album list with the latest spec; if no valid spec exists yet the list is
        // skipped here, and the spec observer sorts data.value once the spec arrives.
        combined.addSource(data,
            object: Observer<List<AlbumAndRecentPhoto>> {
                override fun onChanged(albums: List<AlbumAndRecentPhoto>?) {
                    // An empty list is passed on too, so the last album deleted leaves the list
                    // (and the screen shows that there are no albums).
                    if (albums != null) {
                        sortSpecData.value?.let { sortSpec ->
                            if (sortSpec.isValid()) {
                                combined.value = sort(sortSpec, albums)
                            }
                        }
                    }
                }
            }
        )
        return combined
    }

    /**
     * Chooses ascending or descending from the SortSpec's order; compareValues places null keys
     * first when ascending and last when descending.
     */
    private class AlbumComparatorFactory(private val sortSpec: SortSpec) {
        class AscendingComparator<T>(private val selector: (T)->Comparable<*>?): Comparator<T> {
            override fun compare(a: T, b: T): Int =
                compareValues(selector(a), selector(b))
        }
        class DescendingComparator<T>(private val selector: (T)->Comparable<*>?): Comparator<T> {
            override fun compare(a: T, b: T): Int =
                compareValues(selector(b), selector(a))
        }
        fun <T> createComparator(selector: (T)->Comparable<*>?): Comparator<T> =
            if (sortSpec.sortOrder == SortOrder.Ascending) AscendingComparator(selector)
            else DescendingComparator(selector)
    }


    fun getAlbumById(albumId: Int): LiveData<Album> {
        return albumDao.observeAlbumById(albumId)
    }

    /**
     * Each list getter wraps a different DAO query in the same preference-driven sorting.
     */
    fun getNonMainAlbums(): LiveData<List<AlbumAndRecentPhoto>> {
        return sortedAlbums(albumDao.getNonMainAlbums()) }

    fun getActiveAlbums(): LiveData<List<AlbumAndRecentPhoto>> {
        return sortedAlbums(albumDao.getAlbumSummaries()) }

    fun getAlbumsExcept(albumId: Int): LiveData<List<AlbumAndRecentPhoto>> {
        return sortedAlbums(albumDao.getAlbumsExcept(albumId))
    }

    /**
     * Both fields default to null, marking a spec built before both preferences have a value.
     */
    class SortSpec(val sortField: AlbumSortField? = null, val sortOrder: SortOrder? = null) {
        fun isValid(): Boolean = sortField != null && sortOrder != null
    }


}
