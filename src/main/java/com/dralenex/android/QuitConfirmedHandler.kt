package com.dralenex.android

import androidx.compose.runtime.MutableState

import com.dralenex.android.MainActivity.Screen
import com.dralenex.android.multiplayer.MultipeerManager
import com.dralenex.android.multiplayer.Setup

// Runs when the player confirms quitting: leave the session, drop
// the live setup and return to HOME.
internal class QuitConfirmedHandler(
    private val multiplayer: MultipeerManager,
    private val liveSetup: MutableState<Setup?>,
    private val screen: MutableState<Screen>,
) : () -> Unit {
    override fun invoke() {
        // Clearing liveSetup keeps the next session from starting with this session's deck and
        // dealer.
        multiplayer.leave()
        liveSetup.value = null
        screen.value = Screen.HOME
    }
}
