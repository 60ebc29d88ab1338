/*
 * Callback that stores only the digits of the typed text, capped at the first four.
 */
package com.dralenex.android

import androidx.compose.runtime.MutableState

import kotlin.text.take

internal class OnPasscodeFilterChanged(
    private val hostPasscode: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(input: String) {
        // For example, "1a2b345" becomes "1234", and text with no digits stores an empty passcode.
        MainActivityStateAccess.setPasscode(hostPasscode, input.filter { c -> c.isDigit() }.take(4))
    }
}
