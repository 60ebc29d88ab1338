package com.dralenex.engine

import kotlin.math.floor

// ─── Bot Bidding ──────────────────────────────────────────────────────────────

/**
 * Bot bids its best expected value for the hand, or passes.
 */
fun DralenexEngine.executeBotBid(
    playerIndex: Int,
    riskLevel: BotRiskLevel = BotRiskLevel.MEDIUM,
) {
    val hand = hands[playerIndex]
    val bestBid = bestExpectedBid(hand, riskLevel)

    if (dralenexOnly) {
        if (!bestBid.isDralenex) {
            pass(playerIndex); return
        }
        // The bid must be at least DRALENEX and one above the current bid. If no BidValue has that
        // order, or it is not a Dralenex bid, the bot passes.
        val order = maxOf(BidValue.DRALENEX.bidOrder, (lastBidValue?.bidOrder ?: 0) + 1)
        val nextBid = BidValue.entries.find { it.bidOrder == order }
        if (nextBid != null && nextBid.isDralenex) placeBid(nextBid, playerIndex)
        else pass(playerIndex)
        return
    }

    // The risk floor is checked before the overbid rule, so a weak best bid passes even when no
    // bid has been made.
    if (bestBid.bidOrder < riskLevel.bidFloor) {
        pass(playerIndex); return
    }

    // With no bid yet the minimum order is 1. Otherwise the bid must be strictly above the last
    // bid.
    val minRequired = (lastBidValue?.bidOrder ?: 0) + 1
    if (bestBid.bidOrder < minRequired) {
        pass(playerIndex); return
    }

    placeBid(bestBid, playerIndex)
}

// ─── Bot Mode Selection ───────────────────────────────────────────────────────

/**
 * Select the game mode with the highest expected trick count (bidder only).
 */
fun DralenexEngine.executeBotModeSelection(playerIndex: Int) {
    val hand = hands[playerIndex]

    val candidates: MutableList<GameMode> = mutableListOf(GameMode.High, GameMode.Low)
    for (suit in Suit.entries) candidates.add(GameMode.JackOf(suit))

    // Each mode is scored on the hand after the best hypothetical switch. maxByOrNull keeps the
    // first maximum, so ties favour High, then Low, then suits in entry order.
    val best = candidates.maxByOrNull { m ->
        expectedTricks(bestPostSwitchHand(hand, m), m)
    } ?: GameMode.High

    selectMode(best)
}

// ─── Bot Card Switch ──────────────────────────────────────────────────────────

/**
 * Bot decides whether to offer a card for switching, or completes an offered switch.
 */
fun DralenexEngine.executeBotCardSwitch(playerIndex: Int) {
    if (phase != GamePhase.CARD_SWITCH) return
    val bidder = winningBid?.playerIndex ?: return
    val mode = selectedMode
    if (mode == null) {
        if (playerIndex == bidder) {
            // Fallback: pass if no mode given
            noSwitch()
        }
        return
    }

    // A card was offered — return the strongest card that beats it, else the strongest card:
    if (switchOfferedCard != null) {
        val hand = hands[playerIndex]
        if (hand.isEmpty()) return
        val offeredStrength = switchOfferedCard?.let { cardStrength(it, mode) } ?: Int.MIN_VALUE
        val returnCard = run {
            val upgrades = hand.filter { cardStrength(it, mode) > offeredStrength }
            upgrades.maxByOrNull { cardStrength(it, mode) }
                ?: hand.maxByOrNull { cardStrength(it, mode) } ?: hand[0]
        }
        completeSwitch(returnCard, playerIndex)
    } else {
        // No offer yet: only the bidder may offer its weakest card
        if (playerIndex != bidder) return

        val hand = hands[playerIndex]
        if (hand.isEmpty()) {
            noSwitch(); return
        }

        // Safe because an empty hand returned above.
        val weakest = hand.minByOrNull { cardStrength(it, mode) }!!
        val weakestStrength = cardStrength(weakest, mode)

        // Jack-of strengths use a larger scale (trump is rank value + 40, bowers 199–200), so that
        // mode uses a higher threshold.
        val threshold = when (mode) {
            is GameMode.JackOf -> 20
            is GameMode.High, is GameMode.Low -> 10
        }

        // The weakest card is offered only if it is at or below the threshold; otherwise the
        // bidder keeps its hand.
        if (weakestStrength <= threshold) {
            offerSwitch(weakest, playerIndex)
        } else {
            noSwitch()
        }
    }
}

