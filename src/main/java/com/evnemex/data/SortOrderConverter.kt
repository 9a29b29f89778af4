/*
 * Room saves SortOrder as its Int code and restores it through SortOrder.fromCode; null maps to
 * null.
 */
package com.evnemex.data

import androidx.room.TypeConverter
import com.evnemex.model.SortOrder

class SortOrderConverter {
    @TypeConverter
    fun fromInt(value: Int?) = value?.let { SortOrder.fromCode(it) }

    @TypeConverter
    fun toInt(enum: SortOrder?) = enum?.code
}
