package com.evnemex.data

import androidx.room.TypeConverter
import java.util.Date

/**
 * Type converter from Long to Date and Date to Long
 */
class TimestampConverter {

    /**
     * A null timestamp maps to a null Date rather than to the epoch.
     */
    @TypeConverter
    fun toDate(value: Long?) = value?.let { Date(it) }

    @TypeConverter
    fun toTimestamp(date: Date?) = date?.time
}
