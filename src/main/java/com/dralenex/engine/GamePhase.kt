/*
 * Lists the game phases with their wire names. fromWireName returns null for any string that
 * matches no wireName exactly.
 */
package com.dralenex.engine

enum class GamePhase(val wireName: String) {
    DEALING("dealing"),
    BIDDING("bidding"),
    MODE_SELECTION("modeSelection"),
    CARD_SWITCH("cardSwitch"),
    CARD_PLAY("cardPlay"),
    SCORING("scoring"),
    ROUND_OVER("roundOver"),
    GAME_OVER("gameOver");

    companion object {
        fun fromWireName(name: String): GamePhase? = entries.find { it.wireName == name }
    }
}
