/*
 * Lets Room store MediaSortField as its Int code, mapped back through MediaSortField.fromCode;
 * null stays null both ways.
 */
package com.evnemex.data

import androidx.room.TypeConverter
import com.evnemex.model.MediaSortField

class MediaSortFieldConverter {
    @TypeConverter
    fun fromInt(value: Int?) = value?.let { MediaSortField.fromCode(it) }

    @TypeConverter
    fun toInt(enum: MediaSortField?) = enum?.code
}
