/*
 * Hands the break-in alert LiveData from BreakInAlertDao to callers unchanged, adding no logic.
 */
package com.evnemex.repository

import androidx.lifecycle.LiveData
import com.evnemex.dao.BreakInAlertDao
import com.evnemex.model.BreakInAlert

class BreakInAlertRepository(private val breakInAlertDao: BreakInAlertDao) {

    fun getAlerts(): LiveData<List<BreakInAlert>> = breakInAlertDao.getBreakInAlerts()

}
