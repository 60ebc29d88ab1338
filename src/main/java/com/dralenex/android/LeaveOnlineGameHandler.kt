package com.dralenex.android

import androidx.compose.runtime.MutableState

import com.dralenex.android.MainActivity.Screen
import com.dralenex.android.multiplayer.MultipeerManager
import com.dralenex.android.multiplayer.Setup

// Leaving the online game clears liveSetup so the next session
// doesn't start with stale data.
internal class LeaveOnlineGameHandler(
    private val multiplayer: MultipeerManager,
    private val liveSetup: MutableState<Setup?>,
    private val screen: MutableState<Screen>,
) : () -> Unit {
    override fun invoke() {
        // Same steps as QuitConfirmedHandler and HostDismissedHandler; leaving the online game
        // ends at HOME with no setup.
        multiplayer.leave()
        liveSetup.value = null
        screen.value = Screen.HOME
    }
}
