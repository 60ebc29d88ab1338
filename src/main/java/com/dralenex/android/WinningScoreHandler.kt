/*
 * Stores a host's winning-score choice in shared state after clamping it to the manager's bounds.
 */
package com.dralenex.android

import androidx.compose.runtime.MutableState

import com.dralenex.android.multiplayer.MultipeerManager

// Winning-score change from the host settings, kept within 10..100.
internal class WinningScoreHandler(
    private val hostWinningScore: MutableState<Int>,
) : (Int) -> Unit {
    override fun invoke(newVal: Int) {
        // Out-of-range input becomes the nearest bound rather than being rejected.
        hostWinningScore.value = newVal.coerceIn(MultipeerManager.MIN_WINNING_SCORE, MultipeerManager.MAX_WINNING_SCORE)
    }
}
