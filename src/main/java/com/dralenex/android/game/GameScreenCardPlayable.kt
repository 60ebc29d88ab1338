/*
 * Decides whether a card may be chosen, based on the engine's current phase.
 */
package com.dralenex.android.game

import com.dralenex.engine.GamePhase
import com.dralenex.engine.DralenexEngine

class GameScreenCardPlayable(
    private val engine: DralenexEngine,
    private val holder: GameStateHolder,
    private val isMyTurnInSwitch: Boolean,
) : (com.dralenex.engine.DralenexCard) -> Boolean {
    /**
     * In card play the engine checks legality for the local seat. In a switch, every card is
     * allowed only on the local player's turn. All other phases reject the card. The switch flag
     * is fixed when this object is built, so a changed turn needs a new instance.
     */
    override fun invoke(card: com.dralenex.engine.DralenexCard): Boolean = when (engine.phase) {
        GamePhase.CARD_PLAY -> engine.canPlay(card, holder.localSeat)
        GamePhase.CARD_SWITCH -> isMyTurnInSwitch
        else -> false
    }
}
