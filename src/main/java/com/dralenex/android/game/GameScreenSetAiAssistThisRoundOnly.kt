/*
 * Passes the choice to limit assist to the current round on to the game state holder.
 */
package com.dralenex.android.game

class GameScreenSetAiAssistThisRoundOnly(
    private val holder: GameStateHolder,
) : (Boolean) -> Unit {
    override fun invoke(thisRoundOnly: Boolean) {
        holder.aiAssistThisRoundOnly = thisRoundOnly
    }
}
