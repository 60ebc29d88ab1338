package com.dralenex.android.audio

/**
 * Sound effects of the card game, one entry per event in the play flow.
 */
enum class GameSound {
    /**
     * Adding an entry breaks exhaustive when expressions over GameSound until handled.
     */
    CARD_PLAY,

    CARD_DEAL_TICK,

    CARDS_DEALT,

    BID_PLACE,

    PASS,

    MODE_SELECT,

    TRICK_REVEAL,

    SWITCH_SLIDE,

    SWITCH_COMPLETE,

    FLAME_BURST,

    DECK_SHUFFLE,

    GAME_START,

    MENU_TAP,
}
