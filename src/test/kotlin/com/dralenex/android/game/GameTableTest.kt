package com.dralenex.android.game

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import com.dralenex.android.ComposeDriver
import com.dralenex.android.LocalLocalization
import com.dralenex.android.LocalizationState
import com.dralenex.android.multiplayer.Setup
import com.dralenex.android.profile.MatchHistoryStore
import com.dralenex.engine.BidValue
import com.dralenex.engine.DralenexCard
import com.dralenex.engine.GameMode
import com.dralenex.engine.GamePhase
import com.dralenex.engine.Suit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

/** The table screen as the app composes it: GameScreen over a GameStateHolder, driven through its semantics. */
@RunWith(RobolectricTestRunner::class)
// Instrumented, the screen's System.currentTimeMillis() (turn timer, emoji cooldown) reads the looper's virtual clock.
@Config(instrumentedPackages = ["com.dralenex.android.game"])
class GameTableTest {
    private lateinit var activity: ComponentActivity
    private lateinit var driver: ComposeDriver

    /** Seat 0 is dealt every card of one suit (the deal goes round-robin from seat 0); dealer 3 lets seat 0 bid first. */
    private val solidSuit = Suit.entries.first()
    private val mustWinDeck: List<DralenexCard> = run {
        val (mine, rest) = DralenexCard.fullDeck().partition { it.suit == solidSuit }
        List(24) { i -> if (i % 4 == 0) mine[i / 4] else rest[i - i / 4 - 1] }
    }

