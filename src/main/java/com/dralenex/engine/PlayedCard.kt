/*
 * Pairs a card with the seat index of the player who played it.
 */
package com.dralenex.engine

data class PlayedCard(
    val playerIndex: Int,
    val card: DralenexCard,
)
