/*
 * LiveData that hands each set value to an observer at most once, so re-subscribing after a
 * lifecycle restart does not replay the last value.
 */
package com.evnemex.secret.calculator

import android.util.Log
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

class SingleLiveEvent<T> : MutableLiveData<T>() {

    private val pending = AtomicBoolean(false)

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        if (hasActiveObservers()) {
            Log.w(TAG, "Multiple observers registered but only one will be notified of changes.")
        }

        // Pass a change on only once for each value that was set
        super.observe(owner,
            object : Observer<T> {
                override fun onChanged(t: T?) {
                    // compareAndSet clears the flag atomically; with several observers only the
                    // first one to run receives each value.
                    if (pending.compareAndSet(true, false)) {
                        observer.onChanged(t)
                    }
                }
            })
    }

    override fun setValue(t: T?) {
        // The flag must be raised before dispatch, or the wrapper would drop this value; postValue
        // also ends up here on the main thread.
        pending.set(true)
        super.setValue(t)
    }

    companion object {
        private const val TAG = "SingleLiveEvent"
    }
}
