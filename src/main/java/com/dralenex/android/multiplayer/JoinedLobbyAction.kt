package com.dralenex.android.multiplayer

import com.dralenex.android.photon.PhotonBridge

/** Runs for the Photon listener's onJoinedLobby: joins the room left pending for a rejoin, if any. */
internal class JoinedLobbyAction(private val manager: MultipeerManager) : () -> Unit {
    override fun invoke() {
        val pending = manager.pendingRejoinRoomName ?: return
        manager.pendingRejoinRoomName = null
        manager.currentPhotonRoomName = pending
        PhotonBridge.joinPublicRoom(pending)
    }
}
