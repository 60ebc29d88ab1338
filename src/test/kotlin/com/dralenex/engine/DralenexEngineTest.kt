/*
 * Drives single DralenexEngine rounds through fixed decks to check the deal, the one-lap auction,
 * the Dralenex partner's switch, legal plays, trick winners, scoring and the let-it-flame
 * shortcut. deckOf lays out chosen hands for the round-robin deal, bidRound deals and runs the
 * auction, and playOut finishes with each seat's first legal card, so a deck fixes every trick.
 */
package com.dralenex.engine

import com.dralenex.engine.Rank.*
import com.dralenex.engine.Suit.*
import org.junit.Assert.*
import org.junit.Test

/** The rules of one round: deal, bidding, mode, play, scoring, let it flame. */
class DralenexEngineTest {

    private fun c(s: Suit, r: Rank) = DralenexCard(s, r)
    private fun suit(s: Suit) = Rank.dralenexRanks.map { c(s, it) }

    /** A deck that deals these four hands (cards go round-robin from seat 0). */
    private fun deckOf(vararg h: List<DralenexCard>) = List(24) { h[it % 4][it / 4] }

    /** Seat 0 wins four heart tricks, then seat 1 the last two spade tricks (first legal card each, in seat order). */
    private val fourTwoDeck = deckOf(
        listOf(c(HEARTS, ACE), c(HEARTS, KING), c(HEARTS, QUEEN), c(HEARTS, JACK), c(SPADES, NINE), c(SPADES, TEN)),
        listOf(c(HEARTS, NINE), c(HEARTS, TEN), c(SPADES, JACK), c(SPADES, QUEEN), c(SPADES, KING), c(SPADES, ACE)),
        suit(CLUBS), suit(DIAMONDS),
    )

    /** Deals [deck] from [start]; [bidder] bids [bid], the others pass. */
    private fun DralenexEngine.bidRound(deck: List<DralenexCard>, start: Int, bidder: Int, bid: BidValue) {
        // The engine clears the preset deck after one deal, so every round sets it again.
        predeterminedDeck = deck
        shuffleAndDeal(start)
        // Four actions close the lap; the bidder is matched against currentPlayerToAct, so any
        // start seat works.
        repeat(4) { val p = currentPlayerToAct; if (p == bidder) placeBid(bid, p) else pass(p) }
    }

    /** Plays the round out, each seat in turn its first legal card. */
    private fun DralenexEngine.playOut() {
        // Each pass plays one trick, led by currentPlayerToAct, which is the last trick's winner
        // after the first.
        while (phase == GamePhase.CARD_PLAY) {
            var p = currentPlayerToAct
            // Under a Dralenex bid the partner sits out: three cards a trick, and the partner's
            // seat is hopped.
            repeat(if (dralenexPartnerIndex == null) 4 else 3) {
                if (p == dralenexPartnerIndex) p = (p + 1) % 4
                assertTrue(playCard(hands[p].first { canPlay(it, p) }, p))
                p = (p + 1) % 4
            }
        }
    }

    @Test fun dealUsesPresetDeckOnceAndDealerMovesOn() {
        val e = DralenexEngine()
        e.predeterminedDeck = DralenexCard.fullDeck()
        e.shuffleAndDeal(2)
        // Cards go round-robin from seat 0 whatever the start seat, so seat 1 gets deck cards 1,
        // 5, 9 and on; the start seat only sets who bids first.
        assertEquals(DralenexCard.fullDeck().filterIndexed { i, _ -> i % 4 == 1 }, e.hands[1])
        assertNull(e.predeterminedDeck)
        assertEquals(GamePhase.BIDDING, e.phase)
        assertEquals(2, e.currentPlayerToAct)

        // Dealer 3 wraps to 0, and seat 1, after the dealer, acts first.
        e.dealerIndex = 3
        e.startNewRound()
        assertEquals(0, e.dealerIndex)
        assertEquals(1, e.currentPlayerToAct)
        assertTrue(e.hands.all { it.size == 6 })
        assertEquals(DralenexCard.fullDeck().toSet(), e.hands.flatten().toSet())
    }

