/*
 * Lists the four suits with wire names, symbols, color, same-color partner and sort position, and
 * looks a suit up by wire name.
 */
package com.dralenex.engine

enum class Suit(val wireName: String) {
    SPADES("spades"),
    HEARTS("hearts"),
    DIAMONDS("diamonds"),
    CLUBS("clubs");

    val symbol: String
        get() = when (this) {
            SPADES -> "♠"
            HEARTS -> "♥"
            DIAMONDS -> "♦"
            CLUBS -> "♣"
        }

    val sameColorSuit: Suit
        get() = when (this) {
            SPADES -> CLUBS
            HEARTS -> DIAMONDS
            DIAMONDS -> HEARTS
            CLUBS -> SPADES
        }

    val isRed: Boolean
        get() = this == HEARTS || this == DIAMONDS

    /**
     * Orders suits so colors alternate: spades, hearts, clubs, diamonds.
     */
    val sortOrder: Int
        get() = when (this) {
            SPADES -> 0
            HEARTS -> 1
            CLUBS -> 2
            DIAMONDS -> 3
        }

    companion object {
        /**
         * Matches the wire name exactly and returns null when none matches.
         */
        fun fromWireName(name: String): Suit? = entries.find { it.wireName == name }
    }
}
