package com.evnemex.extensions

import android.content.SharedPreferences
import androidx.lifecycle.LiveData

/**
 * LiveData that represents one key/value pair in the generic type that is specified.
 * Is observing changes to the SharedPreference it is attached to and dispatches an updates
 * to the observers.
 *
 * @param T: type of the value in the preference.
 * @property sharedPrefs: the [SharedPreferences] instance to monitor.
 * @property key: the key to check for changes.
 * @property defaultValue: the default value.
 */
abstract class PreferenceLiveData<T>(
    val sharedPrefs: SharedPreferences,
    val key: String,
    val defaultValue: T
) : LiveData<T>() {
    /**
     * Held in a field because SharedPreferences keeps its listeners only weakly, and a lambda held
     * nowhere else could be collected.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, k ->
        // Dispatch a new value only when the monitored key changed
        if (k == key) {
            // Only a change to this one key posts a value, so edits to other keys never wake
            // observers.
            value = readValue(k, defaultValue)
        }
    }

    // Override [LiveData.onActive] method to dispatch an initial read
    // Register the [SharedPreferences.OnSharedPreferenceChangeListener]
    // to listen for changes.
    override fun onActive() {
        super.onActive()
        // Reading before registering gives observers a current value even if the key never changes
        // while active.
        value = readValue(key, defaultValue)
        sharedPrefs.registerOnSharedPreferenceChangeListener(listener)
    }

    // Override [LiveData.onInactive] to unregister the
    // [SharedPreferences.OnSharedPreferenceChangeListener].
    override fun onInactive() {
        // Unregistering while inactive stops updates from reaching this LiveData when nothing
        // observes it.
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(listener)
        super.onInactive()
    }

    /**
     * Method to be implemented by subclasses to return the [T] value represented
     * by this [PreferenceLiveData] instance.
     *
     * @return value of type [T]
     */
    abstract fun readValue(key: String, defaultValue: T): T
}
