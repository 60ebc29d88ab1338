/*
 * Callback that hosts a public room from the current host-setup state and then moves to the LOBBY
 * screen. It reads the display name and trims it. It reads the passcode toggle and field, and
 * calls hostPublicRoom before switching screens.
 */
package com.dralenex.android

import androidx.compose.runtime.MutableState

import com.dralenex.android.multiplayer.MultipeerManager

internal class OnHostRoomStarted(
    private val multiplayer: MultipeerManager,
    private val displayName: MutableState<String>,
    private val activity: MainActivity,
    private val hostRequirePasscode: MutableState<Boolean>,
    private val hostPasscode: MutableState<String>,
    private val screen: MutableState<MainActivity.Screen>,
) : Function0<Unit> {
    override fun invoke() {
        // Names that are empty or only whitespace fall back to "Player" ("玩家" in Chinese).
        val nm = MainActivityStateAccess.getDisplayName(displayName).trim().ifEmpty {
            if (LocalizationState.fromContext(activity).language == AppLanguage.CHINESE) "玩家"
            else "Player"
        }
        // When the toggle is off, an empty passcode is sent, whatever digits the passcode field
        // still holds.
        val passcode = if (MainActivityStateAccess.getRequirePasscode(hostRequirePasscode)) {
            MainActivityStateAccess.getPasscode(hostPasscode)
        } else {
            ""
        }
        // The trimmed or fallback name is passed as both the first and the second argument.
        multiplayer.hostPublicRoom(nm, nm, passcode)
        MainActivityStateAccess.setScreen(screen, MainActivity.Screen.LOBBY)
    }
}
