/*
 * Orders a hand for display by rank or by suit and breaks ties with the other key. It returns a
 * new list and leaves the input unchanged.
 */
package com.dralenex.engine

object CardSorting {

    fun sortForDisplay(cards: List<DralenexCard>, sortMode: HandSortMode): List<DralenexCard> =
        when (sortMode) {
            HandSortMode.BY_RANK -> cards.sortedWith(compareBy({ it.rank.value }, { it.suit.sortOrder }))
            HandSortMode.BY_SUIT -> cards.sortedWith(compareBy({ it.suit.sortOrder }, { it.rank.value }))
        }
}
