package com.dralenex.android.game

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralenex.android.DralenexTheme
import com.dralenex.android.L
import com.dralenex.engine.GameMode
import com.dralenex.engine.GamePhase
import com.dralenex.engine.DralenexCard
import com.dralenex.engine.DralenexEngine
import com.dralenex.engine.PlayedCard

// Summary panel shown when a round or the game ends.
@Composable
private fun RoundOverPanel(
    phase: GamePhase,
    lastRoundScores: List<Int>,
    teamScores: List<Int>,
    trickWinnerHistory: List<Int>,
    completedTricks: List<List<PlayedCard>>,
    openingHandsSnapshot: List<List<DralenexCard>>? = null,
    makerTotalsForSeat: ((Int) -> Pair<Int, Int>)? = null,
    dralenexPartnerIndex: Int?,
    winningBid: DralenexEngine.WinningBid?,
    winningTeam: Int?,
    selectedMode: GameMode,
    localSeat: Int,
    isOnline: Boolean,
    isHost: Boolean,
    iAcked: Boolean,
    ackCount: Int,
    /**
     * Optional name provider. Used in the maker-stats grid so a
     * player's name appears next to their success/failure tally
     * instead of the bare seat label.
     */
    nameForSeat: ((Int) -> String)? = null,
    onNext: () -> Unit,
    onDismissRoom: (() -> Unit)? = null,
) {
    val tricksByTeam = IntArray(2) { 0 }
    // Team is the seat's parity: seats 0 and 2 are team 0, and seats 1 and 3 are team 1. Winners
    // [0,1,2,2,3,0] give team 0 four tricks and team 1 two. An empty history leaves both at 0.
    trickWinnerHistory.forEach { tricksByTeam[it % 2]++ }
    val ourTeam = localSeat % 2
    val ourTricks = tricksByTeam[ourTeam]
    // 1 - ourTeam is the opposing team, because there are only teams 0 and 1.
    val theirTricks = tricksByTeam[1 - ourTeam]

    val contractLine = winningBid?.let { wb ->
        val bidderTeam = wb.playerIndex % 2
        val bidderTricks = tricksByTeam[bidderTeam]
        val target = wb.bid.numericTricks
        // Phrase the contract result with the bidder's name so the
        // perspective is unambiguous regardless of which side bid it:
        //   - made: "<bidder> made the 6 contract"
        //   - set:  "<bidder> set on 6" (failed to take enough tricks)
        val bidder = seatNameOfL(wb.playerIndex, localSeat)
        // A Dralenex bid is made only by taking all 6 tricks, and any other bid is made by reaching
        // its numeric trick count. For example, a bid worth 4 with 5 tricks is made, but a Dralenex
        // with 5 tricks is set.
        val made = if (wb.bid.isDralenex()) bidderTricks == 6 else bidderTricks >= target
        val bid = wb.bid.wireName
        if (made) {
            L("$bidder made the $bid contract ($bidderTricks of 6 tricks)",
              "$bidder 完成 $bid 叫（共拿到 $bidderTricks 墩）")
        } else {
            // "Set" means the bidder failed the contract.
            L("$bidder set on $bid ($bidderTricks of 6 tricks)",
              "$bidder 失败 $bid 叫（共拿到 $bidderTricks 墩）")
        }
    }

    val gameOver = phase == GamePhase.GAME_OVER
    val headline = when {
        gameOver && winningTeam == ourTeam -> L("You & Partner win!",  "你们获胜！")
        // A known winning team that is not ours. A null winningTeam falls through to the round
        // headline even at GAME_OVER.
        gameOver && winningTeam != null    -> L("Opponents win!",      "对手获胜！")
        else                               -> L("Round Complete",      "本局结束")
    }

    // Final-score row, shown only at GAME_OVER when a winning team is
    // known: the winners' score first, then the losers'.
    val finalScoreLine = if (gameOver && winningTeam != null) {
        // Falls back to 0 when teamScores has no entry for the team. 1 - winningTeam relies on
        // winningTeam being 0 or 1.
        val winnerScore = teamScores.getOrNull(winningTeam) ?: 0
        val loserScore  = teamScores.getOrNull(1 - winningTeam) ?: 0
        "$winnerScore – $loserScore"
    } else null

    // Cap the panel at 92 % of the available height and scroll the
    // body when it overflows so the bottom buttons stay reachable.
    // The 0.94 alpha keeps the panel readable over the table.
    Box(
        modifier = Modifier
            .background(DralenexTheme.feltDark.copy(alpha = 0.94f), RoundedCornerShape(14.dp))
            .fillMaxHeight(0.92f)
            .fillMaxWidth(0.96f)
            .verticalScroll(rememberScrollState())
            .padding(14.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The opening hands are shown in the four table corners around
        // the panel's text and buttons.
        FourCornerOpeningHands(
            completedTricks = completedTricks,
            openingHandsSnapshot = openingHandsSnapshot,
            dralenexPartnerSeat = dralenexPartnerIndex,
            localSeat = localSeat,
            mode = selectedMode,
            nameForSeat = nameForSeat,
        ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(headline, color = DralenexTheme.themeAccent, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            if (finalScoreLine != null) {
                // Larger than the headline so the deciding score
                // stands out.
                Text(finalScoreLine,
                     color = DralenexTheme.themeAccent, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold,
                     modifier = Modifier.padding(top = 4.dp))
            }
            // Null when there is no winning bid, so the contract line is omitted.
            if (contractLine != null) {
                Text(contractLine, color = DralenexTheme.cream.copy(alpha = 0.85f), fontSize = 12.sp,
                     modifier = Modifier.padding(top = 4.dp))
            }
            // Team score deltas + running totals. Two side-by-side cards
            // so each team's reward (or non-reward) is unmistakable.
            val youDelta = lastRoundScores.getOrNull(ourTeam) ?: 0
            // Missing entries in the score lists show as 0 rather than failing.
            val oppDelta = lastRoundScores.getOrNull(1 - ourTeam) ?: 0
            val youTotal = teamScores.getOrNull(ourTeam) ?: 0
            val oppTotal = teamScores.getOrNull(1 - ourTeam) ?: 0
            Row(
                modifier = Modifier.padding(top = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Labels are seat-relative: `Team 1` is always the
                // viewer's team and `Team 2` always the opponents.
                TeamScoreBox(L("Team 1", "1 队"), youDelta, youTotal)
                TeamScoreBox(L("Team 2", "2 队"), oppDelta, oppTotal)
            }
            // Trick count summary.
            Text(
                text = L(
                    "Tricks: You & Partner $ourTricks · Opponents $theirTricks",
                    "墩数：你和搭档 $ourTricks · 对手 $theirTricks",
                ),
                modifier = Modifier.padding(top = 10.dp),
                color = DralenexTheme.cream.copy(alpha = 0.7f),
                fontSize = 11.sp,
            )
            // Per-maker stats: a small grid under the trick row with
            // four cells in two rows of two. Each cell shows a seat's
            // name and its cumulative success/failure tally. Shown only
            // when maker totals are supplied.
            if (makerTotalsForSeat != null) {
                Column(
                    modifier = Modifier.padding(top = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Seat offsets from the local seat, two per row.
                    val visualSeats = listOf(3, 2, 0, 1)
                    visualSeats.chunked(2).forEach { rowSeats ->
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            rowSeats.forEach { offset ->
                                val absSeat = (localSeat + offset) % 4
                                val (succ, fail) = makerTotalsForSeat(absSeat)
                                // Falls back to the seat label when no name provider is given.
                                val nm = nameForSeat?.invoke(absSeat) ?: seatNameOfL(absSeat, localSeat)
                                MakerStatCell(nm, succ, fail)
                            }
                        }
                    }
                }
            }
            // Online ready counter, shown until the game is over.
            if (isOnline && !gameOver) {
                Text(
                    text = L("Ready", "已准备") + " $ackCount/4",
                    modifier = Modifier.padding(top = 6.dp),
                    color = DralenexTheme.cream.copy(alpha = 0.85f),
                    fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                )
            }
            // Online GAME_OVER auto-dismiss countdown for the host; the
            // room is dismissed when it runs out.
            if (isOnline && gameOver && isHost && onDismissRoom != null) {
                // Keyed on phase, so the count restarts at 60 whenever the phase changes. If the
                // phase changes before the loop ends, the effect is cancelled and onDismissRoom is
                // not called.
                val countdownSeconds = remember(phase) { mutableStateOf(60) }
                LaunchedEffect(phase) {
                    for (s in 60 downTo 1) {
                        countdownSeconds.value = s
                        kotlinx.coroutines.delay(1_000)
                    }
                    // Set to 0 before dismissing so the last shown value matches the expiry.
                    countdownSeconds.value = 0
                    onDismissRoom.invoke()
                }
                Text(
                    text = L("Auto-dismiss in ${countdownSeconds.value}s",
                             "${countdownSeconds.value} 秒后自动关闭"),
                    modifier = Modifier.padding(top = 6.dp),
                    color = DralenexTheme.cream.copy(alpha = 0.88f),
                    fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                )
            }
            // Local 60s auto-advance countdown for online ROUND_OVER,
            // reset by phase change. GAME_OVER and offline mode have no
            // timer.
            val roundSecondsLeft = remember(phase, gameOver) {
                mutableStateOf(if (!gameOver && isOnline) 60 else 0)
            }
            if (!gameOver && isOnline) {
                // Every online client runs this countdown to show it on the button, but when it
                // expires only the host calls onNext. A phase change cancels it before that point.
                LaunchedEffect(phase) {
                    for (s in 60 downTo 1) {
                        roundSecondsLeft.value = s
                        kotlinx.coroutines.delay(1_000)
                    }
                    roundSecondsLeft.value = 0
                    if (isHost) onNext()
                }
            }
            // Action button. Online it is disabled once this client has
            // acked so repeated taps don't resend the ack.
            Button(
                onClick = onNext,
                modifier = Modifier.padding(top = 12.dp),
                enabled = !isOnline || !iAcked,
                colors = ButtonDefaults.buttonColors(
                    containerColor = DralenexTheme.themeAccent,
                    contentColor = DralenexTheme.feltDark,
                    disabledContainerColor = DralenexTheme.themeAccent.copy(alpha = 0.35f),
                    disabledContentColor = DralenexTheme.feltDark.copy(alpha = 0.5f),
                ),
            ) {
                Text(
                    text = when {
                        gameOver -> L("New Game", "新游戏")
                        // After acking, the label shows how many of the four seats are ready
                        // instead of the countdown.
                        isOnline && iAcked -> L("Waiting", "等待中") + " $ackCount/4"
                        // Shows the round countdown from roundSecondsLeft while this client has
                        // not yet acked.
                        isOnline -> L("Next Round", "下一局") + " (${roundSecondsLeft.value}s)"
                        else -> L("Next Round", "下一局")
                    },
                    fontWeight = FontWeight.Bold,
                )
            }
            // Online GAME_OVER: the host also gets a button to dismiss
            // the room right away.
            if (isOnline && gameOver && isHost && onDismissRoom != null) {
                // Shown under the same condition as the auto-dismiss countdown, so pressing it
                // dismisses early through the same callback.
                Button(
                    onClick = onDismissRoom,
                    modifier = Modifier.padding(top = 8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = DralenexTheme.feltDark.copy(alpha = 0.7f),
                        contentColor = DralenexTheme.cream,
                    ),
                ) {
                    Text(
                        text = L("Exit Table", "退出牌桌"),
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
        }
    }
}

/**
 * One of four cells in the round-over maker-stats grid. Renders the
 * maker's name and their won / lost tally.
 */
@Composable
private fun MakerStatCell(name: String, success: Int, failure: Int) {
    Column(
        modifier = Modifier
            .background(DralenexTheme.cream.copy(alpha = 0.08f), RoundedCornerShape(6.dp))
            .padding(horizontal = 10.dp, vertical = 4.dp)
            .width(100.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(name, color = DralenexTheme.cream, fontSize = 11.sp,
             fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        Text(
            text = L("$success won / $failure lost", "赢 $success / 输 $failure"),
            color = DralenexTheme.themeAccent,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace,
        )
    }
}

// Compact score cell: the per-round delta, tinted by sign, above the
// running total.
@Composable
private fun TeamScoreBox(title: String, delta: Int, total: Int) {
    // A zero delta keeps the neutral cream tint, so only real gains or losses are coloured.
    val tint = when {
        delta > 0 -> DralenexTheme.scoreGreen
        delta < 0 -> DralenexTheme.scoreRed
        else      -> DralenexTheme.cream
    }
    // Only positive deltas get an explicit "+", because negatives already print with "-". For
    // example, 3 shows "+3", -2 shows "-2", and 0 shows "0".
    val sign = if (delta > 0) "+" else ""
    Column(
        modifier = Modifier
            .background(tint.copy(alpha = 0.14f), RoundedCornerShape(10.dp))
            .padding(horizontal = 14.dp, vertical = 8.dp)
            .width(110.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, color = DralenexTheme.cream.copy(alpha = 0.85f), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        Text("$sign$delta", color = tint, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        Text(L("total: $total", "共计: $total"), color = DralenexTheme.cream.copy(alpha = 0.7f), fontSize = 10.sp)
    }
}
