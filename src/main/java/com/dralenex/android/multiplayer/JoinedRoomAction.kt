package com.dralenex.android.multiplayer

import android.util.Log

/** Runs for the Photon listener's onJoinedRoom: finishes joining and records this player. */
internal class JoinedRoomAction(
    private val manager: MultipeerManager,
    private val localPlayerNumber: Int
) : () -> Unit {
    override fun invoke() {
        manager.isConnecting = false
        manager.isInRoom = true
        manager.localActorNumber = localPlayerNumber
        Log.i(
            "Dralenex/MP",
            "joined room — actor=$localPlayerNumber role=${manager.role} name='${manager.displayName}'"
        )
        if (manager.role == MultipeerManager.Role.HOST) {
            manager.seatAssignments = intArrayOf(localPlayerNumber, -1, -1, -1)
            manager.nameByActor[localPlayerNumber] = manager.displayName
            manager.broadcastSeatMap()
        } else {
            manager.nameByActor[localPlayerNumber] = manager.displayName
        }
        // Save the room state so a reconnect can find its way back.
        manager.persistReconnectSnapshot()
    }
}
