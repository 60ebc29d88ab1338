/*
 * Builds a fresh list of four zeroed counters, one per seat index.
 */
package com.dralenex.engine

object MatchSessionStats {
    fun emptyFourSeat(): List<MatchSeatStats> =
        MutableList(4) { MatchSeatStats() }
}
