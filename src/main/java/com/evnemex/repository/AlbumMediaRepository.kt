/*
 * Merges an album's photo and video LiveData streams into one media list, sorted by that album's
 * sortField and sortOrder. The combiner is built inside getMediaItems and captures the album, so
 * each sort uses that album's settings. If a sort throws, the error is reported and the list is
 * sorted again by added date in the same direction.
 */
package com.evnemex.repository

import androidx.lifecycle.LiveData
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evnemex.extensions.glide.PhotoCryptoFile
import com.evnemex.extensions.glide.VideoCryptoFile
import com.evnemex.model.Album
import com.evnemex.model.MediaItem
import com.evnemex.model.MediaSortField
import com.evnemex.model.PhotoItem
import com.evnemex.model.SortOrder
import com.evnemex.model.VideoItem
import com.evnemex.utils.ZipLiveData
import java.io.File
import java.util.Comparator
import java.util.LinkedList

class AlbumMediaRepository(
    private val photosRepository: PhotoRepository,
    private val videosRepository: VideoItemsRepository
) {
    fun getMediaItems(album: Album) : LiveData<List<MediaItem>> {

        // Picks an ascending or descending comparator from album.sortOrder; the selector decides
        // only which value is compared.
        class LocalComparatorFactory() {
            private inner class MediaAscendingComparator<T>(private val selector: (T) -> Comparable<*>?) :
                Comparator<T> {
                override fun compare(a: T, b: T): Int {
                    // compareValues puts a null key before any non-null one, so keys "b.jpg",
                    // null, "a.jpg" sort ascending to null, "a.jpg", "b.jpg".
                    return compareValues(selector(a), selector(b))
                }
            }

            private inner class MediaDescendingComparator<T>(private val selector: (T) -> Comparable<*>?) :
                Comparator<T> {
                override fun compare(a: T, b: T): Int {
                    // Swapping the arguments reverses the order, which also moves null keys to the
                    // end.
                    return compareValues(selector(b), selector(a))
                }
            }

            fun <T> createComparator(selector: (T) -> Comparable<*>?): Comparator<T> =
                if (album.sortOrder == SortOrder.Ascending) MediaAscendingComparator(selector)
                else MediaDescendingComparator(selector)
        }
        class MediaListCombiner() :
            ZipLiveData.Combiner<List<PhotoItem>, List<VideoItem>, List<MediaItem>> {
            override fun combine(data1: List<PhotoItem>?, data2: List<VideoItem>?): List<MediaItem> {
                val mediaItems = LinkedList<MediaItem>()
                data1?.let { mediaItems.addAll(it) }
                data2?.let { mediaItems.addAll(it) }
                val factory = LocalComparatorFactory()
                val comparator : Comparator<MediaItem> = when (album.sortField) {
                    // Compares only the last path segment, so items in different folders with the
                    // same file name tie.
                    MediaSortField.Name -> factory.createComparator { it.path?.let { path -> File(path).name } }
                    MediaSortField.DateAdded -> factory.createComparator { it.addedDate }
                    MediaSortField.DateCreated -> factory.createComparator { it.originalDateCreated }
                    // Size is the length of a VideoCryptoFile for videos or a PhotoCryptoFile
                    // otherwise, built from the title; a null title gives a null key.
                    MediaSortField.FileSize -> factory.createComparator {
                        it.title?.let { title ->
                            if (it is VideoItem) VideoCryptoFile(title) else PhotoCryptoFile(title)
                        }?.getLength()
                    }
                }

                // Attach the sort field to crash reports
                FirebaseCrashlytics.getInstance().setCustomKey("sort_field_name", album.sortField.name)
                // sortWith can throw IllegalArgumentException when the comparator is inconsistent;
                // the exception is recorded and the list falls back to added date.
                try {
                    mediaItems.sortWith(comparator)
                } catch (ex: IllegalArgumentException) {
                    FirebaseCrashlytics.getInstance().recordException(ex)
                    mediaItems.sortWith(factory.createComparator<MediaItem> { it.addedDate })
                }
                return mediaItems
            }
        }
        return ZipLiveData.create(photosRepository.getPhotoItems(album.id), videosRepository.getVideoItemsLiveData(album.id), MediaListCombiner())
    }



}
