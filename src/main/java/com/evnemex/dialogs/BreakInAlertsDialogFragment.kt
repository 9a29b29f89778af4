/*
 * Shows a break-in alert dialog that states how many new alerts were recorded, with a button that
 * opens BreakInAlertsActivity. onCreateDialog inflates the layout into customView before
 * onCreateView runs. onCreateView hands back that same view, so onViewCreated can fill in the
 * count read from the new_alerts_count argument.
 */
package com.evnemex.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.evnemex.activities.BreakInAlertsActivity
import com.evnemex.secret.calculator.R

class BreakInAlertsDialogFragment : DialogFragment() {

    private lateinit var customView: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return customView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing argument yields 0.
        val newAlertsCount = arguments!!.getInt("new_alerts_count")
        val recordedAlertsTxt = requireView().findViewById<TextView>(R.id.recordedAlertsTxtView)
        // The count is passed twice: once to pick the plural form and once as the format argument,
        // so counts of 1 and 3 can select different strings.
        recordedAlertsTxt.text = resources.getQuantityString(          R.plurals.recorded_alerts, newAlertsCount, newAlertsCount)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(getString(R.string.break_in_alert))

        customView = LayoutInflater.from(context).inflate(R.layout.fragment_new_break_in_alert_dialog, null)
        builder.setView(customView)

        builder.setPositiveButton(getString(R.string.view_alerts)) { _, _ ->
            val intent = Intent(activity, BreakInAlertsActivity::class.java)
            activity!!.startActivity(intent)
        }

        // Cancel needs no action of its own, since the dialog closes after any button click.
        builder.setNegativeButton(android.R.string.cancel, NoOpClickListener())
        return builder.create()
    }

    private class NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {}
    }
}
