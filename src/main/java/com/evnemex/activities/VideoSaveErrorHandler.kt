/*
 * Reports a failed video save. Passed to launch as a coroutine context element, it records the
 * exception in Crashlytics and shows a long snackbar with the video failure message over the
 * activity's content view.
 */
package com.evnemex.activities

import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evnemex.secret.calculator.R
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class VideoSaveErrorHandler(
        private val activity: MyCameraActivity
) : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(exception)
        Snackbar.make(activity.findViewById(android.R.id.content),
                R.string.failed_saving_video, Snackbar.LENGTH_LONG).show()
    }
}
