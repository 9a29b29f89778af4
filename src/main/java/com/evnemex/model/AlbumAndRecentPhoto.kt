package com.evnemex.model

/**
 * photos and videos are read newest first; only element 0 of each list is compared.
 */
data class AlbumAndRecentPhoto(
    val album: Album,
    val photos: List<PhotoItem>?,
    val videos: List<VideoItem>?
) {
    val mostRecentMedia get() = when {
        // Null results when both lists are null or empty.
        photos.isNullOrEmpty() && videos.isNullOrEmpty() -> null
        !photos.isNullOrEmpty() -> {
            if (videos.isNullOrEmpty())
                photos[0]
            else
                // If there is a photo and a video, then return the most recent of the two
                (if (photos[0].addedDate.time > videos[0].addedDate.time)
                    photos
                else
                    videos)[0]
        }
        else -> {
            videos?.get(0)
        }
    }
}
