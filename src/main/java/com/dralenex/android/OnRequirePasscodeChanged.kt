/*
 * Callback that writes each new state of the passcode toggle into the shared boolean state through
 * MainActivityStateAccess.
 */
package com.dralenex.android

import androidx.compose.runtime.MutableState

internal class OnRequirePasscodeChanged(
    private val hostRequirePasscode: MutableState<Boolean>,
) : Function1<Boolean, Unit> {
    override fun invoke(required: Boolean) {
        MainActivityStateAccess.setRequirePasscode(hostRequirePasscode, required)
    }
}
