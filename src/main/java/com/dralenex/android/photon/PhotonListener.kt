/*
 * Receives connection, lobby, room, roster, message, error and room-list events from native code;
 * roster and room-list callbacks pass side-by-side arrays, one entry per actor or room.
 */
package com.dralenex.android.photon

/** Callbacks dispatched from the native Photon layer. */
interface PhotonListener {
    fun onConnectedToMaster(region: String, cluster: String)
    fun onJoinedLobby()
    fun onJoinedRoom(localPlayerNumber: Int)
    fun onLeftRoom()
    fun onDisconnected()
    fun onRosterChanged(actorNumbers: IntArray, names: Array<String>)
    fun onGameMessage(senderActorNr: Int, json: String)
    fun onError(message: String)
    fun onRoomListChanged(roomNames: Array<String>, hostNames: Array<String>, playerCounts: IntArray, hasPasscodes: BooleanArray)
}
