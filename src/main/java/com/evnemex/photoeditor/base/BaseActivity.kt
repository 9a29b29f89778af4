package com.evnemex.photoeditor.base

import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the photo editor screen: a progress dialog that the user cannot dismiss while the editor
 * writes its output, and short messages.
 */
open class BaseActivity : AppCompatActivity() {

    private var progressDialog: AlertDialog? = null

    fun showProgress(message: String) {
        // Closes any dialog already showing, so a second call replaces it rather than leaving an
        // uncancelable one behind.
        dismissProgress()
        progressDialog = AlertDialog.Builder(this)
                .setView(ProgressBar(this))
                .setMessage(message)
                .setCancelable(false)
                .show()
    }

    fun dismissProgress() {
        // Does nothing when no dialog is showing.
        progressDialog?.dismiss()
        progressDialog = null
    }

    fun showMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
