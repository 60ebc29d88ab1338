package com.dralenex.android

import androidx.compose.ui.semantics.SemanticsActions
import androidx.test.core.app.ApplicationProvider
import com.dralenex.android.audio.GameAudio
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

// Shared steps of the app-level tests.

/** Starts MainActivity and, when [name] is given, confirms the first-run welcome with it. */
fun startApp(name: String? = "Ann"): Pair<ActivityController<MainActivity>, ComposeDriver> {
    // Under Robolectric an AudioTrack write never blocks, so the music loop would keep a core busy
    // for the rest of the run; music is switched off first, as a player would in Settings.
    GameAudio.shared(ApplicationProvider.getApplicationContext()).musicEnabled = false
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
