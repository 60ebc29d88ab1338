package com.dralenex.android

import androidx.compose.runtime.MutableState

import com.dralenex.android.MainActivity.Screen
import com.dralenex.android.multiplayer.MultipeerManager

// Tear down the session and return to the HOME screen.
internal class LeaveToHomeHandler(
    private val multiplayer: MultipeerManager,
    private val screen: MutableState<Screen>,
) : () -> Unit {
    override fun invoke() {
        // Unlike the other leave handlers, this one leaves liveSetup unchanged.
        multiplayer.leave()
        screen.value = Screen.HOME
    }
}
