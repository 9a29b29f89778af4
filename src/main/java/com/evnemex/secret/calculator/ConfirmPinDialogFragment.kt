/*
 * Shows a modal alert built from the confirm_pin_dialog_fragment layout with one OK button. Its
 * null listener means OK only dismisses the dialog.
 */
package com.evnemex.secret.calculator

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class ConfirmPinDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity())
        // The view is inflated with no parent, because the builder attaches it to the dialog.
        val dialogView = LayoutInflater.from(context).inflate(R.layout.confirm_pin_dialog_fragment, null)
        builder.setView(dialogView)
        // Add action buttons
        builder.setPositiveButton(android.R.string.ok, null)


        return builder.create()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
