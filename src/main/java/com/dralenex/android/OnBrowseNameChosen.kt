/*
 * Callback that starts browsing for rooms under the chosen display name, then sets the shared
 * screen state to BROWSE.
 */
package com.dralenex.android

import androidx.compose.runtime.MutableState

import com.dralenex.android.multiplayer.MultipeerManager

internal class OnBrowseNameChosen(
    private val multiplayer: MultipeerManager,
    private val screen: MutableState<MainActivity.Screen>,
) : Function1<String, Unit> {
    override fun invoke(displayName: String) {
        multiplayer.startBrowsing(displayName)
        // Runs only after startBrowsing returns, so if that call throws, the screen stays as it
        // was.
        MainActivityStateAccess.setScreen(screen, MainActivity.Screen.BROWSE)
    }
}
