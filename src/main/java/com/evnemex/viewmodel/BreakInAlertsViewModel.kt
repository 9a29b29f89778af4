/*
 * Builds a BreakInAlertRepository from the app database on first load and serves its alert list as
 * LiveData.
 */
package com.evnemex.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.evnemex.data.AppDatabase
import com.evnemex.model.BreakInAlert
import com.evnemex.repository.BreakInAlertRepository

class BreakInAlertsViewModel constructor(application: Application) : AndroidViewModel(application) {
    private lateinit var breakInAlerts : LiveData<List<BreakInAlert>>

    private lateinit var breakInAlertsRepository: BreakInAlertRepository

    /**
     * Asks the repository for a new LiveData on every call rather than returning the cached field,
     * and throws UninitializedPropertyAccessException if loadBreakInAlerts has not run first.
     */
    fun getBreakInAlerts() : LiveData<List<BreakInAlert>> = breakInAlertsRepository.getAlerts()

    fun loadBreakInAlerts() {
        if(!this::breakInAlertsRepository.isInitialized) {
            breakInAlertsRepository = BreakInAlertRepository(AppDatabase.getInstance(getApplication()).breakInAlertDao())
        }

        if(!this::breakInAlerts.isInitialized) {
            breakInAlerts = breakInAlertsRepository.getAlerts()
        }
    }
}
