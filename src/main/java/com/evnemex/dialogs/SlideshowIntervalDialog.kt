/*
 * Asks the user for a slideshow interval in whole seconds, saves it to the private
 * "AppPreferences" store and reports back to the parent fragment. onCreateDialog builds the
 * AlertDialog and keeps the text field, then onResume installs the Set button's real click
 * handler. A value in range is written under KEY_SLIDESHOW_INTERVAL_SEC before the parent is told
 * with request code 1003. Bad input only gives error feedback and leaves the dialog open.
 */
package com.evnemex.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.evnemex.secret.calculator.R
import com.evnemex.utils.ChildFragmentDoneCallback
import android.view.animation.AnimationUtils

class SlideshowIntervalDialog : DialogFragment() {
    /**
     * Assigned in onCreateDialog, which runs before onResume, so the click handler can read it.
     */
    private lateinit var slideshowIntervalSecondsEditText: EditText

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Requests the soft keyboard when the dialog window appears, so the number can be typed at
        // once.
        dialog?.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }

    override fun onResume() {
        super.onResume()
        val d = dialog as AlertDialog?
        val positiveButton = d!!.getButton(AlertDialog.BUTTON_POSITIVE)
        // Replaces the button's default handling, which would dismiss on every press; here dismiss
        // runs only after a value is accepted.
        positiveButton.setOnClickListener {
            try {
                // toInt throws NumberFormatException for empty text, non-digits or numbers beyond
                // Int range, which lands in the catch below.
                val intervalSec: Int = slideshowIntervalSecondsEditText.text.toString().toInt()
                // Accepts 1 through 5555554; for example 0 or 5555555 goes to the else branch.
                if (intervalSec > 0 && intervalSec < 5555555) {
                    val prefs = requireActivity()
                        .getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
                    val editor = prefs.edit()
                    editor.putInt("KEY_SLIDESHOW_INTERVAL_SEC", intervalSec)
                    editor.apply()
                    dismiss()
                    (parentFragment as ChildFragmentDoneCallback).onActivityResult2(
                        1003,
                        Activity.RESULT_OK,
                        null
                    )
                } else {
                    // An out-of-range number is cleared and also vibrates, while unparseable text
                    // in the catch is kept and only shakes.
                    slideshowIntervalSecondsEditText.text.clear()
                    dialog?.window?.decorView
                        ?.performHapticFeedback(
                            HapticFeedbackConstants.VIRTUAL_KEY,
                            HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
                        )
                    val shake = AnimationUtils.loadAnimation(context, R.anim.shake_error)
                    slideshowIntervalSecondsEditText.startAnimation(shake)
                }
            } catch (e: NumberFormatException) {
                val shake = AnimationUtils.loadAnimation(context, R.anim.shake_error)
                slideshowIntervalSecondsEditText.startAnimation(shake)
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(getString(R.string.slideshow_interval))
        val li = LayoutInflater.from(context)
        val rootView: View = li.inflate(R.layout.dialog_slideshow_custom_interval, null)
        slideshowIntervalSecondsEditText =
            rootView.findViewById(R.id.slideshowIntervalSecondsEditText)
        builder.setView(rootView)
        // A null listener here leaves the click handling to onResume.
        builder.setPositiveButton(R.string.set, null)
        // Cancel only closes the dialog.
        builder.setNegativeButton(android.R.string.cancel) { _, _ -> }
        return builder.create()
    }
}
