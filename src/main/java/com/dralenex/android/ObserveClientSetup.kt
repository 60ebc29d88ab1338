/*
 * Suspends for as long as the calling coroutine runs, feeding each change of the manager's pending
 * setup to the collector.
 */
package com.dralenex.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

import com.dralenex.android.MainActivity.Screen
import com.dralenex.android.multiplayer.MultipeerManager
import com.dralenex.android.multiplayer.Setup

// Watches the manager's pending setup and hands each value to
// MultiplayerSetupCollector.
internal suspend fun observeClientSetup(
    multiplayer: MultipeerManager,
    liveSetup: MutableState<Setup?>,
    screen: MutableState<Screen>,
) {
    // snapshotFlow emits only distinct values, so the null written by clearPendingSetup arrives
    // too and is ignored.
    snapshotFlow { multiplayer.pendingSetup }
        .collect(MultiplayerSetupCollector(multiplayer, liveSetup, screen))
}