    private fun open(deck: List<DralenexCard> = mustWinDeck, winningScore: Int = 50): GameStateHolder {
        val holder = GameStateHolder(initialSetup = Setup(deck.map { it.id }, dealerIndex = 3, winningScore = winningScore))
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            CompositionLocalProvider(LocalLocalization provides LocalizationState.fromContext(activity)) {
                GameScreen(holder = holder)
            }
        }
        driver = ComposeDriver(activity)
        driver.settle(3_500) // the start banner
        return holder
    }

    private fun exact(text: String): SemanticsNode = driver.nodes().first { driver.textOf(it) == text }

    private fun clickNode(node: SemanticsNode) {
        var n: SemanticsNode? = node
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!.invoke()
        driver.settle()
    }

    /**
     * Runs [block] a frame every 16 ms, so what moves is caught on its way (by default a frame follows at once,
     * and a moving screen spins frames until its wall-clock delays have passed).
     */
    private fun <T> frameByFrame(block: () -> T): T {
        ShadowChoreographer.setPostFrameCallbackDelay(16)
        return try {
            block()
        } finally {
            // Back to a frame at once; the pending frame must still come, or the (shared) UI dispatcher waits on it for good.
            ShadowChoreographer.setPostFrameCallbackDelay(0)
            driver.settle(100)
        }
    }

    /** Bids Dralenex through the two-stage confirm, waits for the bots to pass, picks High. */
    private fun bidDralenexAndPickHigh(holder: GameStateHolder) {
        assertTrue(driver.has("Your bid"))
        clickNode(exact(BidValue.DRALENEX.wireName))
        driver.click("Accept")
        driver.click("Yes, bid")
        repeat(12) { if (holder.engine.phase == GamePhase.BIDDING) driver.settle(1_000) }
        assertEquals(GamePhase.MODE_SELECTION, holder.engine.phase)
        clickNode(exact("High"))
        val wb = holder.engine.winningBid
        assertEquals(Triple(0, BidValue.DRALENEX, GameMode.High), Triple(wb?.playerIndex, wb?.bid, holder.engine.selectedMode))
    }

    @Test
    fun localPlayerBidsPicksModeAndPlaysACard() {
        val holder = open()
        bidDralenexAndPickHigh(holder)
        driver.click("Decline switch")
        assertEquals(GamePhase.CARD_PLAY, holder.engine.phase)
        val card = holder.engine.hands[0].first()
        val cardNode = driver.nodes().first { n ->
            n.config.getOrNull(SemanticsActions.OnClick) != null &&
                n.children.map(driver::textOf) == listOf(card.rank.display, card.suit.symbol)
        }
        clickNode(cardNode)
        driver.click("Play")
        assertEquals(listOf(0 to card), holder.engine.currentTrick.map { it.playerIndex to it.card })
    }

    @Test
    fun letItFlameScoresAllSixTricksToTheBidder() {
        val holder = open()
        bidDralenexAndPickHigh(holder)
        val flameTops = frameByFrame {
            driver.click("Let It Flame", settleMillis = 16)
            driver.nodes().filter { driver.textOf(it) in listOf("\ud83d\udd25", "\u2728") }
                .map { it.layoutInfo.coordinates.run { localToRoot(Offset(size.width / 2f, size.height / 2f)) }.y - it.size.height / 2f }
        }
        // The flames set off from just below the screen's bottom edge.
        val bottom = activity.window.decorView.height
        assertEquals(24, flameTops.size)
        assertTrue("flames start at $flameTops", flameTops.all { it > bottom && it <= bottom + 80 })
        driver.settle(3_500) // the flame overlay
        assertEquals(List(6) { 0 }, holder.engine.trickWinnerHistory)
        assertTrue(holder.engine.lastRoundScores[0] > 0)
        assertEquals(holder.engine.lastRoundScores[0] to 0, holder.makerContractTotals(0))
        assertTrue(driver.has("You made the Dralenex contract (6 of 6 tricks)"))
    }

    @Test
    fun turnTimerPassesForAnIdleLocalPlayer() {
        val holder = open()
        assertTrue(driver.has("Pass (25s)"))
        driver.settle(24_000)
        assertTrue(0 !in holder.engine.passedPlayers)
        driver.settle(1_500)
        assertTrue(0 in holder.engine.passedPlayers)
    }

    @OptIn(ExperimentalComposeUiApi::class)
    @Test
    fun emojiSentToASeatFliesToThatSeat() {
        val holder = open()
        clickNode(exact("Right"))
        assertTrue(driver.has("Send to Right"))
        val nearest = frameByFrame {
            // A reaction from Partner to Left is in the air first, and lands while the one sent here flies.
            holder.onEmojiReceived!!(2, 3, "\ud83c\udf82", false)
            driver.settle(700)
            driver.click("\ud83d\udc4d")
            repeat(55) { driver.settle(16) }
            // Nothing draws under Robolectric, and Compose lays out moved content as it draws.
            fun layOut(v: View): Unit = if (v is ViewRootForTest) v.measureAndLayoutForTest() else
                (v as? ViewGroup)?.let { g -> (0 until g.childCount).forEach { layOut(g.getChildAt(it)) } } ?: Unit
            layOut(activity.window.decorView)
            fun centre(n: SemanticsNode) = n.boundsInRoot.center
            val glyph = centre(exact("\ud83d\udc4d"))
            listOf("Right", "Left", "Partner", "You").minBy { (centre(exact(it)) - glyph).getDistance() }
        }
        assertEquals("Right", nearest)
    }

    @Test
    fun aiAssistPlaysASinglePlayerGameToTheEndAndRecordsIt() {
        val holder = open(DralenexCard.fullDeck().shuffled(), winningScore = 10)
        holder.aiAssistThisRoundOnly = false
        holder.aiAssistEnabled = true
        repeat(240) {
            when (holder.engine.phase) {
                GamePhase.GAME_OVER -> return@repeat
                GamePhase.ROUND_OVER -> driver.click("Next Round")
                else -> driver.settle(10_000)
            }
        }
        assertEquals(GamePhase.GAME_OVER, holder.engine.phase)
        val record = MatchHistoryStore.all(activity).single()
        assertEquals(holder.engine.winningTeam == 0, record.won)
        assertEquals(holder.engine.teamScores[0], record.myScore)
    }
}
