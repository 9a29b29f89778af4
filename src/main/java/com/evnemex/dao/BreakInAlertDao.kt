package com.evnemex.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.evnemex.model.BreakInAlert

/**
 * Data Access Object for break-in alert operations.
 */
@Dao
interface BreakInAlertDao {

    /**
     * Inserts a break-in alert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertBreakInAlert(breakInAlert: BreakInAlert)

    /**
     * Retrieves break-in alerts as LiveData, ordered by creation date (newest first).
     */
    @Query("SELECT * FROM BreakInAlert ORDER BY CreationDate DESC")
    fun getBreakInAlerts(): LiveData<List<BreakInAlert>>

    /**
     * Deletes a break-in alert.
     */
    @Delete
    suspend fun deleteBreakInAlert(breakInAlert: BreakInAlert)
}