// ─── Bot Play ─────────────────────────────────────────────────────────────────

/**
 * Bot plays a card, with partner convention awareness.
 */
fun DralenexEngine.executeBotCardPlay(playerIndex: Int) {
    // The Dralenex partner never plays a card.
    if (dralenexPartnerIndex?.let { playerIndex == it } == true) return

    val hand = hands[playerIndex]
    if (hand.isEmpty()) return

    val playable = hand.filter { canPlay(it, playerIndex) }
    if (playable.isEmpty()) return

    val mode = selectedMode ?: return

    val cardToPlay = chooseBotPlay(playerIndex, hand, playable, mode)
    playCard(cardToPlay, playerIndex)
}

/**
 * Applies the timed-wait PASS auto-action for the active bidding seat.
 */
fun DralenexEngine.autoTimedPassIfCurrent(playerIndex: Int) {
    if (phase != GamePhase.BIDDING) return
    if (currentPlayerToAct != playerIndex) return
    pass(playerIndex)
}

/**
 * Applies the timed-wait MODE auto-action for the bidder in Hi/Lo mode.
 */
fun DralenexEngine.autoTimedHighLowModeIfCurrent(bidderIndex: Int) {
    if (phase != GamePhase.MODE_SELECTION) return
    if (currentPlayerToAct != bidderIndex) return
    val hand = hands[bidderIndex]
    // More aces pick High and more nines pick Low; a tie is a coin flip.
    val aces = hand.count { it.rank == Rank.ACE }
    val nines = hand.count { it.rank == Rank.NINE }
    val choice = when {
        aces > nines -> GameMode.High
        nines > aces -> GameMode.Low
        else -> if (random.nextBoolean()) GameMode.High else GameMode.Low
    }
    selectMode(choice)
}

/** Auto-chosen legal card for a timed-out PLAY seat (lead strongest or follow with weakest). */
fun DralenexEngine.pickTimedAutoPlayCard(playerIndex: Int): DralenexCard? {
    if (!canPlayerPlayInCurrentTrick(playerIndex)) return null
    val hand = hands[playerIndex]
    val playable = hand.filter { canPlay(it, playerIndex) }
    if (playable.isEmpty()) return null
    val mode = selectedMode ?: return null
    // Lead with the strongest playable card; follow with the weakest.
    return if (currentTrick.isEmpty()) {
        playable.maxByOrNull { cardStrength(it, mode) }
    } else {
        playable.minByOrNull { cardStrength(it, mode) }
    }
}

/**
 * Applies timed-wait PLAY auto-action for the active seat.
 * Returns the card played on success.
 */
fun DralenexEngine.applyTimedAutoPlayIfCurrent(playerIndex: Int): DralenexCard? {
    val card = pickTimedAutoPlayCard(playerIndex) ?: return null
    val played = playCard(card, playerIndex)
    // The card is returned only if playCard accepted it.
    return if (played) card else null
}

/**
 * Applies timed-wait CARD_SWITCH auto-action for the active seat.
 * If an offer exists, completes it with the best return card.
 */
