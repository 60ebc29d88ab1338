@file:JvmName("MultipeerManagerKt")

package com.dralenex.android.multiplayer

import com.dralenex.engine.BidValue
import com.dralenex.engine.GameMode
import com.dralenex.engine.Suit
import org.json.JSONObject

/** Reconstruct a [GameAction] from wire JSON. */
internal fun gameActionFromJson(o: JSONObject): GameAction? {
    val seat = o.optInt("seatIndex", -2)
    // nextRound is handled before the seat check.
    if (o.optString("actionType") == "nextRound") {
        val arr = o.optJSONArray("deck") ?: return null
        val deck = (0 until arr.length()).map { arr.optString(it) }
        return GameAction.NextRound(
            deckIds = deck,
            dealerIndex = o.optInt("dealerIndex", 0),
            resetScores = o.optBoolean("resetScores", false)
        )
    }
    if (seat < 0) return null
    return when (o.optString("actionType")) {
        "bid" -> GameAction.Bid(seat, BidValue.fromWireName(o.optString("bidValue")) ?: return null)
        "pass" -> GameAction.Pass(seat)
        "selectMode" -> GameAction.SelectMode(seat, when (o.optString("mode")) {
            "high" -> GameMode.High
            "low" -> GameMode.Low
            "jackOf" -> GameMode.JackOf(Suit.fromWireName(o.optString("suit")) ?: return null)
            else -> return null
        })
        "playCard" -> GameAction.PlayCard(seat, o.optString("cardId"))
        "offerSwitch" -> GameAction.OfferSwitch(seat, o.optString("cardId"))
        "acceptSwitch" -> GameAction.AcceptSwitch(seat, o.optString("cardId"))
        "noSwitch" -> GameAction.NoSwitch(seat)
        "ackNextRound" -> GameAction.AckNextRound(seat)
        // Emoji: the target may come as `targetSeat` or `target`, and the glyph as `emoji` or
        // `glyph`; a missing target or an empty glyph yields no action.
        "emoji" -> {
            val target = o.optInt("targetSeat", o.optInt("target", -1))
            val glyphs = o.optString("emoji").ifEmpty { o.optString("glyph") }
            if (target >= 0 && glyphs.isNotEmpty()) {
                GameAction.Emoji(seat, target, glyphs, o.optBoolean("linger", false))
            } else null
        }
        "emojiReaction" -> {
            val target = o.optInt("target", -1)
            val glyph = o.optString("glyph")
            if (target >= 0 && glyph.isNotEmpty()) {
                GameAction.Emoji(seat, target, glyph, o.optBoolean("linger", false))
            } else null
        }
        "emojiFlood" -> {
            val target = o.optInt("targetSeat", o.optInt("target", -1))
            val glyphs = o.optString("emoji").ifEmpty { o.optString("glyph") }
            if (target >= 0 && glyphs.isNotEmpty()) GameAction.EmojiFlood(seat, target, glyphs) else null
        }
        "letItFlame" -> GameAction.LetItFlame(seat)
        "hostDismissRoom" -> return GameAction.HostDismissRoom(seat)
        // State sync: every field except seatIndex and actionType forms the snapshot.
        "stateSync" -> {
            val s = JSONObject()
            for (key in o.keys()) if (key != "seatIndex" && key != "actionType") s.put(key, o.opt(key))
            GameAction.StateSync(seat, s)
        }
        else -> null
    }
}
