/*
 * Shows a dialog explaining vault recovery, with text that names the lock type saved in
 * AppPreferences.
 */
package com.evnemex.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.evnemex.model.LockType
import com.evnemex.secret.calculator.R

class LearnMoreRecoveryDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        val view = LayoutInflater.from(context).inflate(R.layout.fragment_learn_more_vault_recovery, null)
        val vaultRecoveryIfForgetTxt = view.findViewById<TextView>(R.id.vault_recovery_if_forget_txt)

        // get lock type
        val appPrefs = context!!.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        // An absent lock_type key gives -1. If fromInt returns null for the stored value, the !!
        // throws, so a lock type must be saved before this dialog opens.
        val lockType = LockType.fromInt(appPrefs.getInt("lock_type", -1))!!

        vaultRecoveryIfForgetTxt.text = getString(R.string.if_forget_vault_recovery, lockType.displayName)
        builder.setView(view)
        return builder.create()
    }
}
