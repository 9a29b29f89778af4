package com.evnemex

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * The README's start, not a test of the suite (surefire leaves it out; tools/start.sh runs it): starts
 * the manifest's launcher activity as a user's tap would, follows every activity it opens, then does
 * the steps given in the system property start.steps ('|' between them: the visible text or
 * description of a view to tap, "long:<text>" to long-press, "type:<text>" to type into the first
 * empty text field, "back", "home" to leave the app and come back), and writes what the screen
 * shows: target/start.png and its texts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val stack = ArrayList<Pair<ActivityController<out Activity>, Intent>>()

    @Test
    fun start() {
        // This fails here if the manifest declares no launcher activity.
        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        settle()
        println(screen("start"))
        // Blank steps are dropped, so an unset property or a trailing '|' runs no step.
        for (step in System.getProperty("start.steps").orEmpty().split('|').filter { it.isNotBlank() }) {
            act(step.trim())
            settle()
            println(screen(step.trim()))
        }
        val out = File("target/start.png")
        draw(out)
        println("Screen written to ${out.absolutePath}")
    }

    private fun open(intent: Intent) {
        // Only explicit intents can be followed; an intent without a component fails here.
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // CLEAR_TASK ends every open activity first, as a new task would; activities already
        // destroyed are skipped.
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
            stack.forEach { if (!it.first.get().isDestroyed) it.first.pause().stop().destroy() }
            stack.clear()
        } else {
            stack.lastOrNull()?.first?.let {
                // Only the top activity is stopped, because those below it were stopped when they
                // were covered.
                it.pause().stop()
                // a noHistory activity (the splash) goes once the user has left it
                val info = app.packageManager.getActivityInfo(it.get().componentName, 0)
                if (info.flags and ActivityInfo.FLAG_NO_HISTORY != 0) it.get().finish()
            }
        }
        // setup() runs create, start, postCreate, resume and visible, so the new activity is on
        // top at once.
        stack.add(Robolectric.buildActivity(cls, intent).setup() to intent)
    }

    /**
     * Runs the main looper and draws frames (half a second of app time each round, so animations
     * and short delays play out), opens what was started and closes what finished, until nothing
     * changes.
     */
    private fun settle() {
        // what the step started opens before any time passes, as a device pauses the activity that started it at once
        shadowOf(app).nextStartedActivity?.takeIf { it.component != null }?.let(::open)
        // At most 50 rounds of 10 frames, each round 500 ms of app time, 25 s in all. It returns
        // early once a round changes nothing.
        repeat(50) {
            repeat(10) {
                frame()
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                // background threads (the database, the workers) run in real time
                Thread.sleep(20)
            }
            val started = shadowOf(app).nextStartedActivity
            if (started != null && started.component != null) {
                open(started)
                // Opening an activity ends only this round; the next round settles the new
                // activity.
                return@repeat
            }
            // an activity that finished after starting the one above it
            stack.dropLast(1).firstOrNull { it.first.get().isFinishing }?.let {
                it.first.destroy()
                stack.remove(it)
                return@repeat
            }
            // Nothing changed this round: the stack is empty, or its top is still running.
            val top = stack.lastOrNull() ?: return
            if (!top.first.get().isFinishing) return
            top.first.pause().stop().destroy()
            stack.removeAt(stack.size - 1)
            val back = stack.lastOrNull() ?: return
            val finished = shadowOf(top.first.get())
            val parent = shadowOf(back.first.get())
            // A result is delivered only when the activity below started the finished one for a
            // result.
            parent.nextStartedActivityForResult?.let { parent.receiveResult(it.intent, finished.resultCode, finished.resultIntent) }
            back.first.restart().resume()
        }
    }

    private fun act(step: String) {
        // Topmost window first, so a dialog's text wins over the same text shown beneath it.
        val roots = roots().reversed()
        when {
            // back and home act on the top activity, and throw when the stack is empty.
            step == "back" -> stack.last().first.get().onBackPressed()
            // the app goes to the background for a second, then comes back to the front
            step == "home" -> stack.last().first.let {
                it.pause().stop()
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                it.restart().resume()
            }
            step.startsWith("type:") -> roots.firstNotNullOfOrNull { find(it) { v -> v is EditText && v.text.isEmpty() } }
                ?.let { (it as EditText).setText(step.substring(5)) } ?: println("No empty text field to type into")
            else -> {
                val long = step.startsWith("long:")
                val text = step.removePrefix("long:")
                // the first view showing the text that can be tapped (itself or a parent)
                fun target(v: View?): View? =
                    if (v == null || (if (long) v.isLongClickable else v.isClickable)) v else target(v.parent as? View)
                val target = roots.firstNotNullOfOrNull { root ->
                    find(root) { v -> label(v).equals(text, ignoreCase = true) && target(v) != null }
                }.let { target(it) }
                // a row of a list (a menu, a dialog's choices) is tapped through its list
                val list = target as? AdapterView<*>
                // The list's row whose subtree shows the text, or null when the target is not a
                // list.
                val row = list?.let { (0 until it.childCount).map(it::getChildAt).firstOrNull { r -> find(r) { v -> label(v).equals(text, ignoreCase = true) } != null } }
                when {
                    target == null -> println("Nothing to ${if (long) "long-press" else "tap"} shows \"$text\"")
                    // A long-press is never routed through the list; it goes to the target itself.
                    row != null && !long -> list.getPositionForView(row).let { list.performItemClick(row, it, list.getItemIdAtPosition(it)) }
                    long -> target.performLongClick()
                    else -> target.performClick()
                }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun roots(): List<View> {
        // WindowManagerGlobal holds every window's root view and is reached only by reflection.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>
        // Activities under the top one are stopped (hidden on a device); windows stack by type, so a
        // dialog shown while its activity was starting still lies above the activity.
        val hidden = stack.dropLast(1).map { it.first.get().window.decorView }
        // Zero-width windows are not laid out and cannot be drawn. sortedBy is stable, so windows
        // of one type keep the order they were added in.
        return views.filter { it.isShown && it.width > 0 && it !in hidden }
            .sortedBy { (it.layoutParams as? WindowManager.LayoutParams)?.type ?: 0 }
    }

    private fun screen(step: String): String {
        val out = StringBuilder("== after $step: ${stack.lastOrNull()?.first?.get()?.javaClass?.name}\n")
        for (root in roots()) {
            val texts = ArrayList<String>()
            collect(root, texts)
            out.append("  [window] ").append(texts.joinToString(" | ")).append('\n')
        }
        // Reset so that one step's toast is not reported again after the next step.
        ShadowToast.shownToastCount().takeIf { it > 0 }?.let {
            out.append("  [toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n')
            ShadowToast.reset()
        }
        return out.toString()
    }

    private fun collect(v: View, texts: MutableList<String>) {
        if (!v.isShown) return
        when {
            // An empty field shows its hint instead, bracketed so that fields stand apart from
            // plain text.
            v is EditText -> texts.add("[${v.text.ifEmpty { v.hint ?: "" }}]")
            v is TextView && v.text.isNotBlank() -> texts.add(v.text.toString().replace('\n', ' '))
            v !is ViewGroup && !v.contentDescription.isNullOrBlank() -> texts.add("(${v.contentDescription})")
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i), texts)
    }

    /** Draws the windows once, as a device does every frame (scrolling views and drawers move on in draw). */
    private fun frame() {
        for (root in roots()) {
            // Zero-height windows are skipped, because a zero-size bitmap cannot be made.
            if (root.height > 0) root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))
        }
    }

    private fun draw(file: File) {
        val roots = roots()
        val base = roots.firstOrNull() ?: return
        // The image takes the size of the bottom window's root view; upper windows are placed at
        // their screen offsets.
        val bitmap = Bitmap.createBitmap(base.rootView.width, base.rootView.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.BLACK)
        for (root in roots) {
            val at = IntArray(2)
            root.getLocationOnScreen(at)
            // Alpha 0x99 is 153 of 255, about 60% black, which dims everything below each upper
            // window.
            if (root !== base) canvas.drawColor(0x99000000.toInt())
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            root.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality value of 100 is ignored.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
