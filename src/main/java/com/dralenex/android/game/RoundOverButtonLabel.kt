/*
 * Picks the bold round-over button text from the game-over, online and acknowledgement flags,
 * adding a vote tally or countdown where it applies.
 */
package com.dralenex.android.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.dralenex.android.L

@Composable
private fun RowScope.RoundOverButtonLabel(
    gameOver: Boolean,
    isOnline: Boolean,
    iAcked: Boolean,
    ackCount: Int,
    roundSecondsLeft: MutableState<Int>,
) {
    // Only an online round that is still counting down and that this player hasn't acknowledged
    // gets a suffix, e.g. 5 seconds left gives "Next round (5)".
    val countdownSuffix =
        if (!gameOver && isOnline && !iAcked && roundSecondsLeft.value > 0) {
            " (${roundSecondsLeft.value})"
        } else {
            ""
        }
    // Order matters: an acknowledged online player sees the waiting tally even after game over,
    // e.g. 2 acks shows "Waiting for others (2/4)".
    val label =
        if (isOnline && iAcked) {
            "${L("Waiting for others", "等待其他玩家")} ($ackCount/4)"
        } else if (isOnline && gameOver) {
            "${L("Vote: New Game", "投票：新游戏")} ($ackCount/4)"
        } else if (gameOver) {
            L("New game", "新游戏")
        } else {
            L("Next round", "下一局") + countdownSuffix
        }
    Text(text = label, fontWeight = FontWeight.Bold)
}
