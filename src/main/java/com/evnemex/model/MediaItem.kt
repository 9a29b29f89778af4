/*
 * Abstract base for stored media items, holding identity, album and cloud-sync fields, with its
 * own Parcel format. The primary constructor sets only id, added date and album, the longer
 * constructor then fills the optional fields, and the Parcel constructor reads them back. Null
 * dates, usn and status are written as -1. The Parcel constructor must read fields in exactly the
 * order writeToParcel writes them.
 */
package com.evnemex.model

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

abstract class MediaItem(
    val id: Long,
    val addedDate: Date,
    val albumId: Int
) : Parcelable {

    // Additional constructor that takes additional parameters
    constructor(
        id: Long,
        addedDate: Date,
        albumId: Int,
        title: String?,
        mimeType: String?,
        originalDateCreated: Date?,
        path: String?,
        md5Hash: String?,
        cloudStatus: CloudStatus?,
        usn: Long?,
        originalDisplayName: String?,
        originalBucketName: String?
    ) : this(id, addedDate, albumId) {
        // cloudSessionUri, cloudDownloadUrl and progressPercentage are not parameters here, so
        // they stay null.
        this.title = title
        this.mimeType = mimeType
        this.originalDateCreated = originalDateCreated
        this.path = path
        this.md5Hash = md5Hash
        this.cloudStatus = cloudStatus
        this.usn = usn
        this.originalDisplayName = originalDisplayName
        this.originalBucketName = originalBucketName
    }

    /**
     * These initializers run inside the primary constructor, before any secondary constructor
     * body, so values assigned there are not reset to null.
     */
    var title: String? = null
    var mimeType: String? = null
    var originalDateCreated: Date? = null
    var path: String? = null
    var md5Hash: String? = null
    var cloudStatus: CloudStatus? = null
    var usn: Long? = null
    var cloudSessionUri: String? = null
    var cloudDownloadUrl: String? = null
    var originalDisplayName: String? = null
    var originalBucketName: String? = null
    var progressPercentage: Int? = null

    protected constructor(parcel: Parcel) : this(
        parcel.readLong(),
        Date(parcel.readLong()),
        parcel.readInt()
    ) {
        title = parcel.readString()
        mimeType = parcel.readString()
        val originalDateCreatedVal = parcel.readLong()
        // -1 stands for a null originalDateCreated, so a date at -1 ms would also read back as null.
        originalDateCreated = if (originalDateCreatedVal == -1L) null else Date(originalDateCreatedVal)
        path = parcel.readString()
        val cloudStatusVal = parcel.readInt()
        // Any code with no matching status also yields null.
        cloudStatus = if (cloudStatusVal == -1) null else CloudStatus.fromCode(cloudStatusVal)
        cloudSessionUri = parcel.readString()
        cloudDownloadUrl = parcel.readString()
        val usnVal = parcel.readLong()
        // A real USN of -1 would read back as null.
        usn = if (usnVal == -1L) null else usnVal
        md5Hash = parcel.readString()
        originalDisplayName = parcel.readString()
        originalBucketName = parcel.readString()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * progressPercentage is never written, so it is always null after a parcel round trip.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeLong(addedDate.time)
        dest.writeInt(albumId)
        dest.writeString(title)
        dest.writeString(mimeType)
        dest.writeLong(originalDateCreated?.time ?: -1)
        dest.writeString(path)
        // A null status goes out as -1, while UPLOADING goes out as 1 and reads back through
        // fromCode(1).
        dest.writeInt(cloudStatus?.code ?: -1)
        dest.writeString(cloudSessionUri)
        dest.writeString(cloudDownloadUrl)
        dest.writeLong(usn ?: -1)
        dest.writeString(md5Hash)
        dest.writeString(originalDisplayName)
        dest.writeString(originalBucketName)
    }
}
