package com.dralenex.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The first start: the welcome, its name rules, and what a restart keeps. */
@RunWith(RobolectricTestRunner::class)
class FirstRunTest {
    @Test
    fun welcomeTakesANonBlankNameOnceAndTheNameIsKeptAcrossARestart() {
        val (first, d) = startApp(name = null)
        assertTrue(d.has("Welcome to Dralenex!"))
        assertFalse(d.has("Host a Game"))

        d.type("   ")
        assertNull("a blank name is refused", d.clickableWith("Let's Play"))
        d.type("Anneliese-Katharina-Brown")
        assertTrue(d.has("Anneliese-Katharin") && !d.has("Anneliese-Katharina"))

        d.type("  Ann ")
        d.click("Let's Play")
        assertTrue(d.has("Host a Game"))
        first.pause().stop().destroy()

        val (_, again) = startApp(name = null)
        assertFalse(again.has("Welcome to Dralenex!"))
        again.click("Settings")
        assertEquals("Ann", again.nodes().map(again::textOf).first { it == "Ann" })
    }
}
