/*
 * The two orders that CardSorting.sortForDisplay can apply to a hand.
 */
package com.dralenex.engine

enum class HandSortMode { BY_RANK, BY_SUIT }
