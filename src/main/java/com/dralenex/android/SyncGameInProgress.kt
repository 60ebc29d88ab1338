package com.dralenex.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

import com.dralenex.android.MainActivity.Screen
import com.dralenex.android.multiplayer.MultipeerManager

// Observe the screen state and mark the multiplayer manager as
// game-in-progress iff we're inside GAME_ONLINE.
internal suspend fun syncGameInProgress(
    screen: MutableState<Screen>,
    multiplayer: MultipeerManager,
) {
    // The current screen is sent at once; an unchanged screen is not sent again.
    snapshotFlow(ScreenStateReader(screen))
        .collect(GameInProgressCollector(multiplayer))
}
