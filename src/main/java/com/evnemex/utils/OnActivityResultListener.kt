/*
 * Callback for passing on an activity result's request code, result code and optional intent.
 */
package com.evnemex.utils

import android.content.Intent

interface OnActivityResultListener {
    fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?)
}
