package com.dralenex.android

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The first start: the welcome, its photo and name rules, and what a restart keeps. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start command draws: the picked photo is decoded for real
class FirstRunTest {
    @Test
    fun welcomeTakesANonBlankNameOnceAndTheNameIsKeptAcrossARestart() {
        val (first, d) = startApp(name = null)
        assertTrue(d.has("Welcome to Dralenex!"))
        assertFalse(d.has("Host a Game"))

        // The camera circle opens the photo picker; its answer is a small PNG, which the preview then shows.
        d.click("Tap to add")
        val png = File(first.get().cacheDir, "picked.png")
        val image = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        png.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val picker = shadowOf(first.get()).nextStartedActivityForResult
        shadowOf(first.get()).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        d.settle()
        assertFalse(d.has("Tap to add"))
        assertTrue(d.has("Tap to change"))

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
