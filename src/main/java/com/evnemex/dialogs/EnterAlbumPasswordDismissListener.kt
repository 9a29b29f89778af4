package com.evnemex.dialogs

import android.content.DialogInterface

/**
 * Cancel button handler; it only dismisses the dialog.
 */
internal object EnterAlbumPasswordDismissListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
