package com.evnemex.utils

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

/**
 * Joins two LiveData sources: once both have emitted, every change of either one emits the
 * combiner's result over the latest value of each (so no half-loaded result is emitted).
 */
object ZipLiveData {
    interface Combiner<A, B, R> {
        fun combine(data1: A?, data2: B?): R
    }

    @JvmStatic
    fun <A, B, R> create(source1: LiveData<out A>, source2: LiveData<out B>, combiner: Combiner<A, B, R>): LiveData<R> {
        val result = MediatorLiveData<R>()
        // Flags, not null checks, so a source that emits null still counts as having emitted.
        var emitted1 = false
        var emitted2 = false
        // The other source's value is read right now, so the combiner always gets the latest of
        // both.
        result.addSource(source1) { emitted1 = true; if (emitted2) result.value = combiner.combine(it, source2.value) }
        result.addSource(source2) { emitted2 = true; if (emitted1) result.value = combiner.combine(source1.value, it) }
        return result
    }
}
