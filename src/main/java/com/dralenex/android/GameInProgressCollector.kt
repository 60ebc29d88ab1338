package com.dralenex.android

import com.dralenex.android.MainActivity.Screen
import com.dralenex.android.multiplayer.MultipeerManager

import kotlinx.coroutines.flow.FlowCollector

// Same FlowCollector-class pattern as MultiplayerSetupCollector:
// tells the manager whether the online game screen is showing.
internal class GameInProgressCollector(
    private val multiplayer: MultipeerManager,
) : FlowCollector<Screen> {
    override suspend fun emit(value: Screen) {
        // Every other screen, including LOBBY and HOME, reports false to the manager.
        multiplayer.markGameInProgress(value == Screen.GAME_ONLINE)
    }
}
