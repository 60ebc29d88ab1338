/*
 * Callback that tries to rejoin the last room and moves to LOBBY only on success.
 */
package com.dralenex.android

import androidx.compose.runtime.MutableState

import com.dralenex.android.multiplayer.MultipeerManager

internal class OnRejoinLastRoom(
    private val multiplayer: MultipeerManager,
    private val screen: MutableState<MainActivity.Screen>,
) : Function0<Unit> {
    override fun invoke() {
        // When this returns false, the screen stays unchanged.
        if (multiplayer.rejoinLastPhotonRoom()) {
            MainActivityStateAccess.setScreen(screen, MainActivity.Screen.LOBBY)
        }
    }
}
