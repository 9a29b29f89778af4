package com.evnemex.model

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

/**
 * Adds no fields of its own, so its parcel layout is exactly the one MediaItem writes and reads.
 */
class PhotoItem : MediaItem {

    /**
     * Leaves the three unnamed MediaItem slots, including the cloud state, as null.
     */
    constructor(id: Long, addedDate: Date, albumId: Int, title: String?, directMediaPath: String?, deletedDate: Date?, decryptionKey: String?, originalFileName: String?, mimeType: String?) : super(
        id,
        addedDate,
        albumId,
        title,
        directMediaPath,
        deletedDate,
        decryptionKey,
        null,
        null,
        null,
        originalFileName,
        mimeType)

    /**
     * Same as the other constructor but passes cloudState into the second null slot instead of
     * leaving it empty.
     */
    constructor(id: Long, addedDate: Date, albumId: Int, title: String?, directMediaPath: String?, deletedDate: Date?, decryptionKey: String?, cloudState: CloudState?, originalFileName: String?, mimeType: String?) : super(
        id,
        addedDate,
        albumId,
        title,
        directMediaPath,
        deletedDate,
        decryptionKey,
        null,
        cloudState,
        null,
        originalFileName,
        mimeType)

    /**
     * Reads back only what MediaItem's writeToParcel wrote, since no writeToParcel override adds
     * anything here.
     */
    private constructor(parcel: Parcel) : super(parcel)

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR because Android finds a Parcelable's factory through a static field of that
     * name.
     */
    companion object CREATOR : Parcelable.Creator<PhotoItem> {
        override fun createFromParcel(parcel: Parcel): PhotoItem {
            return PhotoItem(parcel)
        }

        override fun newArray(size: Int): Array<PhotoItem?> {
            return arrayOfNulls(size)
        }
    }
}