    @Test fun biddingIsOneLapAndTheLastBidderWins() {
        val e = DralenexEngine()
        e.shuffleAndDeal(1)
        e.placeBid(BidValue.TWO, 1)
        assertEquals(2, e.currentPlayerToAct)
        e.pass(2)
        e.placeBid(BidValue.FOUR, 3)
        assertEquals(0, e.currentPlayerToAct)
        e.pass(0)
        assertEquals(GamePhase.MODE_SELECTION, e.phase)
        // The fourth action ended the lap; seat 3's FOUR, the last bid, beat seat 1's TWO.
        assertEquals(DralenexEngine.WinningBid(3, BidValue.FOUR), e.winningBid)

        e.selectMode(GameMode.High)
        assertEquals(GamePhase.CARD_PLAY, e.phase)
        assertTrue(e.canPlayerPlayInCurrentTrick(3))
        assertFalse(e.canPlayerPlayInCurrentTrick(0))

        e.shuffleAndDeal(0)
        // Four passes leave no contract; the round ends at once with nothing scored.
        repeat(4) { e.pass(e.currentPlayerToAct) }
        assertEquals(GamePhase.ROUND_OVER, e.phase)
        assertNull(e.winningBid)
        assertEquals(listOf(0, 0), e.lastRoundScores)
        assertEquals(listOf(0, 0), e.teamScores)
    }

    @Test fun dralenexPartnerSwitchesOneCardThenSitsOut() {
        val e = DralenexEngine()
        e.bidRound(fourTwoDeck, start = 1, bidder = 1, bid = BidValue.DRALENEX)
        e.selectMode(GameMode.JackOf(SPADES))
        assertEquals(GamePhase.CARD_SWITCH, e.phase)
        // Seat 3 sits across from bidder seat 1.
        assertEquals(3, e.dralenexPartnerIndex)
        e.offerSwitch(c(HEARTS, NINE), 1)
        assertEquals(3, e.currentPlayerToAct)
        // The partner answers the offered HEARTS NINE with DIAMONDS ACE; once the swap is done,
        // the bidder leads.
        e.completeSwitch(c(DIAMONDS, ACE), 3)
        assertTrue(c(DIAMONDS, ACE) in e.hands[1] && c(HEARTS, NINE) in e.hands[3])
        assertEquals(GamePhase.CARD_PLAY, e.phase)
        assertTrue(e.canPlayerPlayInCurrentTrick(1))
        e.playCard(e.hands[1].first(), 1)
        assertFalse(e.canPlayerPlayInCurrentTrick(3))
    }

    @Test fun aDeclinedSwitchGivesTheOfferedCardBackToTheBidder() {
        val e = DralenexEngine()
        e.bidRound(fourTwoDeck, start = 1, bidder = 1, bid = BidValue.DRALENEX)
        e.selectMode(GameMode.High)
        e.offerSwitch(c(HEARTS, NINE), 1)
        // Declining after an offer hands the offered card back, and the round still plays out to
        // six tricks.
        e.noSwitch()
        assertTrue(c(HEARTS, NINE) in e.hands[1] && e.hands[1].size == 6)
        e.playOut()
        assertEquals(6, e.completedTricks.size)
    }

