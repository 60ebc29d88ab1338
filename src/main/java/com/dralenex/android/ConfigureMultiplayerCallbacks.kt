/*
 * Both manager events are handled the same way: each handler holds the same liveSetup and screen
 * states, leaves the session, clears the setup and returns to HOME.
 */
package com.dralenex.android

import androidx.compose.runtime.MutableState

import com.dralenex.android.MainActivity.Screen
import com.dralenex.android.multiplayer.MultipeerManager
import com.dralenex.android.multiplayer.Setup

// ---------------------------------------------------------------------------
// Multiplayer wiring
// ---------------------------------------------------------------------------
// Installs the quit-confirmed and host-dismissed callbacks on the
// manager.
internal fun configureMultiplayerCallbacks(
    multiplayer: MultipeerManager,
    liveSetup: MutableState<Setup?>,
    screen: MutableState<Screen>,
) {
    multiplayer.onQuitConfirmed = QuitConfirmedHandler(multiplayer, liveSetup, screen)
    // Assigning a property keeps one handler per event, so calling this again swaps in fresh
    // handlers.
    multiplayer.onHostDismissed = HostDismissedHandler(multiplayer, liveSetup, screen)
}
