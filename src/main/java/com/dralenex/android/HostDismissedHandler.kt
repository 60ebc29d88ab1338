package com.dralenex.android

import androidx.compose.runtime.MutableState

import com.dralenex.android.MainActivity.Screen
import com.dralenex.android.multiplayer.MultipeerManager
import com.dralenex.android.multiplayer.Setup

// Runs when the host tears down the room: leave the session, drop
// the live setup and return to HOME.
internal class HostDismissedHandler(
    private val multiplayer: MultipeerManager,
    private val liveSetup: MutableState<Setup?>,
    private val screen: MutableState<Screen>,
) : () -> Unit {
    override fun invoke() {
        // Mirrors QuitConfirmedHandler step for step, so a host dismissal and a confirmed quit end
        // in the same state.
        multiplayer.leave()
        liveSetup.value = null
        screen.value = Screen.HOME
    }
}
