package com.evnemex.model

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

abstract class MediaItem(
    val id: Long,
    val addedDate: Date,
    val mediaKind: Int
) : Parcelable {

    // Additional constructor that takes additional parameters
    constructor(
        id: Long,
        addedDate: Date,
        mediaKind: Int,
        title: String?,
        hash: String?,
        deletedDate: Date?,
        path: String?,
        thumbnailPath: String?,
        cloudStatus: CloudStatus?,
        fileSize: Long?,
        cloudId: String?,
        cloudKey: String?
    ) : this(id, addedDate, mediaKind) {
        this.title = title
        this.hash = hash
        this.deletedDate = deletedDate
        this.path = path
        this.thumbnailPath = thumbnailPath
        this.cloudStatus = cloudStatus
        this.fileSize = fileSize
        this.cloudId = cloudId
        this.cloudKey = cloudKey
    }

    var title: String? = null
    var hash: String? = null
    var deletedDate: Date? = null
    var path: String? = null
    var thumbnailPath: String? = null
    var cloudStatus: CloudStatus? = null
    var fileSize: Long? = null
    var remoteId: String? = null
    var localPath: String? = null
    var cloudId: String? = null
    var cloudKey: String? = null
    var orderIndex: Int? = null

    /**
     * Fields must be read in exactly the order writeToParcel writes them.
     */
    protected constructor(parcel: Parcel) : this(
        parcel.readLong(),
        Date(parcel.readLong()),
        parcel.readInt()
    ) {
        title = parcel.readString()
        hash = parcel.readString()
        val deletedVal = parcel.readLong()
        // -1 stands for a null deletedDate, so a date at -1 ms would also read back as null.
        deletedDate = if (deletedVal == -1L) null else Date(deletedVal)
        path = parcel.readString()
        val cloudStatusVal = parcel.readInt()
        // -1 is the null marker; any other code with no CloudStatus also reads back as null.
        cloudStatus = if (cloudStatusVal == -1) null else CloudStatus.fromCode(cloudStatusVal)
        remoteId = parcel.readString()
        localPath = parcel.readString()
        val fileSizeVal = parcel.readLong()
        // A real file size of -1 would read back as null.
        fileSize = if (fileSizeVal == -1L) null else fileSizeVal
        thumbnailPath = parcel.readString()
        cloudId = parcel.readString()
        cloudKey = parcel.readString()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * orderIndex is never written, so it is always null after a parcel round trip.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeLong(addedDate.time)
        dest.writeInt(mediaKind)
        dest.writeString(title)
        dest.writeString(hash)
        // Nullable values are written as -1 sentinels, since Parcel longs and ints cannot hold
        // null.
        dest.writeLong(deletedDate?.time ?: -1)
        dest.writeString(path)
        dest.writeInt(cloudStatus?.code ?: -1)
        dest.writeString(remoteId)
        dest.writeString(localPath)
        dest.writeLong(fileSize ?: -1)
        dest.writeString(thumbnailPath)
        dest.writeString(cloudId)
        dest.writeString(cloudKey)
    }
}
