/*
 * Passes the chosen hand sort mode on to the game state holder's sortMode property.
 */
package com.dralenex.android.game

class GameScreenSetSortMode(
    private val holder: GameStateHolder,
) : (com.dralenex.engine.HandSortMode) -> Unit {
    override fun invoke(mode: com.dralenex.engine.HandSortMode) {
        holder.sortMode = mode
    }
}
