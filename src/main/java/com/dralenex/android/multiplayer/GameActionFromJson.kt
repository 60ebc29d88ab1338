/*
 * Turns one decoded wire message into a GameAction, or into null when a required field is missing
 * or unrecognised. The actionType string picks the case. nextRound is handled first because it
 * carries no seat, and every other case needs a non-negative seatIndex, which becomes the acting
 * seat.
 */
package com.dralenex.android.multiplayer

import com.dralenex.engine.BidValue
import com.dralenex.engine.GameMode
import com.dralenex.engine.Suit
import org.json.JSONObject

/** Reconstruct a [GameAction] from wire JSON. */
internal fun gameActionFromJson(msg: JSONObject): GameAction? {
    // The -2 default makes a message with no seatIndex fail the seat check below, the same as any
    // other negative value.
    val seat = msg.optInt("seatIndex", -2)
    // nextRound is handled before the seat check.
    if (msg.optString("actionType") == "nextRound") {
        // A nextRound message without a deck array yields no action, and its deck entries are read
        // in array order as strings.
        val arr = msg.optJSONArray("deck") ?: return null
        val deck = (0 until arr.length()).map { arr.optString(it) }
        return GameAction.NextRound(
            deckIds = deck,
            dealerIndex = msg.optInt("dealerIndex", 0),
            resetScores = msg.optBoolean("resetScores", false)
        )
    }
    if (seat < 0) return null
    // Any other actionType, including an empty or missing one, ends in the else branch and yields
    // null.
    return when (msg.optString("actionType")) {
        "bid" -> GameAction.Bid(seat, BidValue.fromWireName(msg.optString("bidValue")) ?: return null)
        "pass" -> GameAction.Pass(seat)
        "selectMode" -> GameAction.SelectMode(seat, when (msg.optString("mode")) {
            "high" -> GameMode.High
            "low" -> GameMode.Low
            "jackOf" -> GameMode.JackOf(Suit.fromWireName(msg.optString("suit")) ?: return null)
            else -> return null
        })
        "playCard" -> GameAction.PlayCard(seat, msg.optString("cardId"))
        "offerSwitch" -> GameAction.OfferSwitch(seat, msg.optString("cardId"))
        "acceptSwitch" -> GameAction.AcceptSwitch(seat, msg.optString("cardId"))
        "noSwitch" -> GameAction.NoSwitch(seat)
        "ackNextRound" -> GameAction.AckNextRound(seat)
        // Emoji: the target may come as `targetSeat` or `target`, and the glyph as `emoji` or
        // `glyph`; a missing target or an empty glyph yields no action.
        "emoji" -> {
            val target = msg.optInt("targetSeat", msg.optInt("target", -1))
            val glyphs = msg.optString("emoji").ifEmpty { msg.optString("glyph") }
            if (target >= 0 && glyphs.isNotEmpty()) {
                GameAction.Emoji(seat, target, glyphs, msg.optBoolean("linger", false))
            } else null
        }
        "emojiReaction" -> {
            // emojiReaction reads only the target and glyph keys, with no fallback to targetSeat
            // or emoji, yet it builds the same Emoji action as the emoji case.
            val target = msg.optInt("target", -1)
            val glyph = msg.optString("glyph")
            if (target >= 0 && glyph.isNotEmpty()) {
                GameAction.Emoji(seat, target, glyph, msg.optBoolean("linger", false))
            } else null
        }
        "emojiFlood" -> {
            // Unlike emoji, a flood reads no linger flag, so EmojiFlood is built from seat, target
            // and glyph alone.
            val target = msg.optInt("targetSeat", msg.optInt("target", -1))
            val glyphs = msg.optString("emoji").ifEmpty { msg.optString("glyph") }
            if (target >= 0 && glyphs.isNotEmpty()) GameAction.EmojiFlood(seat, target, glyphs) else null
        }
        "letItFlame" -> GameAction.LetItFlame(seat)
        "hostDismissRoom" -> return GameAction.HostDismissRoom(seat)
        // State sync: every field except seatIndex and actionType forms the snapshot.
        "stateSync" -> {
            val s = JSONObject()
            // Each remaining value is put as opt returns it, so nested objects keep their type.
            // For example, {seatIndex:1, actionType:"stateSync", round:3} gives a snapshot of
            // {round:3} for seat 1.
            for (key in msg.keys()) if (key != "seatIndex" && key != "actionType") s.put(key, msg.opt(key))
            GameAction.StateSync(seat, s)
        }
        else -> null
    }
}
