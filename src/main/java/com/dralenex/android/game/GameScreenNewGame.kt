/*
 * A no-argument callback that asks the game state holder to start a new game.
 */
package com.dralenex.android.game

class GameScreenNewGame(
    private val holder: GameStateHolder,
) : () -> Unit {
    override fun invoke() = holder.newGame()
}
