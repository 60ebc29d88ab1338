package com.dralenex.android.multiplayer

/** Runs for the Photon listener's onDisconnected: clears the manager's state. */
internal class DisconnectedAction(
    private val manager: MultipeerManager
) : () -> Unit {
    override fun invoke() {
        manager.clearState()
    }
}
