package com.evnemex.activities

/**
 * Callbacks for the turn-off and turn-on buttons of the break-in alerts list's header.
 */
interface BreakInAlertsToggleListener
{
    // Each header button has its own callback, so implementers handle both.
    fun onTurnOffClicked()
    fun onTurnOnClicked()
}