fun DralenexEngine.applyTimedAutoCardSwitchIfCurrent(
    playerIndex: Int,
): TimedCardSwitchOutcome? {
    if (phase != GamePhase.CARD_SWITCH || currentPlayerToAct != playerIndex) return null

    // No live offer path: deterministic no-switch.
    if (switchOfferedCard == null) {
        // With no live offer, any acting seat ends the switch with no swap.
        noSwitch()
        return TimedCardSwitchOutcome.NoSwitch
    }

    // Without a winning bid nothing is done and null is returned.
    val winningBidderIndex = winningBid?.playerIndex ?: return null
    val offered = switchOfferedCard ?: return null
    val partnerHand = hands[playerIndex]
    if (partnerHand.isEmpty()) return null

    // Pick strongest upgrade if possible, else strongest card as fallback.
    val mode = selectedMode
    // The return card is chosen the same way as in the bot switch. With no mode, the first card is
    // returned.
    val returnCard = if (mode != null) {
        val offeredStrength = cardStrength(offered, mode)
        partnerHand
            .filter { cardStrength(it, mode) > offeredStrength }
            .maxByOrNull { cardStrength(it, mode) }
            ?: partnerHand.maxByOrNull { cardStrength(it, mode) }
            ?: partnerHand[0]
    } else {
        // No mode selected: return the first card.
        partnerHand[0]
    }
    completeSwitch(returnCard, playerIndex)

    return TimedCardSwitchOutcome.Swapped(
        offered,
        returnCard,
        winningBidderIndex,
        playerIndex,
    )
}

// ─── Internal Helpers ─────────────────────────────────────────────────────────

/**
 * Pick a bid from the best expected trick count over all game modes.
 */
fun DralenexEngine.bestExpectedBid(
    hand: List<DralenexCard>,
    riskLevel: BotRiskLevel,
): BidValue {
    val evaluations: MutableList<Pair<GameMode, Double>> = mutableListOf()
    evaluations.add(GameMode.High to expectedTricks(bestPostSwitchHand(hand, GameMode.High), GameMode.High))
    evaluations.add(GameMode.Low to expectedTricks(bestPostSwitchHand(hand, GameMode.Low), GameMode.Low))
    for (suit in Suit.entries) {
        val m: GameMode = GameMode.JackOf(suit)
        evaluations.add(m to expectedTricks(bestPostSwitchHand(hand, m), m))
    }

    // Safe because the list always holds at least High and Low.
    val best = evaluations.maxByOrNull { it.second }!!

    // Uniform noise in [-0.4, 0.4) is added to the best estimate, so the same hand can bid
    // differently from deal to deal.
    val noise = random.nextDouble(from = -0.4, until = 0.4)
    val expected = best.second + noise

    if (expected >= riskLevel.dralenexMustWinThreshold) {
        // DRALENEX from the threshold alone needs a full 6-card hand that is a must-win in the
        // best-scoring mode.
        if (hand.size == 6 && SolidSuitMustWin.isMustWin(hand, best.first)) return BidValue.DRALENEX
    }

    // A null risky threshold turns off the random DRALENEX path for this risk level.
    riskLevel.dralenexRiskyThreshold?.let { threshold ->
        if (expected >= threshold && random.nextDouble() < riskLevel.dralenexRiskyProbability) {
            return BidValue.DRALENEX
        }
    }

    // Example: bias 0.5 and expected 3.2 give floor(3.7) = 3, so bid order 3. The value is clamped
    // to 0–5. Anything below the floor, or an order with no matching BidValue, falls back to ONE.
    val rawBidOrder = floor(riskLevel.expectedBidBias + expected).toInt().coerceIn(0, 5) // clamp 0–5
    if (rawBidOrder < riskLevel.bidFloor) return BidValue.ONE

    return BidValue.entries.find { it.bidOrder == rawBidOrder } ?: BidValue.ONE
}

/**
 * Returns a 6-card hand with its weakest card swapped for the strongest card not held, if that is stronger.
 */
fun bestPostSwitchHand(hand: List<DralenexCard>, mode: GameMode): List<DralenexCard> {
    // Only 6-card hands are upgraded; any other size is returned unchanged.
    if (hand.size != 6) return hand
    val worst = hand.minByOrNull { cardStrength(it, mode) } ?: return hand

    // Cards are compared by id to find the ones not held.
    val owned = hand.map { it.id }.toSet()
    val bestUpgrade = DralenexCard.fullDeck()
        .filter { it.id !in owned }
        .maxByOrNull { cardStrength(it, mode) }

    // The swap happens only for a strictly stronger card, and the result keeps the hand size.
    return if (bestUpgrade != null && cardStrength(bestUpgrade, mode) > cardStrength(worst, mode)) {
        hand.filter { it.id != worst.id } + bestUpgrade
    } else {
        hand
    }
}

