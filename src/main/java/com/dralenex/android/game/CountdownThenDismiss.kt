/*
 * Ticks the shared seconds state down by one each second; once it is zero or below, including a
 * starting zero, the room is dismissed.
 */
package com.dralenex.android.game

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun countdownThenDismiss(onDismissRoom: () -> Unit, secondsLeft: MutableState<Int>) {
    while (secondsLeft.value > 0) {
        delay(1000L)
        secondsLeft.value = secondsLeft.value - 1
    }
    onDismissRoom()
}
