/*
 * Formats the time elapsed since the chronometer's base as zero-padded HH:MM:SS on each tick,
 * replacing the widget's own text. For example, 3725000 ms gives 1 hour, then 2 minutes, then 5
 * seconds, shown as 01:02:05.
 */
package com.evnemex.activities

import android.os.SystemClock
import android.widget.Chronometer

object ChronometerTickListener : Chronometer.OnChronometerTickListener {

    override fun onChronometerTick(chronometer: Chronometer) {
        var time = SystemClock.elapsedRealtime() - chronometer.base
        val hours = (time / 3600000).toInt()
        time -= hours.toLong() * 3600000
        val minutes = (time / 60000).toInt()
        time -= minutes * 60000L
        val seconds = (time / 1000).toInt()
        val sHours = if (hours < 10) "0$hours" else hours.toString()
        val sMinutes = if (minutes < 10) "0$minutes" else minutes.toString()
        val sSeconds = if (seconds < 10) "0$seconds" else seconds.toString()
        chronometer.text = sHours + ":" + sMinutes + ":" + sSeconds
    }
}
