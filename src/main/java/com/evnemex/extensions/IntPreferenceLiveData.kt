package com.evnemex.extensions

import android.content.SharedPreferences

/**
 * Handle a Int key/value pair in a [SharedPreferences] instance.
 *
 * @property sharedPrefs: the [SharedPreferences] instance to monitor.
 * @property key: the key to check for changes.
 * @property defaultValue: the default value.
 */
class IntPreferenceLiveData(
    sharedPrefs: SharedPreferences,
    key: String,
    defaultValue: Int
) : PreferenceLiveData<Int>(sharedPrefs, key, defaultValue) {
    /**
     * Implementation of [PreferenceLiveData.readValue].
     * @return the Int at the [key] or the [defaultValue].
     */
    override fun readValue(key: String, defaultValue: Int) = sharedPrefs.getInt(key, defaultValue)
}
