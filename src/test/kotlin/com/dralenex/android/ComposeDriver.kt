@file:OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)

package com.dralenex.android

import android.app.Activity
import android.view.View
import android.view.Choreographer
import android.view.MotionEvent
import android.os.SystemClock
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import android.os.Handler
import android.os.Looper
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.util.ReflectionHelpers

/** Test helper: reads and drives a Compose screen through its semantics, as a person would through the screen. */
class ComposeDriver(private val activity: Activity) {
    init { freshUiDispatcher() }

    /**
     * Lets the main looper run for [millis] of virtual time (animations, delays, effects), then
     * measures and lays out what changed, as a drawn frame would (Robolectric draws none here).
     */
    fun settle(millis: Long = 500) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        roots().forEach { it.measureAndLayoutForTest() }
    }

    private fun roots(view: View = activity.window.decorView): List<ViewRootForTest> = when {
        view is ViewRootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        roots().forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    fun textOf(node: SemanticsNode): String =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty() +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)))
            .joinToString(" ", transform = AnnotatedString::text)

    /** Every text on the screen, in tree order. */
    fun texts(): List<String> = nodes().map(::textOf).filter { it.isNotEmpty() }

    fun has(text: String): Boolean = texts().any { text in it }

    fun find(text: String): SemanticsNode =
        nodes().firstOrNull { text in textOf(it) } ?: error("no \"$text\" on screen: ${texts()}")

    /** Clicks the nearest clickable node that holds [text] (a button's label sits in a child of the button). */
    fun click(text: String, settleMillis: Long = 500) {
        var n: SemanticsNode? = find(text)
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        checkNotNull(n) { "\"$text\" is not clickable" }.config[SemanticsActions.OnClick].action!!.invoke()
        settle(settleMillis)
    }

    /** Taps the screen at the centre of the node that holds [text], as a finger would: through pointer input, not semantics. */
    fun press(text: String) {
        val centre = find(text).boundsInRoot.center
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(time, time, action, centre.x, centre.y, 0)
            (roots().first() as View).dispatchTouchEvent(event)
            event.recycle()
        }
        settle()
    }

    /** Types [value] into the [index]th text field on the screen. */
    fun type(value: String, index: Int = 0) {
        val field = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }[index]
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle()
    }
}

/**
 * Compose keeps one main-thread dispatcher per JVM, tied to the Choreographer of the first test;
 * Robolectric makes a new Choreographer and drops the looper's queue between tests, which leaves
 * that dispatcher waiting on callbacks that never run (robolectric/robolectric#9043, #7055). This
 * points it at this test's Choreographer and posts its callback again.
 */
private fun freshUiDispatcher() {
    val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    val choreographer = Choreographer.getInstance()
    ReflectionHelpers.setField(main, "choreographer", choreographer)
    ReflectionHelpers.setField(main.frameClock, "choreographer", choreographer)
    // Runs whatever waited on a dropped callback, and lets the dispatcher post again.
    val callback = ReflectionHelpers.getField<Any>(main, "dispatchCallback")
    ReflectionHelpers.setField(main, "scheduledTrampolineDispatch", true)
    ReflectionHelpers.setField(main, "scheduledFrameDispatch", true)
    ReflectionHelpers.getField<Handler>(main, "handler").post(callback as Runnable)
    choreographer.postFrameCallback(callback as Choreographer.FrameCallback)
}
