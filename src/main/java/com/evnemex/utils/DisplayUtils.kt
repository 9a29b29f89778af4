package com.evnemex.utils

import android.app.Activity
import android.graphics.Point

object DisplayUtils {
    /**
     * The room the system bars take beyond the app's window: the display's real size less the
     * size the app can use (y is the navigation bar's height in portrait, x its width in
     * landscape). Zero without an activity.
     */
    @JvmStatic
    fun getDisplaySize(activity: Activity?): Point {
        // Without an activity or its window manager, the result is Point(0, 0).
        val display = activity?.windowManager?.defaultDisplay ?: return Point()
        val usable = Point()
        val real = Point()
        display.getSize(usable)
        display.getRealSize(real)
        // For example, a real size of 1080x2400 and a usable size of 1080x2274 give (0, 126).
        return Point(real.x - usable.x, real.y - usable.y)
    }
}
