package com.evnemex

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The first shown view of v's tree, v included, that passes the test. */
fun find(v: View, test: (View) -> Boolean): View? {
    // A hidden view hides its whole subtree, so its children are never searched.
    if (!v.isShown) return null
    if (test(v)) return v
    // The search is depth first in child order, so the earliest matching subtree wins.
    if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), test)?.let { return it }
    return null
}

/** What a user reads on the view: its text, else its description. */
fun label(v: View): String =
    ((v as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() } ?: v.contentDescription?.toString() ?: "").trim()

/** Taps (or long-presses) the view as a finger would: a menu's row through its list, else the nearest tappable parent. */
fun touch(view: View, long: Boolean = false) {
    var row = view
    // Climbs to the view sitting directly under an AdapterView, if any ancestor is one.
    while (row.parent is View && row.parent !is AdapterView<*>) row = row.parent as View
    val list = row.parent as? AdapterView<*>
    if (list != null) {
        // The row is tapped through the list so that the list's item-click listener fires.
        list.getPositionForView(row).let { list.performItemClick(row, it, list.getItemIdAtPosition(it)) }
    } else {
        var target = view
        // This fails with a cast error when no ancestor up to the root can take the tap.
        while (!(if (long) target.isLongClickable else target.isClickable)) target = target.parent as View
        if (long) target.performLongClick() else target.performClick()
    }
}

/** The main looper runs for 50 ms of app time and the screen is drawn (drawers move on in draw). */
fun frame(root: View) {
    // A short real-time pause lets background threads post their results before the looper runs.
    Thread.sleep(5)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    // A view that is not yet laid out has zero width, and a zero-size bitmap cannot be created.
    if (root.width > 0) root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))
}

/** Draws frames of the screen until [value] gives something other than null or false. */
fun <T : Any> awaitDrawn(what: String, root: View, value: () -> T?): T {
    // At most 300 frames: 15 s of app time (300 × 50 ms), plus at least 1.5 s of real time from
    // the sleeps.
    repeat(300) {
        // False counts as not seen yet, so a Boolean test can be awaited as it is.
        value()?.takeIf { it != false }?.let { return it }
        frame(root)
    }
    throw AssertionError("Not seen: $what")
}

/** Runs the main looper until [value] gives something (work on the IO dispatcher comes back to it). */
fun <T : Any> awaitMain(value: () -> T?): T {
    // At most 300 rounds, so at least 6 s of real time for work running on other threads.
    repeat(300) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("timed out")
}

/** A test that opens activities and taps them as a user would; those that finish are destroyed, as the system does. */
abstract class ActivitiesTest {
    val opened = ArrayList<ActivityController<out Activity>>()

    inline fun <reified T : Activity> open(intent: Intent = Intent(ApplicationProvider.getApplicationContext(), T::class.java)): T =
        Robolectric.buildActivity(T::class.java, intent).setup().also { opened.add(it) }.get().also { idle() }

    /** The activity that was just started, opened. */
    inline fun <reified T : Activity> next(): T {
        idle()
        val intent = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(T::class.java.name, intent?.component?.className)
        return open(intent)
    }

    fun press(activity: Activity, keys: String) = keys.forEach { tap(activity, it.toString()) }

    /** Taps the view showing the text (or its tappable parent: the backspace key). */
    fun tap(activity: Activity, text: String) {
        fun tappable(v: View) = generateSequence(v) { it.parent as? View }.firstOrNull { it.isClickable }
        // The !! cannot fail, because the found view already passed the tappable test.
        tappable(await { find(activity.window.decorView) { (it as? TextView)?.text?.toString() == text && tappable(it) != null } })!!.performClick()
        idle()
    }

    fun shows(activity: Activity, text: String) = find(activity.window.decorView) { (it as? TextView)?.text?.toString() == text } != null

    /** The positive button of the dialog on top. */
    fun ok() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** Runs the main looper; activities that finished are destroyed. */
    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        // The filter copies the list first, so removing from opened inside forEach does not break
        // the iteration.
        opened.filter { it.get().isFinishing }.forEach { it.pause().stop().destroy(); opened.remove(it) }
    }

    fun <T> await(value: () -> T?): T {
        // At most 1000 rounds, so at least 10 s of real time.
        repeat(1000) {
            idle()
            value()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }
}
