/*
 * Scroller that multiplies the duration of every startScroll request by a settable factor, which
 * is 6.0 unless it is changed.
 */
package com.evnemex.views

import android.content.Context
import android.view.animation.Interpolator
import android.widget.Scroller

internal class ScaledScroller(context: Context, interpolator: Interpolator) :
    Scroller(context, interpolator) {
    private var scrollFactor = 6.0

    fun setScrollFactor(scrollFactor: Double) {
        this.scrollFactor = scrollFactor
    }

    override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
        // For example, a 250 ms request runs for 1500 ms at factor 6.0. The call to toInt cuts off
        // any fraction.
        super.startScroll(startX, startY, dx, dy, (duration * scrollFactor).toInt())
    }
}
