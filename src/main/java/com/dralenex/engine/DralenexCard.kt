package com.dralenex.engine

/** Immutable playing card (Dralenex uses 9 … A per suit). */
data class DralenexCard(
    val suit: Suit,
    val rank: Rank,
) {
    /** Stable id built from the suit's wire name and the rank value. */
    val id: String = "${suit.wireName}_${rank.value}"

    val displayTitle: String
        get() = rank.display + suit.symbol

    companion object {
        /**
         * Yields six cards per suit, grouped by suit in Suit declaration order, ranks ascending.
         */
        fun fullDeck(): List<DralenexCard> =
            Suit.entries.flatMap { suit ->
                Rank.dralenexRanks.map { rank -> DralenexCard(suit, rank) }
            }
    }
}
