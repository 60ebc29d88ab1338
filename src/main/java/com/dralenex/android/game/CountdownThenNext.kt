/*
 * Ticks the shared round countdown down once per second to zero; then only the host calls onNext,
 * and other players just stop.
 */
package com.dralenex.android.game

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun countdownThenNext(isHost: Boolean, onNext: () -> Unit, roundSecondsLeft: MutableState<Int>) {
    while (roundSecondsLeft.value > 0) {
        delay(1000L); roundSecondsLeft.value = roundSecondsLeft.value - 1
    }
    if (isHost) onNext()
}
