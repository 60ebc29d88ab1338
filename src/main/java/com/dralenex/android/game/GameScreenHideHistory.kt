/*
 * A callback that closes the history panel by setting its shared visibility state to false.
 */
package com.dralenex.android.game

import androidx.compose.runtime.MutableState

class GameScreenHideHistory(
    private val showHistory: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showHistory.value = false
    }
}