/**
 * Estimate expected tricks for a hand in a given game mode.
 */
fun expectedTricks(hand: List<DralenexCard>, mode: GameMode): Double {
    var total = 0.0

    when (mode) {
        is GameMode.High -> {
            for (suit in Suit.entries) {
                // Ace 0.95. King 0.75 when it leads its suit, else 0.55. Queen and jack count only
                // in the top two of their suit. Example: A, K, Q of one suit score 0.95 + 0.55 =
                // 1.5.
                val sorted = hand.filter { it.suit == suit }.sortedByDescending { it.rank.value }
                sorted.forEachIndexed { i, c ->
                    when (c.rank) {
                        Rank.ACE -> total += 0.95
                        Rank.KING -> total += if (i == 0) 0.75 else 0.55
                        Rank.QUEEN -> if (i <= 1) total += 0.45
                        Rank.JACK -> if (i <= 1) total += 0.25
                        else -> {}
                    }
                }
            }
        }

        is GameMode.Low -> {
            for (suit in Suit.entries) {
                // This mirrors High with ranks reversed: the nine is top and the ten second.
                val sorted = hand.filter { it.suit == suit }.sortedBy { it.rank.value }
                sorted.forEachIndexed { i, c ->
                    when (c.rank) {
                        Rank.NINE -> total += 0.95
                        Rank.TEN -> total += if (i == 0) 0.75 else 0.55
                        Rank.JACK -> if (i <= 1) total += 0.45
                        Rank.QUEEN -> if (i <= 1) total += 0.25
                        else -> {}
                    }
                }
            }
        }

        is GameMode.JackOf -> {
            val trump = mode.trump
            val leftBowerSuit = trump.sameColorSuit

            // The trump set includes the left bower, the jack of the same-colour suit.
            val trumpCards = hand.filter { it.suit == trump || (it.rank == Rank.JACK && it.suit == leftBowerSuit) }
            val sorted = trumpCards.sortedByDescending { effectiveJackStrength(it, trump) }

            // Only the number of trumps matters. Example: three trumps give 0.95 + 0.85 + 0.70 =
            // 2.5.
            sorted.forEachIndexed { i, _ ->
                total += when (i) {
                    0 -> 0.95
                    1 -> 0.85
                    2 -> 0.70
                    3 -> 0.55
                    else -> 0.40
                }
            }

            for (c in hand) {
                if (c.suit == trump || (c.rank == Rank.JACK && c.suit == leftBowerSuit)) continue
                when (c.rank) {
                    // Off-suit aces and kings are worth more when trump length is 3+ or 4+.
                    Rank.ACE -> total += if (trumpCards.size >= 3) 0.55 else 0.35
                    Rank.KING -> total += if (trumpCards.size >= 4) 0.30 else 0.15
                    else -> {}
                }
            }
        }
    }

    return total
}

/**
 * Effective strength of a card in a Jack-of mode.
 */
fun effectiveJackStrength(card: DralenexCard, trump: Suit): Int = when {
    card.rank == Rank.JACK && card.suit == trump -> 200 // right bower
    card.rank == Rank.JACK && card.suit == trump.sameColorSuit -> 199 // left bower
    card.suit == trump -> card.rank.value + 40
    else -> card.rank.value
}

// ─── Bot Play Logic ───────────────────────────────────────────────────────────

/**
 * Selection of legal bot move, implementing strategy.
 */
