package com.dralenex.android.multiplayer

/** Game setup: deck order, dealer seat, winning score and rule variant. */
data class Setup(
    val deckIds: List<String>,
    val dealerIndex: Int,
    val winningScore: Int,
    /** Optional rule variant; off by default. */
    val dralenexOnly: Boolean = false
)
