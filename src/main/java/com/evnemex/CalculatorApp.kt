/*
 * Picks the screen to show when the app must be locked again: a stored lock type leads to
 * AuthActivity, otherwise an existing preferences backup leads to ComingBackIntroActivity, and
 * anything else to AuthActivity. The choice is launched from the current activity when one is
 * known.
 */
package com.evnemex

import android.content.Context
import android.content.Intent
import com.evnemex.activities.ComingBackIntroActivity

open class CalculatorApp : EvneMexApp() {
    override fun launchStartScreen() {
        var startScreen: Intent
        val sharedPreferences = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        // -1 is the default for a missing key, so it means no lock type was ever saved.
        val lockType = sharedPreferences.getInt("lock_type", -1)
        if (lockType != -1) {
            startScreen = Intent(applicationContext, AuthActivity::class.java)
        } else {
            startScreen = if (hasPreferencesBackup()) {
                Intent(applicationContext, ComingBackIntroActivity::class.java)
            } else {
                Intent(applicationContext, AuthActivity::class.java)
            }
        }
        currentActivity?.let {
            startScreen.putExtra("KEY_WAS_STATE_RESTORED_FROM_BACKGROUND", true)
            it.startActivity(startScreen)
        } ?: run {
            // With no activity to start from, the application context is used, and Android
            // requires FLAG_ACTIVITY_NEW_TASK for that; CLEAR_TASK also drops any activities left
            // in that task.
            startScreen.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(startScreen)
        }
    }
}
