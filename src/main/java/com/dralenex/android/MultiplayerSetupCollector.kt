package com.dralenex.android

import androidx.compose.runtime.MutableState

import com.dralenex.android.MainActivity.Screen
import com.dralenex.android.multiplayer.MultipeerManager
import com.dralenex.android.multiplayer.Setup

import kotlinx.coroutines.flow.FlowCollector

// Applies a setup received from the host on a client and moves the
// client into the online game.
internal class MultiplayerSetupCollector(
    private val multiplayer: MultipeerManager,
    private val liveSetup: MutableState<Setup?>,
    private val screen: MutableState<Screen>,
) : FlowCollector<Setup?> {
    override suspend fun emit(value: Setup?) {
        // Null means nothing is pending, and the host fills liveSetup itself when it starts, so
        // only a client with a real setup acts here.
        if (value != null && multiplayer.role == MultipeerManager.Role.CLIENT) {
            liveSetup.value = value
            screen.value = Screen.GAME_ONLINE
            // The setup has been applied; clear it so it is not
            // picked up again.
            multiplayer.clearPendingSetup()
        }
    }
}
