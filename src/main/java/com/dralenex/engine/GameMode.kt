/*
 * Models the mode of play: High, Low, or Jack of a chosen trump suit. Only JackOf gives a non-null
 * trumpSuit and a display name built from its suit symbol.
 */
package com.dralenex.engine

sealed class GameMode {
    data object High : GameMode()
    data object Low : GameMode()
    data class JackOf(val trump: Suit) : GameMode()

    val displayName: String get() = when (this) {
        is High -> "High"
        is Low -> "Low"
        is JackOf -> "Jack of ${trump.symbol}"
    }

    val trumpSuit: Suit? get() = when (this) {
        is JackOf -> trump
        else -> null
    }
}
