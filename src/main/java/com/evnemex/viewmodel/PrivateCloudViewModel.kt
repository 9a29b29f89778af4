package com.evnemex.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.evnemex.data.AppDatabase
import com.evnemex.repository.MediaCountsRepository

/**
 * Counts of the vault's photos and videos backed up to the private cloud and not yet backed up;
 * init must run first.
 */
class PrivateCloudViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var backedUpItems: LiveData<Int>
    private lateinit var nonBackedUpItems: LiveData<Int>

    fun init() {
        // One check guards both fields, which are always set together; the getters throw before
        // init.
        if (!this::backedUpItems.isInitialized) {
            val database = AppDatabase.getInstance(getApplication())
            val repository = MediaCountsRepository(database.photoDao(), database.videoDao())
            backedUpItems = repository.getSyncedItemsCount()
            nonBackedUpItems = repository.getUnsyncedItemsCount()
        }
    }

    fun getBackedUpItems(): LiveData<Int> = backedUpItems

    fun getNonBackedUpItems(): LiveData<Int> = nonBackedUpItems
}
