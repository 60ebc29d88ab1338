/*
 * Lists the bids, each with the string used on the wire, and derives three numeric views of a bid
 * from it. fromWireName maps a string back to its entry.
 */
package com.dralenex.engine

enum class BidValue(val wireName: String) {
    ONE("1"),
    TWO("2"),
    THREE("3"),
    FOUR("4"),
    FIVE("5"),
    DRALENEX("Dralenex"),
    TWO_X_DRALENEX("2x Dralenex"),
    THREE_X_DRALENEX("3x Dralenex"),
    FOUR_X_DRALENEX("4x Dralenex");

    val numericTricks: Int get() = when (this) {
        ONE -> 1
        TWO -> 2
        THREE -> 3
        FOUR -> 4
        FIVE -> 5
        // Every Dralenex level counts as six tricks; only dralenexMultiplier and bidOrder tell them
        // apart.
        DRALENEX, TWO_X_DRALENEX, THREE_X_DRALENEX, FOUR_X_DRALENEX -> 6
    }

    /**
     * True for exactly the four entries whose dralenexMultiplier is nonzero.
     */
    val isDralenex: Boolean get() = this == DRALENEX || this == TWO_X_DRALENEX
            || this == THREE_X_DRALENEX || this == FOUR_X_DRALENEX

    val dralenexMultiplier: Int get() = when (this) {
        DRALENEX -> 1
        TWO_X_DRALENEX -> 2
        THREE_X_DRALENEX -> 3
        FOUR_X_DRALENEX -> 4
        else -> 0
    }

    /**
     * Unlike numericTricks, this keeps Dralenex levels distinct, e.g. TWO_X_DRALENEX (7) outranks
     * DRALENEX (6).
     */
    val bidOrder: Int get() = when (this) {
        ONE -> 1
        TWO -> 2
        THREE -> 3
        FOUR -> 4
        FIVE -> 5
        DRALENEX -> 6
        TWO_X_DRALENEX -> 7
        THREE_X_DRALENEX -> 8
        FOUR_X_DRALENEX -> 9
    }

    companion object {
        /**
         * An exact, case-sensitive match over the entries, so "2x dralenex" or any unknown name
         * returns null.
         */
        fun fromWireName(name: String): BidValue? = entries.find { it.wireName == name }
    }
}
