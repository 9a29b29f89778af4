/*
 * Video subclass of MediaItem that carries one extra value, the length, stored as duration. The
 * constructors mirror PhotoItem's, and the parcel layout is the base fields followed by one long.
 */
package com.evnemex.model

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

class VideoItem : MediaItem {

    /**
     * Set from videoLength by the public constructors, and from the trailing long of a parcel.
     */
    val duration: Long

    constructor(id: Long, dateAdded: Date, albumId: Int, title: String?, type: String?, originalDateCreated: Date?, originalPath: String?, originalDisplayName: String?, originalBucketDisplayName: String?, videoLength: Long) : super(
        id,
        dateAdded,
        albumId,
        title,
        type,
        originalDateCreated,
        originalPath,
        null,
        null,
        null,
        originalDisplayName,
        originalBucketDisplayName) {
        this.duration = videoLength
    }

    constructor(id: Long, dateAdded: Date, albumId: Int, title: String?, type: String?, originalDateCreated: Date?, originalPath: String?, cloudStatus: CloudStatus?, originalDisplayName: String?, originalBucketDisplayName: String?, videoLength: Long) : super(
        id,
        dateAdded,
        albumId,
        title,
        type,
        originalDateCreated,
        originalPath,
        null,
        cloudStatus,
        null,
        originalDisplayName,
        originalBucketDisplayName) {
        this.duration = videoLength
    }

    private constructor(parcel: Parcel) : super(parcel) {
        // Must run after super(parcel) has consumed the base fields, because writeToParcel writes
        // duration last; reordering either side would misread the fields.
        duration = parcel.readLong()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Base fields first, then duration, which is the order the parcel constructor expects.
        super.writeToParcel(dest, flags)
        dest.writeLong(duration)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<VideoItem> {
        override fun createFromParcel(parcel: Parcel): VideoItem {
            return VideoItem(parcel)
        }

        override fun newArray(size: Int): Array<VideoItem?> {
            return arrayOfNulls(size)
        }
    }
}
