/*
 * Runs one four-seat trick-taking card game from deal to final score, with the current phase held
 * in `phase` and moved forward by each public action. The expected order is `shuffleAndDeal` or
 * `startNewRound`, then `placeBid`/`pass` for each seat, then `selectMode`, then an optional card
 * switch in a Dralenex round, and then `playCard` until six tricks are done. Scoring runs on its
 * own after the sixth trick, or at once through `letItFlame`. All actions share the public mutable
 * fields below, and most actions check `phase` or the current trick before they change anything.
 */
package com.dralenex.engine

import kotlin.random.Random

/**
 * Dralenex game engine.
 */
class DralenexEngine(
    var winningScore: Int = 50,
    var dralenexOnly: Boolean = false,
    var random: Random = Random,
) {

    // ------------------------------------------------------------------ //
    //  Game state                                                          //
    // ------------------------------------------------------------------ //

    var phase: GamePhase = GamePhase.DEALING
    /**
     * Advanced only by `startNewRound`; dealing does not move it.
     */
    var dealerIndex: Int = 0
    var currentPlayerToAct: Int = 0   // bidding/switch/deciding: whose turn it is
    /**
     * Each seat holds six cards after a deal. Cards leave a hand by play or switch.
     */
    var hands: List<MutableList<DralenexCard>> = List(4) { mutableListOf() }

    // Bidding
    var passedPlayers: MutableSet<Int> = mutableSetOf()
    /**
     * Because a seat is added here on its first bid or pass and skipped afterward, bidding is a
     * single pass around the table.
     */
    var actedPlayers: MutableSet<Int> = mutableSetOf()   // everyone who has bid or passed
    /**
     * Whoever bid most recently holds the bid; once all four seats have acted, this seat becomes
     * `winningBid`.
     */
    var lastBidder: Int? = null
    var lastBidValue: BidValue? = null
    var hasBid: Boolean = false

    // Results of bidding
    data class WinningBid(val playerIndex: Int, val bid: BidValue)
    /**
     * Null until all four seats have acted and at least one of them has bid.
     */
    var winningBid: WinningBid? = null
    var selectedMode: GameMode? = null
    var dralenexPartnerIndex: Int? = null  // set during CARD_SWITCH if Dralenex

    // Card switch
    var switchOfferedCard: DralenexCard? = null

    // Card play
    var trickNumber: Int = 0
    var leadPlayerThisTrick: Int = 0
    var currentTrick: MutableList<PlayedCard> = mutableListOf()
    var trickWinnerHistory: MutableList<Int> = mutableListOf()
    var completedTricks: MutableList<List<PlayedCard>> = mutableListOf()
    var lastCompletedTrick: List<PlayedCard>? = null
    var lastTrickWinner: Int? = null

    // Scores: one entry per team
    var teamScores: MutableList<Int> = mutableListOf(0, 0)
    var lastRoundScores: MutableList<Int> = mutableListOf(0, 0)  // deltas, not totals

    // Deck to deal next instead of a shuffled one
    var predeterminedDeck: List<DralenexCard>? = null

    // ------------------------------------------------------------------ //
    //  Effective suit (Jack-of substitution)                              //
    // ------------------------------------------------------------------ //

    fun effectiveSuit(card: DralenexCard): Suit {
        // Copied to a local so that the smart cast to `GameMode.JackOf` applies.
        val mode = selectedMode
        if (mode is GameMode.JackOf &&
            card.rank == Rank.JACK &&
            card.suit == mode.trump.sameColorSuit) {
            // In a JackOf mode, the jack of the suit paired with trump counts as trump.
            return mode.trump
        }
        return card.suit
    }

    // ------------------------------------------------------------------ //
    //  Dealing                                                             //
    // ------------------------------------------------------------------ //

    fun shuffleAndDeal(startingPlayer: Int) {
        // `also` clears a predetermined deck before it is used, so it is dealt only once; later
        // deals are shuffled with `random`.
        val deck = predeterminedDeck.also { predeterminedDeck = null }
            ?: DralenexCard.fullDeck().shuffled(random)
        hands = List(4) { mutableListOf() }
        // Card i goes to seat i % 4, so the first 24 cards give each seat six cards; the deck must
        // hold at least 24.
        for (i in 0 until 24) {
            hands[i % 4].add(deck[i])
        }
        // All per-round state is reset here, but `teamScores` and `dealerIndex` are not.
        phase = GamePhase.BIDDING
        winningBid = null
        selectedMode = null
        dralenexPartnerIndex = null
        switchOfferedCard = null
        passedPlayers = mutableSetOf()
        actedPlayers = mutableSetOf()
        lastBidder = null
        lastBidValue = null
        hasBid = false
        trickNumber = 0
        currentTrick = mutableListOf()
        trickWinnerHistory = mutableListOf()
        completedTricks = mutableListOf()
        lastCompletedTrick = null
        lastTrickWinner = null
        // The first bidder also leads the first trick unless `selectMode` changes it.
        currentPlayerToAct = startingPlayer
        leadPlayerThisTrick = startingPlayer
    }

    // ------------------------------------------------------------------ //
    //  Bidding                                                             //
    // ------------------------------------------------------------------ //

    fun placeBid(bid: BidValue, playerIndex: Int) {
        lastBidder = playerIndex
        lastBidValue = bid
        hasBid = true
        actedPlayers.add(playerIndex)
        advanceBidding()
    }

    /**
     * `passedPlayers` is filled here, but this class never reads it.
     */
    fun pass(playerIndex: Int) {
        passedPlayers.add(playerIndex)
        actedPlayers.add(playerIndex)
        // Four passes with no bid end the round at once with zero deltas.
        if (!hasBid && actedPlayers.size >= 4) {
            lastRoundScores = mutableListOf(0, 0)
            phase = GamePhase.ROUND_OVER
            return
        }
        advanceBidding()
    }

    private fun advanceBidding() {
        // Once every seat has acted, the last bid wins and that bidder chooses the mode; with no
        // bid the round ends unscored.
        if (actedPlayers.size >= 4) {
            val lb = lastBidder
            val lv = lastBidValue
            if (hasBid && lb != null && lv != null) {
                winningBid = WinningBid(lb, lv)
                phase = GamePhase.MODE_SELECTION
                currentPlayerToAct = lb
            } else {
                lastRoundScores = mutableListOf(0, 0)
                phase = GamePhase.ROUND_OVER
            }
            return
        }
        var next = (currentPlayerToAct + 1) % 4
        // Four steps are enough to skip every seat that has already acted. For example, with the
        // current seat 1 and acted seats {1,2}, the next seat moves from 2 to 3.
        repeat(4) {
            if (next in actedPlayers) next = (next + 1) % 4
        }
        currentPlayerToAct = next
    }

    // ------------------------------------------------------------------ //
    //  Mode selection                                                      //
    // ------------------------------------------------------------------ //

    fun selectMode(mode: GameMode) {
        // Trick state is cleared before the winning bid is checked, so a call made with no winning
        // bid still sets the mode and clears the tricks.
        selectedMode = mode
        trickNumber = 0
        currentTrick = mutableListOf()
        trickWinnerHistory = mutableListOf()
        completedTricks = mutableListOf()
        val wb = winningBid ?: return
        if (wb.bid.isDralenex) {
            // The partner sits across the table from the bidder and sits out the card play.
            dralenexPartnerIndex = (wb.playerIndex + 2) % 4
            switchOfferedCard = null
            phase = GamePhase.CARD_SWITCH
            currentPlayerToAct = wb.playerIndex
            leadPlayerThisTrick = wb.playerIndex
        } else {
            dralenexPartnerIndex = null
            phase = GamePhase.CARD_PLAY
            // Here `currentPlayerToAct` is still the winning bidder, as set in `advanceBidding`.
            leadPlayerThisTrick = currentPlayerToAct
        }
    }

    // ------------------------------------------------------------------ //
    //  Card switch                                                         //
    // ------------------------------------------------------------------ //

    fun noSwitch() {
        // Declines the switch. The bidder leads with the hand as it stands.
        if (phase != GamePhase.CARD_SWITCH) return
        // A card already offered goes back to the bidder's hand.
        winningBid?.let { wb -> switchOfferedCard?.let { hands[wb.playerIndex].add(it) } }
        switchOfferedCard = null
        val wb = winningBid ?: return
        val bidder = wb.playerIndex
        phase = GamePhase.CARD_PLAY
        currentPlayerToAct = bidder
        leadPlayerThisTrick = bidder
    }

    fun offerSwitch(card: DralenexCard, bidderIndex: Int) {
        if (phase != GamePhase.CARD_SWITCH) return
        val wb = winningBid ?: return
        if (wb.playerIndex != bidderIndex) return
        // Cards are matched by `id`, so the instance passed in need not be the one in the hand.
        val handIdx = hands[bidderIndex].indexOfFirst { it.id == card.id }
        if (handIdx < 0) return
        // The card leaves the bidder's hand now, and it stays out until `completeSwitch` or
        // `noSwitch` settles it.
        hands[bidderIndex].removeAt(handIdx)
        switchOfferedCard = card
        // The partner seat now answers the offer.
        currentPlayerToAct = (bidderIndex + 2) % 4
    }

    fun completeSwitch(partnerCard: DralenexCard, partnerIndex: Int) {
        if (phase != GamePhase.CARD_SWITCH) return
        val wb = winningBid ?: return
        val offered = switchOfferedCard ?: return
        val partnerHandIdx = hands[partnerIndex].indexOfFirst { it.id == partnerCard.id }
        if (partnerHandIdx < 0) return
        // Bidder → partner
        hands[partnerIndex].removeAt(partnerHandIdx)
        hands[partnerIndex].add(offered)
        // Partner → bidder
        hands[wb.playerIndex].add(partnerCard)
        switchOfferedCard = null
        phase = GamePhase.CARD_PLAY
        currentPlayerToAct = wb.playerIndex
        leadPlayerThisTrick = wb.playerIndex
    }

    /**
     * Only the seat whose turn it is may pick a card. That is the bidder before an offer and the
     * partner after one.
     */
    fun canSelectForSwitch(card: DralenexCard, playerIndex: Int): Boolean {
        if (phase != GamePhase.CARD_SWITCH) return false
        if (currentPlayerToAct != playerIndex) return false
        return hands[playerIndex].any { it.id == card.id }
    }

    // ------------------------------------------------------------------ //
    //  Card play                                                           //
    // ------------------------------------------------------------------ //

    val leadSuit: Suit?
        get() = currentTrick.firstOrNull()?.let { effectiveSuit(it.card) }

    fun canPlayerPlayInCurrentTrick(playerIndex: Int): Boolean {
        if (phase != GamePhase.CARD_PLAY) return false
        // The Dralenex partner takes no part in card play.
        if (dralenexPartnerIndex != null && playerIndex == dralenexPartnerIndex) return false
        // Only the leader may start a trick. After that, any active seat that has not played yet
        // may add a card.
        if (currentTrick.isEmpty()) return currentPlayerToAct == playerIndex
        return currentTrick.none { it.playerIndex == playerIndex }
    }

    fun canPlay(card: DralenexCard, playerIndex: Int): Boolean {
        if (!canPlayerPlayInCurrentTrick(playerIndex)) return false
        val hand = hands[playerIndex]
        if (hand.none { it.id == card.id }) return false
        val lead = leadSuit ?: return true  // leading player
        val mode = selectedMode
        // In a JackOf mode with a non-trump lead, the same-color jack still counts toward the led
        // suit for this check. A seat holding a card of the literal led suit must play that suit
        // or any trump, including the jack.
        if (mode is GameMode.JackOf && lead != mode.trump) {
            val canFollowLiteralLedSuit = hand.any { it.suit == lead }
            if (!canFollowLiteralLedSuit) return true
            // Following is judged by the literal led suit; trump cards may still be played.
            return card.suit == lead || isJackTrumpCard(card, mode.trump)
        }
        // In other cases, following is judged by effective suit: a seat holding the led effective
        // suit must play it.
        if (hand.any { effectiveSuit(it) == lead }) {
            return effectiveSuit(card) == lead
        }
        return true  // void — free play
    }

    /**
     * Returns true for any card of the trump suit, and also for the jack of the suit paired with
     * trump.
     */
    private fun isJackTrumpCard(card: DralenexCard, trumpSuit: Suit): Boolean {
        if (card.suit == trumpSuit) return true
        return card.rank == Rank.JACK && card.suit == trumpSuit.sameColorSuit
    }

    /** Returns true if the card was accepted and played. */
    fun playCard(card: DralenexCard, playerIndex: Int): Boolean {
        // The card is looked up before `canPlay` is called, so a card not in the hand is rejected
        // either way.
        val handIndex = hands[playerIndex].indexOfFirst { it.id == card.id }
        if (handIndex < 0) return false
        if (!canPlay(card, playerIndex)) return false
        hands[playerIndex].removeAt(handIndex)
        currentTrick.add(PlayedCard(playerIndex, card))
        // It is 3 in a Dralenex round because the partner sits out.
        val cardsPerTrick = if (dralenexPartnerIndex != null) 3 else 4
        if (currentTrick.size == cardsPerTrick) {
            val mode = selectedMode
            val lead = leadSuit
            if (mode != null && lead != null) {
                // The trick is passed as a copy, so the `currentTrick` that is reset below cannot
                // change the result.
                val winner = WinnerDetermination.winningPlayerIndex(currentTrick.toList(), lead, mode)!!
                trickWinnerHistory.add(winner)
                val snapshot = currentTrick.toList()
                completedTricks.add(snapshot)
                lastCompletedTrick = snapshot
                lastTrickWinner = winner
                leadPlayerThisTrick = winner
                // Because the winner is never the partner, this gives the winner back. For
                // example, winner 0 becomes -1, and (-1 + 1) % 4 is 0.
                currentPlayerToAct = nextActivePlayer(winner - 1)
            }
            currentTrick = mutableListOf()
            trickNumber++
            if (trickNumber >= 6) {
                phase = GamePhase.SCORING
                applyScoring()
            }
        }
        return true
    }

    private fun nextActivePlayer(current: Int): Int {
        var next = (current + 1) % 4
        if (dralenexPartnerIndex != null && next == dralenexPartnerIndex) next = (next + 1) % 4
        return next
    }

    // ------------------------------------------------------------------ //
    //  Scoring                                                             //
    // ------------------------------------------------------------------ //

    private fun applyScoring() {
        // Team indices come from `teamFor`, and the other team is always `1 - makersTeam`.
        val wb = winningBid ?: return
        val makerIndex = wb.playerIndex
        val bid = wb.bid
        val makersTeam = teamFor(makerIndex)

        val tricksByTeam = intArrayOf(0, 0)
        for (w in trickWinnerHistory) {
            tricksByTeam[teamFor(w)]++
        }
        val makersTricks = tricksByTeam[makersTeam]
        val defendersTricks = tricksByTeam[1 - makersTeam]

        val delta = intArrayOf(0, 0)

        // Defenders score one point per trick they took, whatever the bid.
        if (bid.isDralenex) {
            // A Dralenex is worth multiplier × 12 and needs all six tricks. For example, multiplier
            // 2 gives +24 or -24.
            val points = bid.dralenexMultiplier * 12
            delta[makersTeam] = if (makersTricks == 6) points else -points
            delta[1 - makersTeam] = defendersTricks
        } else {
            val bidAmount = bid.numericTricks
            // A bid of 4 that takes 4 or more tricks earns +4 and the defenders get 6 minus the
            // makers' tricks. With only 3 tricks the makers get -4 and the defenders get +3.
            delta[makersTeam] = if (makersTricks >= bidAmount) bidAmount else -bidAmount
            delta[1 - makersTeam] = defendersTricks
        }

        lastRoundScores = mutableListOf(delta[0], delta[1])
        teamScores[0] += delta[0]
        teamScores[1] += delta[1]
        // This uses the same test as `gameOver`, so the phase and the property agree after
        // scoring.
        val over = teamScores.any { it >= winningScore }
        phase = if (over) GamePhase.GAME_OVER else GamePhase.ROUND_OVER
    }

    // ------------------------------------------------------------------ //
    //  Game over                                                           //
    // ------------------------------------------------------------------ //

    fun score(forTeam: Int): Int = if (forTeam in 0..1) teamScores[forTeam] else 0

    val gameOver: Boolean get() = teamScores.any { it >= winningScore }

    val winningTeam: Int?
        get() = when {
            !gameOver -> null
            // If both teams reach `winningScore` in the same round, team 0 is reported as the
            // winner.
            teamScores[0] >= winningScore -> 0
            else -> 1
        }

    /**
     * Leaves the phase, the hands and `dealerIndex` unchanged.
     */
    fun resetScores() {
        teamScores = mutableListOf(0, 0)
        lastRoundScores = mutableListOf(0, 0)
    }

    // ------------------------------------------------------------------ //
    //  "Let it flame" — solid-suit must-win                              //
    // ------------------------------------------------------------------ //

    fun bidderHasMustWin(): Boolean {
        // Only a Dralenex bidder can claim, and only before the first card of the first trick.
        if (winningBid?.bid?.isDralenex != true) return false
        val mode = selectedMode ?: return false
        if (phase != GamePhase.CARD_PLAY && phase != GamePhase.CARD_SWITCH) return false
        if (trickNumber != 0 || currentTrick.isNotEmpty()) return false
        val bidderHand = hands[winningBid!!.playerIndex]
        // During the switch, the hand has five cards between an offer and its settlement, so no
        // claim is possible then.
        if (bidderHand.size != 6) return false
        return SolidSuitMustWin.isMustWin(bidderHand, mode)
    }

    /**
     * The claim credits all six tricks to the bidder and empties every hand before scoring. As a
     * result, the makers gain the full Dralenex points and the defenders gain 0.
     */
    fun letItFlame() {
        val wb = winningBid ?: return
        if (!bidderHasMustWin()) return
        trickWinnerHistory = MutableList(6) { wb.playerIndex }
        trickNumber = 6
        currentTrick = mutableListOf()
        hands = List(4) { mutableListOf() }
        phase = GamePhase.SCORING
        applyScoring()
    }

    // ------------------------------------------------------------------ //
    //  Round rotation                                                      //
    // ------------------------------------------------------------------ //

    fun startNewRound() {
        // For example, if the dealer was seat 3, the dealer becomes seat 0 and seat 1 bids first.
        dealerIndex = (dealerIndex + 1) % 4
        shuffleAndDeal((dealerIndex + 1) % 4)
    }

}