    @Test fun legalPlaysFollowTheLedSuitAndJackOfLetsTrumpIn() {
        val deck = deckOf(
            listOf(c(DIAMONDS, ACE), c(HEARTS, TEN), c(SPADES, ACE), c(SPADES, KING), c(CLUBS, ACE), c(CLUBS, KING)),
            listOf(c(DIAMONDS, JACK), c(DIAMONDS, QUEEN), c(HEARTS, ACE), c(CLUBS, NINE), c(CLUBS, TEN), c(SPADES, NINE)),
            listOf(c(DIAMONDS, KING), c(DIAMONDS, TEN), c(DIAMONDS, NINE), c(HEARTS, KING), c(HEARTS, QUEEN), c(SPADES, TEN)),
            listOf(c(HEARTS, JACK), c(HEARTS, NINE), c(SPADES, QUEEN), c(SPADES, JACK), c(CLUBS, QUEEN), c(CLUBS, JACK)),
        )
        val e = DralenexEngine()
        e.bidRound(deck, 0, 0, BidValue.THREE)
        e.selectMode(GameMode.High)
        e.playCard(c(DIAMONDS, ACE), 0)
        assertFalse(e.canPlay(c(HEARTS, ACE), 1))      // holds diamonds: must follow
        assertTrue(e.canPlay(c(DIAMONDS, QUEEN), 1))
        assertTrue(e.canPlay(c(SPADES, QUEEN), 3))     // void: anything

        // Same deck under JackOf(HEARTS): seat 1 still holds DIAMONDS QUEEN, yet may trump in.
        e.bidRound(deck, 0, 0, BidValue.THREE)
        e.selectMode(GameMode.JackOf(HEARTS))
        e.playCard(c(DIAMONDS, ACE), 0)
        assertTrue(e.canPlay(c(HEARTS, ACE), 1))       // a trump may replace the led suit
        assertFalse(e.canPlay(c(CLUBS, NINE), 1))
        assertTrue(e.playCard(c(HEARTS, ACE), 1))
        // A rejected card returns false; seat 2 then plays its diamond.
        assertFalse(e.playCard(c(SPADES, TEN), 2))
        e.playCard(c(DIAMONDS, KING), 2)
        e.playCard(c(HEARTS, JACK), 3)
        assertEquals(3, e.lastTrickWinner)             // right bower over the ace of trump
        assertEquals(3, e.currentPlayerToAct)

        // Seat 3, the last winner, now leads trump.
        e.playCard(c(HEARTS, NINE), 3)
        assertFalse(e.canPlay(c(DIAMONDS, QUEEN), 1))  // the left bower is trump, the queen is not
        assertTrue(e.canPlay(c(DIAMONDS, JACK), 1))
        e.playCard(c(DIAMONDS, JACK), 1)
        e.playCard(c(HEARTS, TEN), 0)
        e.playCard(c(HEARTS, KING), 2)
        assertEquals(1, e.lastTrickWinner)             // left bower over the king of trump
    }

    @Test fun trickWinnersInHighLowAndJackOf() {
        fun win(mode: GameMode, vararg cards: DralenexCard): Int? {
            val played = cards.mapIndexed { i, card -> PlayedCard(i, card) }
            // A throwaway engine in the mode gives effectiveSuit, so a led left bower makes trump
            // the lead suit; player indices are card positions.
            val lead = DralenexEngine().apply { selectMode(mode) }.effectiveSuit(cards[0])
            return WinnerDetermination.winningPlayerIndex(played, lead, mode)
        }
        val t = arrayOf(c(HEARTS, KING), c(HEARTS, NINE), c(SPADES, NINE), c(HEARTS, ACE))
        assertEquals(3, win(GameMode.High, *t))
        // In Low the HEARTS NINE wins; the SPADES NINE is off suit and cannot.
        assertEquals(1, win(GameMode.Low, *t))
        val trumpHearts = GameMode.JackOf(HEARTS)
        // With hearts trump, the lowest trump beats a spade ace, the left bower beats the trump
        // ace, and a led left bower falls to the right bower.
        assertEquals(2, win(trumpHearts, c(SPADES, ACE), c(SPADES, KING), c(HEARTS, NINE), c(CLUBS, ACE)))
        assertEquals(3, win(trumpHearts, c(SPADES, ACE), c(HEARTS, ACE), c(HEARTS, NINE), c(DIAMONDS, JACK)))
        assertEquals(1, win(trumpHearts, c(DIAMONDS, JACK), c(HEARTS, JACK), c(HEARTS, ACE), c(DIAMONDS, ACE)))
    }

