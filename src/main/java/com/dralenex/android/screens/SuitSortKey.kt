/*
 * A sort key selector that returns the card's suit sortOrder for ordering cards by suit.
 */
package com.dralenex.android.screens

import com.dralenex.engine.DralenexCard

private object SuitSortKey : (DralenexCard) -> Comparable<*> {
    override fun invoke(it: DralenexCard): Comparable<*> = it.suit.sortOrder
}
