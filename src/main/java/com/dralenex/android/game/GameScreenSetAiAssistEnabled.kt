/*
 * Passes the assist on/off choice straight to the game state holder.
 */
package com.dralenex.android.game

class GameScreenSetAiAssistEnabled(
    private val holder: GameStateHolder,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        holder.aiAssistEnabled = enabled
    }
}
