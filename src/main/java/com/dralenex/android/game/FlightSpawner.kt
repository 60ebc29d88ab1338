package com.dralenex.android.game

/** Spawns an emoji flight from the sender seat to the target seat. */
class FlightSpawner(private val emojiReactions: EmojiReactions) : (Int, Int, String, Boolean) -> Unit {
    override fun invoke(senderSeat: Int, targetSeat: Int, glyph: String, linger: Boolean) {
        // Argument order differs: addFlight takes the glyph first, then both seats.
        emojiReactions.addFlight(glyph, senderSeat, targetSeat, linger)
    }
}
