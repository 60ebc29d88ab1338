/*
 * Replaces the manager's discovered-room list with one entry per reported room name, then clears
 * the connecting flag.
 */
package com.dralenex.android.multiplayer

/** Runs for the Photon listener's onRoomListChanged: rebuilds the discovered-room list. */
internal class RoomListChangedAction(
    private val manager: MultipeerManager,
    private val roomNames: Array<String>,
    private val hostNames: Array<String>,
    private val playerCounts: IntArray,
    private val hasPasscodes: BooleanArray
) : () -> Unit {
    override fun invoke() {
        manager.discoveredRooms.clear()
        // Only roomNames sets the count; a shorter host, count or passcode array fills the gap
        // with "", 0 or false instead of throwing.
        for (i in roomNames.indices) {
            manager.discoveredRooms.add(
                MultipeerManager.DiscoveredRoom(
                    roomName = roomNames[i],
                    hostName = hostNames.getOrNull(i) ?: "",
                    playerCount = playerCounts.getOrElse(i) { 0 },
                    hasPasscode = hasPasscodes.getOrElse(i) { false }
                )
            )
        }
        manager.isConnecting = false
    }
}
