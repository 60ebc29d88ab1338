package com.dralenex.engine

object WinnerDetermination {

    /** Returns true if [card1] beats [card2] given [leadSuit] and [mode]. */
    fun beats(card1: DralenexCard, card2: DralenexCard, leadSuit: Suit, mode: GameMode): Boolean {
        // The test is strictly greater, so on equal scores the earlier card keeps the trick.
        return effectiveOrder(card1, leadSuit, mode) > effectiveOrder(card2, leadSuit, mode)
    }

    /**
     * Returns the seat index of the player who wins the trick.
     * [playedCards] must be in play order (index 0 = first to play).
     */
    fun winningPlayerIndex(
        playedCards: List<PlayedCard>,
        leadSuit: Suit,
        mode: GameMode
    ): Int? {
        // An empty trick has no winner.
        if (playedCards.isEmpty()) return null
        // The first card played starts as the winner, and each later card must beat it outright.
        var winner = playedCards[0].playerIndex
        var winningCard = playedCards[0].card
        for (played in playedCards.drop(1)) {
            if (beats(played.card, winningCard, leadSuit, mode)) {
                winner = played.playerIndex
                winningCard = played.card
            }
        }
        return winner
    }

    /**
     * Returns the effective ordinal value for comparison. Higher = stronger.
     * Non-trump, non-lead-suit cards score 0 (cannot win).
     */
    private fun effectiveOrder(card: DralenexCard, leadSuit: Suit, mode: GameMode): Int {
        return when (mode) {
            is GameMode.High -> highOrder(card, leadSuit)
            is GameMode.Low -> lowOrder(card, leadSuit)
            is GameMode.JackOf -> jackOrder(card, leadSuit, mode.trump)
        }
    }

    private fun highOrder(card: DralenexCard, leadSuit: Suit): Int {
        // A card off the lead suit scores 0 and never wins.
        return if (card.suit != leadSuit) 0 else card.rank.value
    }

    private fun lowOrder(card: DralenexCard, leadSuit: Suit): Int {
        if (card.suit != leadSuit) return 0
        return when (card.rank) {
            // The scale is reversed, from ace at 9 up to nine at 14, so nine wins in low mode.
            Rank.ACE -> 9
            Rank.KING -> 10
            Rank.QUEEN -> 11
            Rank.JACK -> 12
            Rank.TEN -> 13
            Rank.NINE -> 14
        }
    }

    private fun jackOrder(card: DralenexCard, leadSuit: Suit, trumpSuit: Suit): Int {
        val rightBower = card.rank == Rank.JACK && card.suit == trumpSuit
        // Bowers are tested before suit, so the left bower scores as trump even when its printed
        // suit was led.
        val leftBower = card.rank == Rank.JACK && card.suit == trumpSuit.sameColorSuit
        return when {
            rightBower -> 200
            leftBower -> 199
            // Trump cards get 40 added to their rank value, and the bowers at 200 and 199 sit
            // above every other trump.
            card.suit == trumpSuit -> 40 + card.rank.value
            card.suit == leadSuit -> card.rank.value
            else -> 0
        }
    }
}