    @Test fun scoringMadeSetAndDralenexUntilGameOver() {
        // A target of 6 lets the third round end the game.
        val e = DralenexEngine(winningScore = 6)
        e.bidRound(fourTwoDeck, 0, 0, BidValue.FOUR)
        e.selectMode(GameMode.High)
        e.playOut()
        assertEquals(listOf(0, 0, 0, 0, 1, 1), e.trickWinnerHistory)
        assertEquals(listOf(4, 2), e.lastRoundScores)  // made: the bid; defenders one a trick
        assertEquals(GamePhase.ROUND_OVER, e.phase)

        // Same deck, same four tricks for seat 0, so a FIVE bid is set.
        e.bidRound(fourTwoDeck, 0, 0, BidValue.FIVE)
        e.selectMode(GameMode.High)
        e.playOut()
        assertEquals(listOf(-5, 2), e.lastRoundScores) // set
        // Totals: 4 - 5 = -1 for team 0, 2 + 2 = 4 for team 1.
        assertEquals(listOf(-1, 4), e.teamScores)
        assertEquals(GamePhase.ROUND_OVER, e.phase)

        e.bidRound(fourTwoDeck, 0, 0, BidValue.THREE_X_DRALENEX)
        e.selectMode(GameMode.High)
        // noSwitch with no offer declines the switch outright.
        e.noSwitch()
        e.playOut()
        // Seat 2, the partner, never played: every trick has three cards and its hand keeps six.
        assertTrue(e.completedTricks.all { it.size == 3 } && e.hands[2].size == 6)
        assertEquals(listOf(-36, 2), e.lastRoundScores)
        // Team 1 reaches 4 + 2 = 6, the target, so the game ends with team 1 as winner.
        assertEquals(GamePhase.GAME_OVER, e.phase)
        assertEquals(1, e.winningTeam)
    }

    @Test fun solidSuitMustWin() {
        val high = listOf(c(HEARTS, ACE), c(HEARTS, KING), c(HEARTS, QUEEN), c(SPADES, ACE), c(SPADES, KING), c(SPADES, QUEEN))
        assertTrue(SolidSuitMustWin.isMustWin(high, GameMode.High))
        assertFalse(SolidSuitMustWin.isMustWin(high, GameMode.Low))
        // A gap in the run, SPADES NINE for SPADES QUEEN, or a five-card hand fails.
        assertFalse(SolidSuitMustWin.isMustWin(high.dropLast(1) + c(SPADES, NINE), GameMode.High))
        assertFalse(SolidSuitMustWin.isMustWin(high.dropLast(1), GameMode.High))
        val trump = listOf(c(HEARTS, JACK), c(DIAMONDS, JACK), c(HEARTS, ACE), c(HEARTS, KING), c(SPADES, ACE), c(CLUBS, ACE))
        // Both bowers, HEARTS ACE and KING plus side aces pass; losing the trump ACE or KING
        // fails.
        assertTrue(SolidSuitMustWin.isMustWin(trump, GameMode.JackOf(HEARTS)))
        assertFalse(SolidSuitMustWin.isMustWin(trump - c(HEARTS, ACE) + c(HEARTS, NINE), GameMode.JackOf(HEARTS)))
        assertFalse(SolidSuitMustWin.isMustWin(trump - c(HEARTS, KING) + c(CLUBS, KING), GameMode.JackOf(HEARTS)))
    }

    @Test fun letItFlameScoresASweepForAMustWinDralenex() {
        val e = DralenexEngine()
        e.bidRound(fourTwoDeck, 2, 2, BidValue.TWO_X_DRALENEX) // seat 2: all the clubs
        e.selectMode(GameMode.High)
        assertTrue(e.bidderHasMustWin())
        // The sweep is scored at once for team 0 and the round ends.
        e.letItFlame()
        assertEquals(listOf(24, 0), e.lastRoundScores)
        assertEquals(GamePhase.ROUND_OVER, e.phase)

        e.bidRound(fourTwoDeck, 0, 0, BidValue.DRALENEX)  // seat 0 holds the spades 9 and 10
        e.selectMode(GameMode.High)
        assertFalse(e.bidderHasMustWin())
        // Without a must-win hand the round carries on into the card switch.
        e.letItFlame()
        assertEquals(GamePhase.CARD_SWITCH, e.phase)
    }
}
