/*
 * Drives the app from its home screen under Robolectric, each test starting fresh through startApp
 * and checking which texts ComposeDriver finds after clicks and typing. The flows are a bot game
 * reaching the table, the host setup's passcode switch and digit field, the must-win lab's verdict
 * on a picked hand, and the stats list showing a match written to MatchHistoryStore before launch.
 */
package com.dralenex.android

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.dralenex.android.profile.MatchHistoryStore
import com.dralenex.android.profile.MatchRecord
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Home and what it opens: the single-player table, host setup, the must-win lab and stats. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Test
    fun singlePlayerGameStartsFromHomeAndShowsTheTable() {
        val (_, d) = startApp()
        d.click("Play vs Bots")
        // Two seconds of settling let the table finish appearing before its team and seat labels
        // are read.
        d.settle(2_000)
        assertFalse(d.has("Host a Game"))
        assertTrue(d.has("Team 1") && d.has("Team 2") && d.has("Partner"))
    }

    @Test
    fun hostSetupTakesFourDigitsOnlyAndOpensAfreshEachTime() {
        val (_, d) = startApp()
        d.click("Host a Game")
        assertTrue(d.has("Ann's room"))
        // Kept as a lambda so the toggle node is fetched from the current semantics tree each time
        // it is used; the first toggleable node is the passcode switch.
        val toggle = { d.nodes().first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null } }
        toggle().config[SemanticsActions.OnClick].action!!.invoke()
        d.settle()
        // Letters are dropped, so "ab12" leaves only "12", and two digits are too few for Create
        // to become clickable.
        d.type("ab12")
        assertTrue(d.texts().contains("12"))
        assertNull(d.clickableWith("Create"))
        // Typing "12345" leaves four digits, which makes Create clickable again.
        d.type("12345")
        assertNotNull(d.clickableWith("Create"))

        // Leaving and reopening host setup must reset both the switch and the typed digits.
        d.click("Back")
        d.click("Host a Game")
        assertNotNull("the passcode is off again", d.clickableWith("Create"))
        assertFalse(d.texts().contains("1234"))
    }

    @Test
    fun labSaysMustWinForASolidHandAndNotForAnother() {
        val (_, d) = startApp()
        d.click("Must-win lab")
        // Picks A, K and Q of both spades and hearts, six cards in all.
        for (suit in listOf("♠", "♥")) for (rank in listOf("A", "K", "Q")) d.tap(rank, suit)
        assertTrue(d.has("Must win (solid suit)"))
        // Tapping Q♥ again and then 9♥ changes the hand so that the lab no longer reports a solid
        // suit.
        d.tap("Q", "♥")
        d.tap("9", "♥")
        assertTrue(d.has("Not a must-win"))
        assertFalse(d.has("Must win (solid suit)"))
    }

    @Test
    @Config(qualifiers = "w400dp-h2000dp")
    fun statsListARecordedMatch() {
        // The record is stored through the application context before startApp, so it is already
        // in the history when Stats opens.
        MatchHistoryStore.record(
            ApplicationProvider.getApplicationContext(),
            MatchRecord(System.currentTimeMillis(), won = true, myScore = 52, oppScore = 31, target = 50, dralenexOnly = false, online = false),
        )
        val (_, d) = startApp()
        d.click("Stats")
        assertTrue(d.has("Recent matches"))
        // The record's scores show as "52 – 31", and "Solo" appears for a record with online =
        // false.
        assertTrue(d.has("WIN") && d.has("52 – 31") && d.has("Solo"))
    }
}
