/*
 * Resets the shared emoji picker target state to null each time it is invoked.
 */
package com.dralenex.android.game

import androidx.compose.runtime.MutableState

private class ClearEmojiPickerTarget(
    private val emojiPickerTarget: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        emojiPickerTarget.value = null
    }
}
