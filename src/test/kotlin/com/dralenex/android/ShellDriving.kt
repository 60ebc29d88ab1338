package com.dralenex.android

import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import kotlin.coroutines.ContinuationInterceptor

// Shared steps of the app-level tests.

/**
 * Compose keeps one main-thread dispatcher per JVM, tied to the Choreographer of the first test;
 * Robolectric makes a new Choreographer and drops the looper's queue between tests, which leaves
 * that dispatcher waiting on callbacks that never run (robolectric/robolectric#9043, #7055). This
 * points it at this test's Choreographer and lets it post again.
 */
fun freshUiDispatcher() {
    val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    val choreographer = Choreographer.getInstance()
    ReflectionHelpers.setField(main, "choreographer", choreographer)
    ReflectionHelpers.setField(main.frameClock, "choreographer", choreographer)
    ReflectionHelpers.setField(main, "scheduledTrampolineDispatch", false)
    ReflectionHelpers.setField(main, "scheduledFrameDispatch", false)
}

/** Starts MainActivity and, when [name] is given, confirms the first-run welcome with it. */
fun startApp(name: String? = "Ann"): Pair<ActivityController<MainActivity>, ComposeDriver> {
    freshUiDispatcher()
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val driver = ComposeDriver(controller.get())
    driver.settle()
    if (name != null) {
        driver.type(name)
        driver.click("Let's Play")
    }
    return controller to driver
}

/** The clickable node that holds exactly [texts] (and nothing else) among its descendants' texts. */
fun ComposeDriver.clickableWith(vararg texts: String): SemanticsNode? {
    fun all(n: SemanticsNode): List<String> = listOf(textOf(n)).filter { it.isNotEmpty() } + n.children.flatMap(::all)
    return nodes().firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null && all(it) == texts.toList() }
}

fun ComposeDriver.tap(vararg texts: String) {
    checkNotNull(clickableWith(*texts)) { "nothing clickable holds ${texts.toList()}: ${texts()}" }
        .config[SemanticsActions.OnClick].action!!.invoke()
    settle()
}

/** Lets the main looper and the app's background work run until [done], for at most ten seconds. */
fun ComposeDriver.settleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) { Thread.sleep(20); settle(100) }
}
