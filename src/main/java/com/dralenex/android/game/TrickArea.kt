package com.dralenex.android.game

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dralenex.android.DralenexTheme
import com.dralenex.android.L
import com.dralenex.engine.PlayedCard

/**
 * Centre-trick display. While a trick is in progress, animates in new plays
 * with [AnimatedVisibility] (fade + scale-in). When the trick is empty but a
 * [lastCompletedTrick] is provided, that trick stays visible with the
 * winner's card and label highlighted.
 */
@Composable
fun TrickArea(
    currentTrick: List<PlayedCard>,
    localSeat: Int,
    lastCompletedTrick: List<PlayedCard>? = null,
    lastTrickWinner: Int? = null,
    modifier: Modifier = Modifier,
) {
    // The live trick takes priority, and once it empties the last completed trick is shown
    // instead, with a null completed trick treated as empty.
    val toShow = if (currentTrick.isEmpty()) lastCompletedTrick.orEmpty() else currentTrick
    // When neither trick has cards, nothing is emitted at all, not even the felt background box.
    if (toShow.isEmpty()) return
    // Completed mode follows only from the current trick being empty, so winner highlighting can
    // never appear while a trick is still being played.
    val showingCompleted = currentTrick.isEmpty()
    Box(
        modifier = modifier
            .background(DralenexTheme.feltGreen, RoundedCornerShape(18.dp))
            .padding(16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Cards are laid out in the order of the list, left to right.
                for (pc in toShow) {
                    // A null lastTrickWinner never equals an Int player index, so no card is
                    // highlighted when the winner is unknown.
                    val isWinner = showingCompleted && pc.playerIndex == lastTrickWinner
                    // Keying by card id ties each remembered transition state to its card, so
                    // cards already on screen keep their shown state and only a newly added play
                    // runs the enter animation.
                    key(pc.card.id) {
                        // The state starts hidden and targets shown, so a new play runs the enter
                        // animation.
                        AnimatedVisibility(
                            visibleState = remember { MutableTransitionState(false).apply { targetState = true } },
                            enter = fadeIn() + scaleIn(initialScale = 0.7f),
                            exit = fadeOut() + scaleOut(targetScale = 0.7f),
                        ) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(
                                    seatLabelL(pc.playerIndex, localSeat),
                                    color = if (isWinner) DralenexTheme.themeAccent
                                    else DralenexTheme.cream.copy(alpha = 0.7f),
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                // The winner flag is passed on so the winning card is marked along
                                // with its label.
                                CardView(pc.card, true, isWinner)
                            }
                        }
                    }
                }
            }
            // The banner needs both completed mode and a known winner; a completed trick with a
            // null winner shows its cards without a banner.
            if (showingCompleted && lastTrickWinner != null) {
                Text(
                    L(
                        "${seatLabelL(lastTrickWinner, localSeat)} wins the trick",
                        "${seatLabelL(lastTrickWinner, localSeat)} 赢得本墩",
                    ),
                    modifier = Modifier.padding(top = 8.dp),
                    color = DralenexTheme.themeAccent,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Converts an absolute seat index into a direction relative to the local player, with text picked
 * through L.
 */
@Composable
private fun seatLabelL(playerIndex: Int, localSeat: Int): String {
    // Adding 4 keeps the value non-negative, since Kotlin's % keeps the sign of the dividend; for
    // example, player 1 with local seat 3 gives (1 - 3 + 4) % 4 = 2, which is Partner.
    return when ((playerIndex - localSeat + 4) % 4) {
        0 -> L("You", "你")
        1 -> L("Right", "右家")
        // The remaining case is an offset of 3, for example player 3 with local seat 0.
        2 -> L("Partner", "搭档")
        else -> L("Left", "左家")
    }
}
