/*
 * Orders card ranks nine through ace by numeric value, each with a short display label.
 */
package com.dralenex.engine

enum class Rank(val value: Int) {
    NINE(9),
    TEN(10),
    JACK(11),
    QUEEN(12),
    KING(13),
    ACE(14),
    ;

    val display: String
        get() = when (this) {
            NINE -> "9"
            TEN -> "10"
            JACK -> "J"
            QUEEN -> "Q"
            KING -> "K"
            ACE -> "A"
        }

    companion object {
        val dralenexRanks: List<Rank> = listOf(NINE, TEN, JACK, QUEEN, KING, ACE)

        /**
         * Searches entries one by one; any value outside 9–14, such as 8, yields null.
         */
        fun fromValue(value: Int): Rank? = entries.find { it.value == value }
    }
}
