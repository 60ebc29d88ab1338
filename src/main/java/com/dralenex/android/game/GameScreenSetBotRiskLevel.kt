/*
 * Passes the chosen bot risk level on to the game state holder's botRiskLevel property.
 */
package com.dralenex.android.game

class GameScreenSetBotRiskLevel(
    private val holder: GameStateHolder,
) : (com.dralenex.engine.BotRiskLevel) -> Unit {
    override fun invoke(level: com.dralenex.engine.BotRiskLevel) {
        holder.botRiskLevel = level
    }
}
