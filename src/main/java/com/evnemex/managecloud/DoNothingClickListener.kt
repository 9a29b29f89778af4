/*
 * Shared dialog listener that ignores clicks; AlertDialog buttons still dismiss.
 */
package com.evnemex.managecloud

import android.content.DialogInterface

internal object DoNothingClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {}
}
