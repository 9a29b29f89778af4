/*
 * Dialog button listener that ignores the click; the dialog still dismisses itself.
 */
package com.evnemex.managecloud

import android.content.DialogInterface

internal class NoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {}
}
