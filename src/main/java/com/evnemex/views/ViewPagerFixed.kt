/*
 * ViewPager that uses reflection, when it is built, to replace its internal scroller with a
 * ScaledScroller built from ViewPager's own interpolator. After that, setScrollDurationFactor can
 * slow down or speed up page animations. Touch handling goes to ViewPager, but if ViewPager throws
 * an IllegalArgumentException, the stack trace is printed and the event is reported as unhandled
 * (false) instead of crashing.
 */
package com.evnemex.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.Interpolator
import androidx.viewpager.widget.ViewPager

class ViewPagerFixed : ViewPager {
    private lateinit var mScroller: ScaledScroller

    constructor(context: Context) : super(context) {
        initViewPagerScroller()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViewPagerScroller()
    }

    // Replaces ViewPager's private scroller with one whose scroll duration can be scaled.
    private fun initViewPagerScroller() {
        // Any reflection failure is swallowed. ViewPager then keeps its default scroller, and
        // mScroller stays uninitialized.
        try {
            val scrollerField = ViewPager::class.java.getDeclaredField("mScroller")
            scrollerField.isAccessible = true
            val sInterpolatorField = ViewPager::class.java.getDeclaredField("sInterpolator")
            sInterpolatorField.isAccessible = true
            val context = context
            // sInterpolator is read with a null receiver, which works because it is a static
            // field.
            val interpolator = sInterpolatorField[null] as Interpolator
            mScroller = ScaledScroller(context, interpolator)
            scrollerField[this] = mScroller
        } catch (ignored: Exception) {
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return try {
            super.onInterceptTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            false
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return try {
            super.onTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Works only if initViewPagerScroller succeeded. Otherwise reading the lateinit mScroller
     * throws UninitializedPropertyAccessException.
     */
    fun setScrollDurationFactor(scrollFactor: Double) {
        mScroller.setScrollFactor(scrollFactor)
    }
}
