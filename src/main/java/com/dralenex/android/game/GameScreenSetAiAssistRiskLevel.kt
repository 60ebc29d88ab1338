/*
 * Passes the chosen assist risk level straight to the game state holder's property, with no
 * validation.
 */
package com.dralenex.android.game

class GameScreenSetAiAssistRiskLevel(
    private val holder: GameStateHolder,
) : (com.dralenex.engine.BotRiskLevel) -> Unit {
    override fun invoke(level: com.dralenex.engine.BotRiskLevel) {
        holder.aiAssistRiskLevel = level
    }
}
