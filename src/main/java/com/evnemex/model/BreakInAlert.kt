/*
 * Parcelable break-in record, created unresolved and stamped with the current time unless given.
 */
package com.evnemex.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import java.util.Date

@Parcelize
data class BreakInAlert(
    val id: Int = 0,
    val creationDate: Date = Date(),
    val fileName: String,
    val incorrectPin: Int,
    val lockType: LockType,
    val resolved: Boolean = false
): Parcelable