fun DralenexEngine.chooseBotPlay(
    playerIndex: Int,
    hand: List<DralenexCard>,
    playable: List<DralenexCard>,
    mode: GameMode,
): DralenexCard {
    if (currentTrick.isEmpty()) {
        return chooseBotLead(playerIndex, playable, mode)
    }

    // A trick with cards but no lead suit falls back to the first playable card.
    val lead = leadSuit ?: return playable.first()

    fun cs(c: DralenexCard) = cardStrength(c, mode)
    // Precondition: playable is non-empty, or this throws.
    val weakestPlayable = playable.minByOrNull { cs(it) }!!

    val currentWinnerIdx = WinnerDetermination.winningPlayerIndex(
        currentTrick.toList(), lead, mode
    )
    val partnerWinning = currentWinnerIdx != null &&
            teamFor(currentWinnerIdx) == teamFor(playerIndex)

    if (partnerWinning) {
        // When the partner's team is winning, discard the weakest card outside the led suit, else
        // the weakest playable.
        val offSuit = playable.filter { effectiveSuit(it) != lead }.minByOrNull { cs(it) }
        return offSuit ?: weakestPlayable
    }

    val cards = currentTrick.map { it.card }
    fun beatCount(c: DralenexCard) =
        cards.count { other -> other !== c && WinnerDetermination.beats(c, other, lead, mode) }
    // The current best card is the trick card that beats the most others. beatCount skips the card
    // itself by reference identity.
    val currentBestCard = cards.maxByOrNull { beatCount(it) }!!

    // Win as cheaply as possible; if no card can win, throw the weakest.
    val winners = playable.filter { WinnerDetermination.beats(it, currentBestCard, lead, mode) }
    val cheapest = winners.minByOrNull { cs(it) }
    return cheapest ?: weakestPlayable
}

/**
 * When leading a trick, play to draw out and win.
 */
fun DralenexEngine.chooseBotLead(
    playerIndex: Int,
    playable: List<DralenexCard>,
    mode: GameMode,
): DralenexCard {
    when (mode) {
        is GameMode.High -> {
            playable.firstOrNull { it.rank == Rank.ACE }?.let { return it }
            playable.firstOrNull { it.rank == Rank.KING }?.let { return it }
            return playable.maxByOrNull { it.rank.value }!!
        }

        is GameMode.Low -> {
            playable.firstOrNull { it.rank == Rank.NINE }?.let { return it }
            playable.firstOrNull { it.rank == Rank.TEN }?.let { return it }
            return playable.minByOrNull { it.rank.value }!!
        }

        is GameMode.JackOf -> {
            val trump = mode.trump
            // Lead bowers to strip trump.
            playable.firstOrNull { it.rank == Rank.JACK && it.suit == trump }?.let { return it }
            playable.firstOrNull { it.rank == Rank.JACK && it.suit == trump.sameColorSuit }?.let { return it }

            // Lead top trump to draw opponents' trump.
            val topTrump = playable.filter { it.suit == trump }.maxByOrNull { it.rank.value }
            if (topTrump != null) {
                // The top trump is led only with two or more cards in the effective trump suit,
                // left bower included.
                val trumpCount = playable.count { effectiveSuit(it) == trump }
                if (trumpCount >= 2) return topTrump
            }

            // Lead off-suit Ace.
            val offSuit = playable.filter { effectiveSuit(it) != trump }
            offSuit.firstOrNull { it.rank == Rank.ACE }?.let { return it }

            // Lead highest remaining.
            return playable.maxByOrNull { cardStrength(it, mode) }!!
        }
    }
}

/** Strength of a card in the given game mode. */
fun cardStrength(card: DralenexCard, mode: GameMode): Int = when (mode) {
    is GameMode.High -> card.rank.value
    is GameMode.Low -> when (card.rank) {
        // Low reverses rank order: nine is strongest (14) and ace weakest (9).
        Rank.ACE -> 9
        Rank.KING -> 10
        Rank.NINE -> 14
        Rank.TEN -> 13
        Rank.JACK -> 12
        Rank.QUEEN -> 11
    }

    is GameMode.JackOf -> {
        val trump = mode.trump
        when {
            // These values match effectiveJackStrength: right bower 200, left 199, trump above
            // every plain card.
            card.rank == Rank.JACK && card.suit == trump -> 200
            card.rank == Rank.JACK && card.suit == trump.sameColorSuit -> 199
            card.suit == trump -> card.rank.value + 40
            else -> card.rank.value
        }
    }
}

// Receiver-style overload of the top-level cardStrength
fun DralenexEngine.cardStrength(card: DralenexCard, mode: GameMode): Int =
    com.dralenex.engine.cardStrength(card, mode)
