package com.evnemex.model

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

/**
 * Extends MediaItem with a duration that is written after the base fields in the parcel.
 */
class VideoItem : MediaItem {

    val duration: Long

    constructor(id: Long, addedDate: Date, albumId: Int, title: String?, directMediaPath: String?, deletedDate: Date?, decryptionKey: String?, originalFileName: String?, mimeType: String?, duration: Long) : super(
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
        mimeType) {
        // Duration is the only field added on top of what MediaItem stores.
        this.duration = duration
    }

    constructor(id: Long, addedDate: Date, albumId: Int, title: String?, directMediaPath: String?, deletedDate: Date?, decryptionKey: String?, cloudState: CloudState?, originalFileName: String?, mimeType: String?, duration: Long) : super(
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
        mimeType) {
        this.duration = duration
    }

    /**
     * Must read duration after super(parcel) has consumed the base fields, matching the write
     * order below.
     */
    private constructor(parcel: Parcel) : super(parcel) {
        duration = parcel.readLong()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Base fields go first; changing this order would desynchronise the constructor that reads
        // them back.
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
