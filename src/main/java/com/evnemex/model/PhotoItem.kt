/*
 * Photo subclass of MediaItem that adds no fields of its own, so it only supplies base-constructor
 * arguments and the Parcelable plumbing. Both public constructors pass null for the eighth and
 * tenth base arguments, and reading from a parcel is left wholly to the base class.
 */
package com.evnemex.model

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

class PhotoItem : MediaItem {

    constructor(id: Long, dateAdded: Date, albumId: Int, title: String?, type: String?, originalDateCreated: Date?, originalPath: String?, originalDisplayName: String?, originalBucketDisplayName: String?) : super(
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
        originalBucketDisplayName)

    /**
     * Same as the other constructor but passes cloudStatus into the second null slot instead of
     * leaving it empty.
     */
    constructor(id: Long, dateAdded: Date, albumId: Int, title: String?, type: String?, originalDateCreated: Date?, originalPath: String?, cloudStatus: CloudStatus?, originalDisplayName: String?, originalBucketDisplayName: String?) : super(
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
        originalBucketDisplayName)

    /**
     * Reads exactly what the base class reads; since no writeToParcel override exists here,
     * writing and reading stay in step only as long as no field is added to this class.
     */
    private constructor(parcel: Parcel) : super(parcel)

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PhotoItem> {
        override fun createFromParcel(parcel: Parcel): PhotoItem {
            return PhotoItem(parcel)
        }

        override fun newArray(size: Int): Array<PhotoItem?> {
            return arrayOfNulls(size)
        }
    }
}
