package com.evnemex.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.evnemex.secret.calculator.R

/**
 * The private cloud screen's "learn more": what the private cloud does, and OK.
 */
class PrivateCloudInfoDialog : DialogFragment() {
    /**
     * Has no arguments or state, so recreating it on rotation loses nothing.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.private_cloud)
            .setMessage(R.string.private_cloud_info)
            .setPositiveButton(android.R.string.ok, null)
            .create()
}
