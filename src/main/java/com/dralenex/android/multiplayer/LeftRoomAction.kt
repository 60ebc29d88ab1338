package com.dralenex.android.multiplayer

/** Runs for the Photon listener's onLeftRoom. */
internal class LeftRoomAction(private val manager: MultipeerManager) : () -> Unit {
    override fun invoke() {
        manager.isInRoom = false
        manager.players.clear()
    }
}
