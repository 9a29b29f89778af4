/*
 * Lets the user pick the slideshow interval and order, then start playback. Both settings live in
 * the AppPreferences file. Tapping a row opens a popup menu; the chosen item is written with
 * apply(), and the row is redrawn by reading the preference again. Play reports request code 1002
 * with RESULT_OK to the parent fragment. The custom interval item instead reports 1002 with result
 * code 3 and closes the dialog without storing anything. The content view is inflated in
 * onCreateDialog and returned by onCreateView, so the dialog must be built first.
 */
package com.evnemex.dialogs

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.evnemex.EvneMexApp
import com.evnemex.ViewIds
import com.evnemex.secret.calculator.R
import com.evnemex.utils.ChildFragmentDoneCallback

class SlideshowConfigDialogFragment : DialogFragment() {
    /**
     * Assigned in onCreateDialog and returned from onCreateView, so the same view is the alert's
     * content and the fragment's view.
     */
    private lateinit var customView: View

    /**
     * Shows 3 when no interval has been stored yet. It uses requireView, so it can only run after
     * onCreateView has returned the view; called earlier, it throws.
     */
    private fun showSlideshowInterval() {
        // Get the values
        val sharedPrefs =
            requireContext().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        val slideshowIntervalSecNum = sharedPrefs.getInt("KEY_SLIDESHOW_INTERVAL_SEC", 3)

        // Show the values
        val slideshowIntervalSecondsNumTextView =
            requireView().findViewById<TextView>(ViewIds.slideshowIntervalSecondsNumTxtView)
        slideshowIntervalSecondsNumTextView.text = slideshowIntervalSecNum.toString()

        val slideshowIntervalSecondsTextView =
            requireView().findViewById<TextView>(ViewIds.slideshowIntervalSeconds)
        slideshowIntervalSecondsTextView.text = getString(R.string.seconds)
    }

    /**
     * Shows the stored string as it is, or Sequence when no order has been stored yet.
     */
    private fun showSlideshowOrder() {
        // Get the values
        val sharedPrefs =
            requireContext().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        val slideshowIntervalOrder = sharedPrefs.getString("KEY_SLIDESHOW_ORDER", "Sequence")

        // Show the values
        val slideshowOrderTextView =
            requireView().findViewById<TextView>(ViewIds.slideshowOrderTxtView)
        slideshowOrderTextView.text = slideshowIntervalOrder
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // DialogFragment builds its dialog before it asks for the view, so customView is already
        // set here; if onCreateDialog had not run first, reading the lateinit would throw.
        return customView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both rows are filled from preferences before their click handlers are attached.
        showSlideshowInterval()

        showSlideshowOrder()

        requireView().findViewById<RelativeLayout>(ViewIds.slideshowIntervalLayout).setOnClickListener {
            // The menu is anchored to the number text view, so it opens at the current value.
            val popup = PopupMenu(
                context,
                requireView().findViewById<TextView>(ViewIds.slideshowIntervalSecondsNumTxtView)
            )
            val inflater: MenuInflater = popup.menuInflater
            inflater.inflate(R.menu.slideshow_interval_popup_menu, popup.menu)

            popup.setOnMenuItemClickListener { item: MenuItem ->
                val slideshowInterval: Int
                when (item.itemId) {
                    R.id.one_sec_interval -> {
                        slideshowInterval = 1
                    }

                    R.id.two_sec_interval -> {
                        slideshowInterval = 2
                    }

                    R.id.three_sec_interval -> {
                        slideshowInterval = 3
                    }

                    R.id.four_sec_interval -> {
                        slideshowInterval = 4
                    }

                    // Leaves the choice of interval to the parent. Nothing is stored, the dialog
                    // closes, and returning true early skips the preference write below.
                    R.id.custom_interval -> {
                        val onActivityResultListener = parentFragment as ChildFragmentDoneCallback

                        onActivityResultListener.onActivityResult2(
                            1002,
                            3,
                            null
                        )

                        this@SlideshowConfigDialogFragment.dismiss()

                        return@setOnMenuItemClickListener true
                    }

                    else -> {
                        // A menu item not matched above stores an interval of 0 seconds.
                        slideshowInterval = 0
                    }
                }

                // Store it in the shared prefs
                val sharedPrefs: SharedPreferences =
                    EvneMexApp.instance.getSharedPreferences(
                        "AppPreferences",
                        Context.MODE_PRIVATE
                    )
                val editor: SharedPreferences.Editor = sharedPrefs.edit()
                editor.putInt("KEY_SLIDESHOW_INTERVAL_SEC", slideshowInterval)
                // apply() updates the in-memory preferences at once and writes to disk later, so
                // the read below already sees the new value. For example, picking the two-second
                // item stores 2 and the row then shows 2.
                editor.apply()

                // Show it
                showSlideshowInterval()

                true
            }
            popup.show()
        }

        requireView().findViewById<RelativeLayout>(ViewIds.slideshowOrderLayout).setOnClickListener {
            val popup: PopupMenu =
                PopupMenu(
                    activity,
                    requireView().findViewById<TextView>(ViewIds.slideshowOrderTxtView)
                )
            val inflater: MenuInflater = popup.menuInflater
            inflater.inflate(R.menu.slideshow_order_popup_menu, popup.menu)

            // Stores the localized label of the chosen item, and the row shows that same text; any
            // other item stores an empty string, which leaves the row blank.
            popup.setOnMenuItemClickListener { item: MenuItem ->
                val order: String = when (item.itemId) {
                    R.id.sequence_order -> getString(R.string.sequence)

                    R.id.random_order -> getString(R.string.random)

                    else -> ""
                }

                // Store it in the shared prefs
                val sharedPrefs: SharedPreferences =
                    EvneMexApp.instance.getSharedPreferences(
                        "AppPreferences",
                        Context.MODE_PRIVATE
                    )
                val editor: SharedPreferences.Editor = sharedPrefs.edit()
                editor.putString("KEY_SLIDESHOW_ORDER", order)
                editor.apply()

                // Show it
                showSlideshowOrder()

                true
            }
            popup.show()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(R.string.slideshow)

        customView = LayoutInflater.from(context).inflate(
            R.layout.dialog_configure_slideshow,
            null
        )
        builder.setView(customView)

        // Play sends no data with the result, and the alert closes itself after this listener
        // runs.
        builder.setPositiveButton(
            getString(R.string.play)
        ) { _: DialogInterface?, _: Int ->
            val onActivityResultListener = parentFragment as ChildFragmentDoneCallback

            onActivityResultListener.onActivityResult2(
                1002, AppCompatActivity.RESULT_OK, null
            )
        }

        return builder.create()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
