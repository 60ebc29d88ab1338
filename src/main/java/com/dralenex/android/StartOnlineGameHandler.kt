package com.dralenex.android

import androidx.compose.runtime.MutableState

import com.dralenex.android.MainActivity.Screen
import com.dralenex.android.multiplayer.MultipeerManager
import com.dralenex.android.multiplayer.Setup
import com.dralenex.engine.DralenexCard

// Host-side start: deck roll, dealer pick, broadcast of the setup
// and switch to the online game.
internal class StartOnlineGameHandler(
    private val multiplayer: MultipeerManager,
    private val hostWinningScore: MutableState<Int>,
    private val hostDralenexOnly: MutableState<Boolean>,
    private val liveSetup: MutableState<Setup?>,
    private val screen: MutableState<Screen>,
) : () -> Unit {
    override fun invoke() {
        // Roll the deck and pick a dealer, send both to everyone.
        val deck = DralenexCard.fullDeck().shuffled()
        // One of four seats, 0 through 3 inclusive.
        val dealer = (0..3).random()
        multiplayer.broadcastSetup(
            deckIds = deck.map { it.id },
            dealerIndex = dealer,
            winningScore = hostWinningScore.value,
            dralenexOnly = hostDralenexOnly.value,
        )
        // The host applies the same deck order, dealer and settings it broadcast, so every player
        // starts from one shuffle.
        liveSetup.value =
            Setup(
                deckIds = deck.map { it.id },
                dealerIndex = dealer,
                winningScore = hostWinningScore.value,
                dralenexOnly = hostDralenexOnly.value,
            )
        screen.value = Screen.GAME_ONLINE
    }
}
