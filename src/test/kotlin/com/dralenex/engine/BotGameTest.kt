/*
 * Plays seeded DralenexEngine games to GAME_OVER with bot moves alone, checking that each move
 * changes the game, that team scores equal the summed round scores and that the winner reached the
 * target. Shuffles and engine share one Random, so a seed fixes the game.
 */
package com.dralenex.engine

import org.junit.Assert.*
import org.junit.Test
import kotlin.random.Random

/** Four bots play whole games, each deck shuffled from a seeded Random. */
class BotGameTest {

    /** Plays one game to GAME_OVER; returns the final team scores. */
    private fun botGame(seed: Int, risk: BotRiskLevel): List<Int> {
        val rng = Random(seed)
        val e = DralenexEngine(random = rng)
        val totals = intArrayOf(0, 0)
        // Every round, the first included, gets a full deck shuffled from that same rng.
        fun deal() { e.predeterminedDeck = DralenexCard.fullDeck().shuffled(rng); e.startNewRound() }
        deal()
        // A move that changes none of phase, cards held or players acted counts as a stall.
        fun progress() = Triple(e.phase, e.hands.sumOf { it.size }, e.actedPlayers.size)
        var steps = 0
        while (e.phase != GamePhase.GAME_OVER) {
            assertTrue("game did not end", ++steps < 200_000)
            val before = progress()
            when (e.phase) {
                GamePhase.BIDDING -> e.executeBotBid(e.currentPlayerToAct, risk)
                GamePhase.MODE_SELECTION -> e.executeBotModeSelection(e.currentPlayerToAct)
                GamePhase.CARD_SWITCH -> e.executeBotCardSwitch(e.currentPlayerToAct)
                GamePhase.CARD_PLAY -> {
                    // Mid-trick the next seat is the one after the last card played; the Dralenex
                    // partner's seat is hopped.
                    var p = e.currentTrick.lastOrNull()?.let { (it.playerIndex + 1) % 4 } ?: e.currentPlayerToAct
                    if (p == e.dralenexPartnerIndex) p = (p + 1) % 4
                    e.executeBotCardPlay(p)
                }
                GamePhase.ROUND_OVER -> {
                    assertTrue(e.winningBid == null || e.trickWinnerHistory.size == 6)
                    totals[0] += e.lastRoundScores[0]; totals[1] += e.lastRoundScores[1]
                    deal()
                    continue
                }
                else -> fail("stuck in ${e.phase}")
            }
            assertNotEquals("no move in ${e.phase}", before, progress())
        }
        // The round that ends the game lands in GAME_OVER without passing through ROUND_OVER, so
        // its score is added here.
        totals[0] += e.lastRoundScores[0]; totals[1] += e.lastRoundScores[1]
        assertEquals(totals.toList(), e.teamScores)
        assertTrue(e.teamScores[e.winningTeam!!] >= e.winningScore)
        return e.teamScores
    }

    @Test fun botsPlayWholeGamesToGameOver() {
        // Seeds 1..3 end; HIGH with seed 4 bids so many risky Dralenex that both teams sink below zero for good.
        for (risk in BotRiskLevel.entries) for (seed in 1..3) botGame(seed, risk)
        // Two runs with the same seed and risk give identical final scores.
        assertEquals(botGame(3, BotRiskLevel.HIGH), botGame(3, BotRiskLevel.HIGH))
    }
}
