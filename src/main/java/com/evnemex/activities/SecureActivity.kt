package com.evnemex.activities

import androidx.appcompat.app.AppCompatActivity
import com.evnemex.EvneMexApp

abstract class SecureActivity : AppCompatActivity()
{
    /**
     * Each resume re-enables the app's lifecycle listener and records this activity as current.
     */
    override fun onResume()
    {
        super.onResume()
        EvneMexApp.getInstance().setLifecycleListenerActive(true)
        EvneMexApp.getInstance().currentActivity = this
    }

    /**
     * A destroyed activity is current no more, so the start screen is never opened from it.
     */
    override fun onDestroy()
    {
        super.onDestroy()
        if (EvneMexApp.getInstance().currentActivity === this)
        {
            EvneMexApp.getInstance().currentActivity = null
        }
    }
}
