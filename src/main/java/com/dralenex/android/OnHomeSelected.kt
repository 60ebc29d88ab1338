/*
 * Callback with no arguments that sets the shared screen state to HOME through
 * MainActivityStateAccess.
 */
package com.dralenex.android

import androidx.compose.runtime.MutableState

internal class OnHomeSelected(
    private val screen: MutableState<MainActivity.Screen>,
) : Function0<Unit> {
    override fun invoke() {
        MainActivityStateAccess.setScreen(screen, MainActivity.Screen.HOME)
    }
}
