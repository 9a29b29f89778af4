/*
 * Lists break-in alerts below the header. Each alert row loads the captured picture from fileName
 * through Glide and shows the full date plus the weekday and 24-hour time. The row's options popup
 * offers delete behind a confirmation dialog, and the record is then removed through the DAO on a
 * background coroutine. The adapter does not change its own list when that happens, so the row
 * stays until setBreakInAlerts receives new data. Adapter positions are shifted by one, so row p
 * shows alert p - 1.
 */
package com.evnemex.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.evnemex.EvneMexApp
import com.evnemex.activities.BreakInAlertsToggleListener
import com.evnemex.data.AppDatabase
import com.evnemex.extensions.glide.GlideApp
import com.evnemex.model.BreakInAlert
import com.evnemex.secret.calculator.R
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Shows a fixed toggle header at position 0, followed by one row per break-in alert. The Context
 * must implement BreakInAlertsToggleListener, or the header buttons throw ClassCastException.
 */
class BreakInAlertsAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * onCreateViewHolder and getItemViewType match against these two values, and any other view
     * type throws.
     */
    private var headerViewType = 0
    private val alertViewType = 1
    private lateinit var mBreakInAlerts: List<BreakInAlert>


    /**
     * Only replaces the list; the RecyclerView is not notified here.
     */
    fun setBreakInAlerts(breakInAlerts: List<BreakInAlert>) {
        this.mBreakInAlerts = breakInAlerts
    }

    private fun deleteAlert(context: Context, breakInAlert: BreakInAlert)
    {
        // GlobalScope runs the DAO call off the main thread, and the call is not tied to the
        // screen's lifecycle, so it still finishes if the screen closes.
        GlobalScope.launch {
            val breakInAlertDao = AppDatabase.getInstance(context).breakInAlertDao()
            breakInAlertDao.deleteBreakInAlert(breakInAlert)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == alertViewType) {

            val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_break_in_alerts, parent, false)
            BreakInAlertViewHolder(
                view
            )
        } else if (viewType == headerViewType) {

            val view = LayoutInflater.from(parent.context).inflate(R.layout.break_in_alerts_header, parent, false)
            BreakInToggleViewHolder(
                view
            )
        } else {
            throw RuntimeException("there is no type that matches the type $viewType + make sure your using types correctly")
        }
    }

    override fun getItemCount(): Int {
        // The header is always counted; for example, 3 alerts give 4 rows, and no list yet gives
        // only the header.
        return if (this::mBreakInAlerts.isInitialized) 1 + mBreakInAlerts.size else 1
    }

    // The first row is the on/off header; the alerts follow it
    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return headerViewType
        }
        return alertViewType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is BreakInAlertViewHolder) {
            // Subtracting one skips the header, so position 1 shows the first alert.
            val alert = mBreakInAlerts[position - 1]

            val request = GlideApp.with(holder.itemView.context)
                .load(alert.fileName)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .clone()

            request.into(holder.picView)

            // Both formatters use the device locale: the first gives the full month name, a
            // two-digit day and the year, and the second gives the full weekday and the hour and
            // minute on a 24-hour clock.
            val dateFormatter = SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault())
            val timeFormatter = SimpleDateFormat("EEEE HH:mm", Locale.getDefault())

            holder.dateView.text = dateFormatter.format(alert.creationDate)
            holder.timeView.text = timeFormatter.format(alert.creationDate)

            holder.optionsView.setOnClickListener {
                val popup = PopupMenu(holder.itemView.context, holder.optionsView)
                popup.inflate(R.menu.break_in_alert_options)

                // Returns true for every item, so the click counts as handled even when it is not
                // the delete entry.
                popup.setOnMenuItemClickListener {
                    if (it.itemId == R.id.ctx_delete_alert) {
                        val context = holder.itemView.context
                        val builder = AlertDialog.Builder(context).apply {
                            setMessage(holder.dateView.resources.getString(R.string.delete_alert) + "?")
                            // Only the DAO record is deleted; the row disappears only after a new
                            // list is passed to setBreakInAlerts.
                            setPositiveButton(R.string.delete) { dialog, id ->
                                deleteAlert(context, alert)
                            }
                            setNegativeButton(android.R.string.cancel, null)
                        }
                        val alertDialog = builder.create()
                        alertDialog.show()
                    }
                    true
                }

                popup.show()
            }

        } else if (holder is BreakInToggleViewHolder) {
            // An unset preference reads as false, so the "on" button shows until the feature has
            // been enabled.
            val prefs = EvneMexApp.getInstance().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)

            // The header shows only the button that changes the current state. The "off" button
            // calls onTurnOffClicked and the "on" button calls onTurnOnClicked on the host.
            if (prefs.getBoolean("KEY_BREAK_IN_ALERT_ENABLED", false)) {
                holder.turnOffButton.visibility = View.VISIBLE
                holder.turnOffButton.setOnClickListener { (context as BreakInAlertsToggleListener).onTurnOffClicked() }
                holder.turnOnButton.visibility = View.GONE
            } else {
                holder.turnOnButton.visibility = View.VISIBLE
                holder.turnOnButton.setOnClickListener { (context as BreakInAlertsToggleListener).onTurnOnClicked() }
                holder.turnOffButton.visibility = View.GONE
            }
        }
    }

    /**
     * Ids equal positions, so the header is always id 0 and an alert's id changes whenever rows
     * before it are removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    inner class BreakInAlertViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var picView = itemView.findViewById(R.id.break_in_alert_pic) as ImageView
        var dateView = itemView.findViewById(R.id.date_break_in_alert) as TextView
        var timeView = itemView.findViewById(R.id.time_break_in_alert) as TextView
        var optionsView = itemView.findViewById(R.id.break_in_alert_options) as ImageView
    }

    inner class BreakInToggleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var turnOffButton = itemView.findViewById(R.id.turnOffBreakInAlertsBtn) as Button
        var turnOnButton = itemView.findViewById(R.id.turnOnBreakInAlertsBtn) as Button
    }
}
