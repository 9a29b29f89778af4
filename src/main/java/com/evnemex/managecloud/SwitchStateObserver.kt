/*
 * Observer that copies each non-null Boolean into a switch's checked state; null emissions leave
 * the switch as it is.
 */
package com.evnemex.managecloud

import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.Observer

internal class SwitchStateObserver(private val switchView: SwitchCompat) : Observer<Boolean> {
    override fun onChanged(value: Boolean?) {
        if (value == null) {
            return
        }
        switchView.setChecked(value)
    }
}
