/*
 * Reports a six-card hand as must-win when, for each suit it holds, it has the top min(unheld,
 * held) ranks of that suit's order. isMustWin rejects other hand sizes and dispatches on the mode.
 * High and low modes use six-rank suits with opposite orders. The trump mode first regroups the
 * left bower into trump. It then checks a seven-slot trump order and each off suit, where the
 * same-color suit counts five cards.
 */
package com.dralenex.engine

/** Must-win evaluator for a six-card hand. */
object SolidSuitMustWin {

    fun isMustWin(hand: List<DralenexCard>, mode: GameMode): Boolean {
        // A hand of any other size is reported as not must-win.
        if (hand.size != 6) return false
        return when (mode) {
            is GameMode.High -> evaluateNoTrump(hand, highMode = true)
            is GameMode.Low -> evaluateNoTrump(hand, highMode = false)
            is GameMode.JackOf -> evaluateTrump(hand, mode.trump)
        }
    }

    // region No-trump modes

    private val highRankOrder = listOf(
        Rank.ACE, Rank.KING, Rank.QUEEN, Rank.JACK, Rank.TEN, Rank.NINE
    )
    private val lowRankOrder = listOf(
        Rank.NINE, Rank.TEN, Rank.JACK, Rank.QUEEN, Rank.KING, Rank.ACE
    )

    private fun evaluateNoTrump(hand: List<DralenexCard>, highMode: Boolean): Boolean {
        val rankOrder = if (highMode) highRankOrder else lowRankOrder
        val holdingsBySuit = hand.groupBy { it.suit }
        for ((_, heldInSuit) in holdingsBySuit) {
            // Each plain suit has six ranks, so with k held the other 6 - k are unheld. For
            // example, four hearts in high mode need the top min(2, 4) = 2 ranks, ace and king,
            // while six of one suit need none.
            val missingFromSix = 6 - heldInSuit.size
            val topSlotsNeeded = minOf(missingFromSix, heldInSuit.size)
            if (!hasTopPlainRanks(heldInSuit, rankOrder, topSlotsNeeded)) {
                return false
            }
        }
        return true
    }

    private fun hasTopPlainRanks(
        cards: List<DralenexCard>,
        rankOrder: List<Rank>,
        count: Int
    ): Boolean {
        // Only the first count entries of rankOrder are checked, each by presence anywhere in
        // cards. count must not exceed rankOrder's size.
        if (count <= 0) return true
        for (index in 0 until count) {
            val requiredRank = rankOrder[index]
            if (cards.none { it.rank == requiredRank }) return false
        }
        return true
    }

    // endregion

    // region Trump modes

    private sealed class TrumpHierarchySlot {
        data object RightBower : TrumpHierarchySlot()
        data object LeftBower : TrumpHierarchySlot()
        data class TrumpRank(val rank: Rank) : TrumpHierarchySlot()
    }

    /**
     * Trump order runs from strongest: right bower, left bower, then the ace, king, queen, ten and
     * nine of the trump suit. The trump-suit jack appears only as the right bower.
     */
    private fun trumpHierarchySlots(): List<TrumpHierarchySlot> = listOf(
        TrumpHierarchySlot.RightBower,
        TrumpHierarchySlot.LeftBower,
        TrumpHierarchySlot.TrumpRank(Rank.ACE),
        TrumpHierarchySlot.TrumpRank(Rank.KING),
        TrumpHierarchySlot.TrumpRank(Rank.QUEEN),
        TrumpHierarchySlot.TrumpRank(Rank.TEN),
        TrumpHierarchySlot.TrumpRank(Rank.NINE)
    )

    private fun cardMatchesTrumpSlot(
        card: DralenexCard,
        trumpSuit: Suit,
        slot: TrumpHierarchySlot
    ): Boolean = when (slot) {
        is TrumpHierarchySlot.RightBower ->
            card.rank == Rank.JACK && card.suit == trumpSuit
        is TrumpHierarchySlot.LeftBower ->
            card.rank == Rank.JACK && card.suit == trumpSuit.sameColorSuit
        is TrumpHierarchySlot.TrumpRank ->
            card.suit == trumpSuit && card.rank == slot.rank
    }

    private fun hasTopTrumpSlots(
        trumpCards: List<DralenexCard>,
        trumpSuit: Suit,
        count: Int
    ): Boolean {
        if (count <= 0) return true
        val slots = trumpHierarchySlots()
        for (index in 0 until count) {
            val slot = slots[index]
            if (trumpCards.none { cardMatchesTrumpSlot(it, trumpSuit, slot) }) return false
        }
        return true
    }

    private fun bucketSuitForTrumpMode(card: DralenexCard, trumpSuit: Suit): Suit {
        val sameColorSuit = trumpSuit.sameColorSuit
        // The left bower (the same-color jack) and every trump-suit card go into the trump bucket.
        // All other cards stay under their printed suit.
        return if ((card.rank == Rank.JACK && card.suit == sameColorSuit) || card.suit == trumpSuit) {
            trumpSuit
        } else {
            card.suit
        }
    }

    private fun trumpModeBuckets(hand: List<DralenexCard>, trumpSuit: Suit): Map<Suit, MutableList<DralenexCard>> {
        val buckets = mutableMapOf<Suit, MutableList<DralenexCard>>()
        for (card in hand) {
            buckets.getOrPut(bucketSuitForTrumpMode(card, trumpSuit)) { mutableListOf() }
                .add(card)
        }
        return buckets
    }

    private val sameColorRankOrder = listOf(Rank.ACE, Rank.KING, Rank.QUEEN, Rank.TEN, Rank.NINE)
    private val otherOffSuitRankOrder = listOf(
        Rank.ACE, Rank.KING, Rank.QUEEN, Rank.JACK, Rank.TEN, Rank.NINE
    )

    private fun evaluateTrump(hand: List<DralenexCard>, trumpSuit: Suit): Boolean {
        val buckets = trumpModeBuckets(hand, trumpSuit)
        val trumpCards = buckets[trumpSuit].orEmpty()
        // At least four trump cards, counting both bowers, are required, and fewer fail at once.
        if (trumpCards.size < 4 && trumpCards.size != 6) return false

        // The trump suit holds seven cards including the left bower.
        val missingTrumps = 7 - trumpCards.size
        // For example, four trumps need min(3, 4) = 3 slots: both bowers and the trump ace. Five
        // need both bowers, and six need only the right bower.
        val topSlotsNeeded = minOf(missingTrumps, trumpCards.size)
        if (!hasTopTrumpSlots(trumpCards, trumpSuit, topSlotsNeeded)) return false

        val sameColorSuit = trumpSuit.sameColorSuit
        for ((suit, suitCards) in buckets) {
            if (suit == trumpSuit) continue
            val suitSize = suitCards.size
            if (suitSize == 0) continue

            // The same-color suit has lost its jack to trump, so it holds five cards and its order
            // skips the jack. For example, two cards there need min(3, 2) = 2 ranks, ace and king.
            val handFullSuitSize = if (suit == sameColorSuit) 5 else 6
            val missingSlots = handFullSuitSize - suitSize
            val slotsNeeded = minOf(missingSlots, suitSize)
            val rankOrder = if (suit == sameColorSuit) sameColorRankOrder else otherOffSuitRankOrder
            if (!hasTopPlainRanks(suitCards, rankOrder, slotsNeeded)) return false
        }

        return true
    }

    // endregion
}
