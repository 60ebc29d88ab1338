package com.dralenex.engine

/** Per-seat counters for a match. */
data class MatchSeatStats(
    var makerTrickWins: Int = 0,
    var makerTrickLosses: Int = 0,
    var dralenexRoundsWon: Int = 0,
    var dralenexRoundsLost: Int = 0,
)
