/*
 * Defines every multiplayer game command as one sealed type, where each subclass passes its seat
 * and a fixed action-type string to the base class. Each subclass also overrides writeFlatPayload
 * to add its own fields as top-level keys to a JSONObject the caller supplies. No subclass reads
 * or removes keys from that envelope; it only adds keys. Some subclasses carry no payload, so
 * their envelope is left unchanged and the action type alone identifies them.
 */
package com.dralenex.android.multiplayer

import com.dralenex.engine.BidValue
import com.dralenex.engine.GameMode
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * One typed game-command frame on the multiplayer wire. Each subclass pairs an `actionType` with a
 * [writeFlatPayload] that writes its own fields.
 */
sealed class GameAction(
    val seatIndex: Int,
    val actionType: String,
) {
    /** Write this action's type-specific payload into [envelope] as flat top-level keys. */
    @Throws(JSONException::class)
    abstract fun writeFlatPayload(envelope: JSONObject)

    /**
     * The "cardId" key is also written by OfferSwitch and PlayCard, so only actionType tells these
     * three frames apart.
     */
    data class AcceptSwitch(val seat: Int, val cardId: String) : GameAction(seat, "acceptSwitch") {
        override fun writeFlatPayload(envelope: JSONObject) {
            envelope.put("cardId", cardId)
        }
    }

    /**
     * Writes nothing, so the envelope is left exactly as the caller built it.
     */
    data class AckNextRound(val seat: Int) : GameAction(seat, "ackNextRound") {
        override fun writeFlatPayload(envelope: JSONObject) {
        }
    }

    data class Bid(val seat: Int, val bid: BidValue) : GameAction(seat, "bid") {
        override fun writeFlatPayload(envelope: JSONObject) {
            // Sends the bid's wireName string rather than the BidValue object itself.
            envelope.put("bidValue", bid.wireName)
        }
    }

    data class Emoji(
        val seat: Int,
        val target: Int, val glyph: String,
        val linger: Boolean = false
    ) : GameAction(seat, "emoji") {
        /**
         * Writes targetSeat and emoji every time, but writes linger only when it is true, so a
         * default Emoji frame has just those two keys.
         */
        override fun writeFlatPayload(envelope: JSONObject) {
            envelope.put("targetSeat", target)
            envelope.put("emoji", glyph)
            if (linger) {
                envelope.put("linger", true)
            }
        }
    }

    /**
     * Uses the same keys as Emoji but never writes linger.
     */
    data class EmojiFlood(val seat: Int, val target: Int, val glyph: String) : GameAction(seat, "emojiFlood") {
        override fun writeFlatPayload(envelope: JSONObject) {
            envelope.put("targetSeat", target)
            envelope.put("emoji", glyph)
        }
    }

    data class HostDismissRoom(val seat: Int) : GameAction(seat, "hostDismissRoom") {
        override fun writeFlatPayload(envelope: JSONObject) {
        }
    }

    data class LetItFlame(val seat: Int) : GameAction(seat, "letItFlame") {
        override fun writeFlatPayload(envelope: JSONObject) {
        }
    }

    /**
     * Passes -1 to the base class as the seat, so this frame is not tied to any player seat.
     */
    data class NextRound(
        val deckIds: List<String>,
        val dealerIndex: Int,
        val resetScores: Boolean
    ) :
        GameAction(
            -1,
            "nextRound",
        ) {
        override fun writeFlatPayload(envelope: JSONObject) {
            // The JSONArray keeps the list order of deckIds, so the deck order is preserved on the
            // wire.
            envelope.put("deck", JSONArray(deckIds))
            envelope.put("dealerIndex", dealerIndex)
            envelope.put("resetScores", resetScores)
        }
    }

    data class NoSwitch(val seat: Int) : GameAction(seat, "noSwitch") {
        override fun writeFlatPayload(envelope: JSONObject) {
        }
    }

    data class OfferSwitch(val seat: Int, val cardId: String) : GameAction(seat, "offerSwitch") {
        override fun writeFlatPayload(envelope: JSONObject) {
            envelope.put("cardId", cardId)
        }
    }

    data class Pass(val seat: Int) : GameAction(seat, "pass") {
        override fun writeFlatPayload(envelope: JSONObject) {
        }
    }

    data class PlayCard(val seat: Int, val cardId: String) : GameAction(seat, "playCard") {
        override fun writeFlatPayload(envelope: JSONObject) {
            envelope.put("cardId", cardId)
        }
    }

    data class SelectMode(val seat: Int, val mode: GameMode) : GameAction(seat, "selectMode") {
        override fun writeFlatPayload(envelope: JSONObject) {
            // High and Low write only a mode string, and JackOf also writes its trump suit. Any
            // other GameMode reaches the empty else branch, which writes no mode key at all.
            when (mode) {
                is GameMode.High -> {
                    envelope.put("mode", "high")
                }
                is GameMode.Low -> {
                    envelope.put("mode", "low")
                }
                is GameMode.JackOf -> {
                    envelope.put("mode", "jackOf")
                    envelope.put("suit", mode.trump.wireName)
                }
                else -> {
                }
            }
        }
    }

    /**
     * State-sync broadcast: every key of [snapshot] is copied into the envelope as a top-level key.
     */
    data class StateSync(val seat: Int, val snapshot: JSONObject) : GameAction(seat, "stateSync") {
        /**
         * Copies each snapshot key with put, so a snapshot key that has the same name as one
         * already in the envelope replaces that earlier value.
         */
        override fun writeFlatPayload(envelope: JSONObject) {
            val keys = snapshot.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                envelope.put(k, snapshot.opt(k))
            }
        }
    }
}
