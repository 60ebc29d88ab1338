/*
 * Callback that resets host setup and opens HOST_SETUP. It turns the passcode requirement off and
 * clears the stored passcode.
 */
package com.dralenex.android

import androidx.compose.runtime.MutableState

internal class OnHostSetupReset(
    private val hostRequirePasscode: MutableState<Boolean>,
    private val hostPasscode: MutableState<String>,
    private val screen: MutableState<MainActivity.Screen>,
) : Function1<String, Unit> {
    /**
     * The displayName argument is never read; the same reset happens for any name passed in.
     */
    override fun invoke(displayName: String) {
        MainActivityStateAccess.setRequirePasscode(hostRequirePasscode, false)
        MainActivityStateAccess.setPasscode(hostPasscode, "")
        MainActivityStateAccess.setScreen(screen, MainActivity.Screen.HOST_SETUP)
    }
}
