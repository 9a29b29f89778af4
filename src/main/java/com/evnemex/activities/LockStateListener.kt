package com.evnemex.activities

/**
 * Callbacks for the vault switching between unlocked and locked states.
 */
interface LockStateListener
{
    fun onUnlocked()
    fun onLocked()
}
