package com.evnemex.extensions

import android.content.SharedPreferences

/**
 * Handle a Boolean key/value pair in a [SharedPreferences] instance.
 *
 * @property sharedPrefs: the [SharedPreferences] instance to monitor.
 * @property key: the key to check for changes.
 * @property defaultValue: the default value.
 */
class BooleanPreferenceLiveData(
    sharedPrefs: SharedPreferences,
    key: String,
    defaultValue: Boolean
) : PreferenceLiveData<Boolean>(sharedPrefs, key, defaultValue) {
    /**
     * Implementation of [PreferenceLiveData.readValue].
     * @return the boolean at the [key] or the [defaultValue].
     */
    override fun readValue(key: String, defaultValue: Boolean) = sharedPrefs.getBoolean(key, defaultValue)
}
