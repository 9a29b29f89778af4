/*
 * Parcelable album record. Unless given, the id is 0, the UUID is a fresh random string, the
 * creation date is now, and media sort by date added, descending.
 */
package com.evnemex.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import java.util.Date
import java.util.UUID

@Parcelize
data class Album(
    val id: Int = 0,
    val albumUUID: String = UUID.randomUUID().toString(),
    val isMainAlbum: Boolean,
    val mediaCount: Int = 0,
    val name: String?,
    val hashedPassword: ByteArray? = null,
    val mostRecentPicIdInAlbum: Int? = null,
    val mostRecentVidIdInAlbum: Int? = null,
    val creationDate: Date = Date(),
    val usn: Long? = null,
    val cloudStatus: CloudStatus? = null,
    val sortField: MediaSortField = MediaSortField.DateAdded,
    val sortOrder: SortOrder = SortOrder.Descending
) : Parcelable
