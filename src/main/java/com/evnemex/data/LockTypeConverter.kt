/*
 * Lets Room store a LockType column as its Int code and read it back through LockType.fromInt;
 * null stays null.
 */
package com.evnemex.data

import androidx.room.TypeConverter
import com.evnemex.model.LockType

class LockTypeConverter {
    @TypeConverter
    fun fromInt(value: Int?) = value?.let { LockType.fromInt(it) }

    @TypeConverter
    fun toInt(enum: LockType?) = enum?.code
}
