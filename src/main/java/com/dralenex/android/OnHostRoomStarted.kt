package com.dralenex.android

import androidx.compose.runtime.MutableState

import com.dralenex.android.multiplayer.MultipeerManager

private class OnHostRoomStarted(
    private val multiplayer: MultipeerManager,
    private val displayName: MutableState<String>,
    private val activity: MainActivity,
    private val hostRequirePasscode: MutableState<Boolean>,
    private val hostPasscode: MutableState<String>,
    private val screen: MutableState<MainActivity.Screen>,
) : Function0<Unit> {
    override fun invoke() {
        // Names that are empty or only whitespace fall back to "Player".
        val nm = OnCreate5.getDisplayName(displayName).trim().ifEmpty {
            LocalizationState.fromContext(activity).language.wireName
            "Player"
        }
        // Sends an empty passcode when the toggle is off, even if digits were typed.
        val passcode = if (OnCreate5.getRequirePasscode(hostRequirePasscode)) {
            OnCreate5.getPasscode(hostPasscode)
        } else {
            ""
        }
        // The same trimmed name fills both of the first two arguments.
        multiplayer.hostPublicRoom(nm, nm, passcode)
        OnCreate5.setScreen(screen, MainActivity.Screen.LOBBY)
    }
}
