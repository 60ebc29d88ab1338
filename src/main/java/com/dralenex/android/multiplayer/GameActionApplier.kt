/*
 * Turns each received GameAction into the matching DralenexEngine call for the acting seat.
 * Actions that carry a card id first resolve it to a DralenexCard, either from that seat's hand or
 * by parsing the id. If neither works, the action is dropped without touching the engine. Actions
 * with no engine effect fall through as Unit.
 */
package com.dralenex.android.multiplayer

import com.dralenex.engine.DralenexCard
import com.dralenex.engine.DralenexEngine
import com.dralenex.engine.Rank
import com.dralenex.engine.Suit

internal object GameActionApplier {
    fun apply(engine: DralenexEngine, action: GameAction) {
        when (action) {
            is GameAction.Bid -> engine.placeBid(action.bid, action.seatIndex)
            is GameAction.Pass -> engine.pass(action.seatIndex)
            is GameAction.SelectMode -> engine.selectMode(action.mode)
            is GameAction.OfferSwitch -> {
                // A null card makes return end apply here, so the engine is never called for an id
                // that cannot be resolved.
                val card = findCard(engine, action.seatIndex, action.cardId) ?: return
                engine.offerSwitch(card, action.seatIndex)
            }
            is GameAction.AcceptSwitch -> {
                val card = findCard(engine, action.seatIndex, action.cardId) ?: return
                engine.completeSwitch(card, action.seatIndex)
            }
            is GameAction.NoSwitch -> engine.noSwitch()
            is GameAction.PlayCard -> {
                val card = findCard(engine, action.seatIndex, action.cardId) ?: return
                engine.playCard(card, action.seatIndex)
            }
            // Actions that don't change engine state; listed one by one so the when stays
            // exhaustive over every action type.
            is GameAction.AckNextRound,
            is GameAction.NextRound,
            is GameAction.Emoji,
            is GameAction.EmojiFlood,
            is GameAction.LetItFlame,
            is GameAction.HostDismissRoom,
            is GameAction.StateSync -> Unit
        }
    }

    private fun findCard(engine: DralenexEngine, seat: Int, id: String): DralenexCard? {
        // Uses the card held in the hand first; getOrNull sends an out-of-range seat on to parsing
        // instead of throwing.
        engine.hands.getOrNull(seat)?.firstOrNull { it.id == id }?.let { return it }
        return cardFromId(id)
    }

    private fun cardFromId(id: String): DralenexCard? {
        // The id must split into exactly two parts, so an id with no underscore, or with two,
        // returns null.
        val parts = id.split("_")
        if (parts.size != 2) return null
        val suit = Suit.fromWireName(parts[0]) ?: return null
        val rank = parts[1].toIntOrNull()?.let { Rank.fromValue(it) } ?: return null
        return DralenexCard(suit, rank)
    }
}
