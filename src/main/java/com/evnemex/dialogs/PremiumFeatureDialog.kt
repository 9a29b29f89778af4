package com.evnemex.dialogs

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.evnemex.activities.PremiumActivity
import com.evnemex.secret.calculator.R

/**
 * Shown when a premium feature is asked for without premium: says so and offers the premium screen.
 */
class PremiumFeatureDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Both buttons dismiss the dialog; only the positive one also opens PremiumActivity.
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.premium_feature)
            .setMessage(R.string.premium_feature_desc)
            .setPositiveButton(R.string.go_premium) { _, _ ->
                startActivity(Intent(requireContext(), PremiumActivity::class.java))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }
}
