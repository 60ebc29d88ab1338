/*
 * A callback that closes the settings panel by setting its shared visibility state to false.
 */
package com.dralenex.android.game

import androidx.compose.runtime.MutableState

class GameScreenHideSettings(
    private val showSettings: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSettings.value = false
    }
}
