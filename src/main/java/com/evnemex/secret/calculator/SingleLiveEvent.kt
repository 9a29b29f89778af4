package com.evnemex.secret.calculator

import android.util.Log
import androidx.lifecycle.n_2
import androidx.lifecycle.v
import androidx.lifecycle.w
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Observable value that hands each value it is given to at most one observer callback.
 */
class SingleLiveEvent<T> : v<T>() {

    private val pending = AtomicBoolean(false)

    override fun h(owner: n_2, observer: w<in T>) {
        if (g()) {
            Log.w(TAG, "Multiple observers registered but only one will be notified of changes.")
        }

        // Pass a change on only once for each value that was set
        super.h(owner,
            object : w<T> {
                override fun d(t: T?) {
                    // The atomic swap makes only the first callback after a set see true; later
                    // observers and redeliveries are dropped.
                    if (pending.compareAndSet(true, false)) {
                        observer.d(t)
                    }
                }
            })
    }

    override fun n(t: T?) {
        // The flag must be raised before the parent dispatches, or the wrapped observer would skip
        // this value.
        pending.set(true)
        super.n(t)
    }

    companion object {
        private const val TAG = "SingleLiveEvent"
    }
}
