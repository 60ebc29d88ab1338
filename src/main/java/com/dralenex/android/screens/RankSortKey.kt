/*
 * A sort key selector that returns a card's rank value for comparison-based ordering.
 */
package com.dralenex.android.screens

import com.dralenex.engine.DralenexCard

private object RankSortKey : (DralenexCard) -> Comparable<*> {
    override fun invoke(it: DralenexCard): Comparable<*> = it.rank.value
}
