/*
 * Wraps the setup-fake-PIN layout in an AlertDialog hosted by a DialogFragment, with an OK button
 * that only closes it.
 */
package com.evnemex.secret.calculator

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class SetupFakePinDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity())
        val inflater = LayoutInflater.from(context)
        // With a null parent, the layout root's own layout parameters are ignored.
        builder.setView(inflater.inflate(R.layout.setup_fake_pin_dialog_fragment, null))
        builder.setPositiveButton(android.R.string.ok, null)
        return builder.create()
    }
}
