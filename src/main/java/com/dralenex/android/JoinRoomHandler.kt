/*
 * Handles a room pick by joining it through the manager, then switching the shared screen state to
 * LOBBY.
 */
package com.dralenex.android

import androidx.compose.runtime.MutableState

import com.dralenex.android.MainActivity.Screen
import com.dralenex.android.multiplayer.MultipeerManager

// Join the picked room and move to the lobby.
internal class JoinRoomHandler(
    private val multiplayer: MultipeerManager,
    private val screen: MutableState<Screen>,
) : (MultipeerManager.DiscoveredRoom) -> Unit {
    override fun invoke(room: MultipeerManager.DiscoveredRoom) {
        multiplayer.joinDiscoveredRoom(room)
        // Runs only after joinDiscoveredRoom has returned.
        screen.value = Screen.LOBBY
    }
}
