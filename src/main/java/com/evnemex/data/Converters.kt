package com.evnemex.data

import androidx.room.TypeConverter
import com.evnemex.model.CloudStatus

/**
 * Room converters between CloudStatus and its stored integer code.
 */
class Converters {
    @TypeConverter
    fun fromInt(value: Int?): CloudStatus? {
        // A NULL column stays null; other codes go to CloudStatus.fromCode.
        return value?.let {
            CloudStatus.fromCode(it)
        }
    }

    @TypeConverter
    fun toInt(mediaType: CloudStatus?): Int? {
        // A null status is stored as NULL.
        return mediaType?.code // Converts the enum value to its integer code
    }
}
