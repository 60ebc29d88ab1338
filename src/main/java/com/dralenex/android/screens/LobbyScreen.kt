/*
 * Builds the pre-game room as one column of seat rows, a pending swap request, notices, host-only
 * settings and a Back/Start bar. Role decides which controls appear: a client may claim empty
 * seats, while the host may add or remove bots, change the score and the variant, and start. The
 * screen keeps one local value, the swap wait. Everything else is read from MultipeerManager or
 * from the parameters, and every action goes back through the manager or a callback. LobbyButton
 * gives each action the same look and drops clicks when it is disabled.
 */
package com.dralenex.android.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dralenex.android.DralenexTheme
import com.dralenex.android.L
import com.dralenex.android.multiplayer.MultipeerManager

/**
 * The room before a game: the four lobby seats, the host's bot and game settings, and Start.
 * Seats, names and swap requests are read from [multiplayer]; the winning score and the
 * Dralenex-only switch come from the caller, and every change is reported back through the
 * callbacks.
 */
@Composable
fun LobbyScreen(
    multiplayer: MultipeerManager,
    onStart: () -> Unit,
    onBack: () -> Unit,
    winningScore: Int,
    onWinningScoreChange: (Int) -> Unit,
    dralenexOnly: Boolean,
    onDralenexOnlyChange: (Boolean) -> Unit,
) {
    val ctx = LocalContext.current
    val isHost = multiplayer.role == MultipeerManager.Role.HOST
    // me is the local actor number. A negative value means this device has no actor yet, which
    // both iAmSeated and the effect below check.
    val me = multiplayer.localActorNumber
    // seats is indexed by lobby seat and holds the actor number sitting there, or -1 for an empty
    // seat.
    val seats = multiplayer.seatAssignments
    val players = multiplayer.players
    // contains matches by actor number, so iAmSeated is true whichever of the four seats this
    // device holds.
    val iAmSeated = me >= 0 && seats.contains(me)
    // Start needs every lobby seat held by a player or a bot.
    val canStart = isHost && seats.all { it != -1 }
    // Remaining wait after a throttled swap request, shown until the next request goes out.
    var swapWaitMs by remember { mutableStateOf<Long?>(null) }

    // Birthday mode and the profile photo are sent once this device is in the room, and again
    // whenever the roster changes, so players who join later receive them too.
    LaunchedEffect(multiplayer.isInRoom, me, players.size) {
        // The effect also runs while outside the room, for example at first composition, so both
        // guards are needed before anything is broadcast.
        if (multiplayer.isInRoom && me >= 0) {
            multiplayer.broadcastLocalBirthdayMode(ctx)
            multiplayer.broadcastLocalPlayerAvatar(ctx)
        }
    }

    Column(
        Modifier.fillMaxSize().background(DralenexTheme.feltDark).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            L("Lobby", "大厅"),
            color = DralenexTheme.themeAccent,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(multiplayer.connectionStatusText(), color = DralenexTheme.cream.copy(alpha = 0.75f), fontSize = 13.sp)

        // Always four rows, one per lobby seat, so seats must have at least four entries for the
        // indexing below.
        for (seat in 0..3) {
            val actor = seats[seat]
            val isBot = MultipeerManager.isBotActor(actor)
            // Humans are named from the room roster; bots only through the engine-seat lookup.
            val name = when {
                actor == -1 -> null
                // seatActors is searched for the bot's actor number, and that index is used as the
                // engine seat whose name is asked for, so a lobby seat and an engine seat need not
                // share an index.
                isBot -> multiplayer.nameForEngineSeat(multiplayer.seatActors.indexOf(actor))
                else -> players.firstOrNull { it.actorNumber == actor }?.name
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(DralenexTheme.feltGreen.copy(alpha = 0.55f), RoundedCornerShape(14.dp))
                    .border(1.dp, DralenexTheme.themeAccent.copy(alpha = 0.35f), RoundedCornerShape(14.dp))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // weight(1f) gives the name column the leftover width, so the buttons keep their
                // size, and maxLines = 1 stops a long name from growing the row.
                Column(Modifier.weight(1f)) {
                    // Labels are 1-based, so lobby seat 0 shows as Seat 1.
                    Text(L("Seat ${seat + 1}", "座位 ${seat + 1}"), color = DralenexTheme.cream.copy(alpha = 0.75f), fontSize = 12.sp)
                    Text(
                        when {
                            actor == -1 -> L("Empty", "空位")
                            // This device's own row gets a (you) suffix, and a name not found in
                            // players falls back to Player.
                            actor == me -> "${name ?: L("Player", "玩家")} (${L("you", "你")})"
                            else -> name ?: L("Player", "玩家")
                        },
                        color = if (actor == -1) DralenexTheme.cream.copy(alpha = 0.5f) else DralenexTheme.cream,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                }
                when {
                    // Branch order matters: empty seats first, then bots, then other players. This
                    // device's own seat, and other players' seats while it is unseated, match no
                    // branch and show no button.
                    actor == -1 -> {
                        // Only a client can claim a seat; the host fills free seats with bots.
                        if (multiplayer.role == MultipeerManager.Role.CLIENT) {
                            LobbyButton(L("Sit", "入座"), onClick = { multiplayer.requestSeatClaim(seat) })
                        }
                        if (isHost) {
                            LobbyButton(L("Add bot", "加机器人"), onClick = { multiplayer.hostAddBotToLobbySeat(seat) })
                        }
                    }
                    isBot -> {
                        // Swapping with a bot is offered to everyone, seated or not, and its
                        // result is not kept, so it never shows a wait message.
                        LobbyButton(L("Swap", "换座"), onClick = { multiplayer.requestSwapWithBot(seat) })
                        if (isHost) {
                            LobbyButton(L("Remove", "移除"), onClick = { multiplayer.hostRemoveBotFromLobbySeat(seat) })
                        }
                    }
                    // A swap with another player needs both of us seated.
                    actor != me && iAmSeated -> {
                        // The returned value, null or a wait in milliseconds, replaces swapWaitMs
                        // outright. A return of 2500 shows "Wait 3 s", and a null return hides the
                        // message.
                        LobbyButton(L("Swap", "换座"), onClick = { swapWaitMs = multiplayer.requestSeatSwap(actor) })
                    }
                }
            }
        }

        // The row shows only while the manager holds an incoming request, and both buttons answer
        // that one request through respondToIncomingSwapRequest.
        multiplayer.incomingSwapRequest?.let { req ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(DralenexTheme.feltDark.copy(alpha = 0.45f), RoundedCornerShape(12.dp))
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    L("${req.fromName} wants to swap seats", "${req.fromName} 想和你换座"),
                    color = DralenexTheme.cream,
                    fontSize = 13.sp,
                    modifier = Modifier.weight(1f),
                )
                LobbyButton(L("Decline", "拒绝"), onClick = { multiplayer.respondToIncomingSwapRequest(false) })
                LobbyButton(L("Accept", "接受"), filled = true, onClick = { multiplayer.respondToIncomingSwapRequest(true) })
            }
        }
        // Tapping a notice clears it.
        multiplayer.seatSwapNotice?.let { notice ->
            Text(
                notice,
                color = DralenexTheme.cream.copy(alpha = 0.75f),
                fontSize = 13.sp,
                modifier = Modifier.clickable { multiplayer.seatSwapNotice = null },
            )
        }
        // No timer clears this message. It changes only when another player swap is requested from
        // this screen.
        swapWaitMs?.let { ms ->
            val secs = (ms + 999) / 1000
            Text(
                L("Wait $secs s before asking again", "请等待 $secs 秒后再请求"),
                color = DralenexTheme.cream.copy(alpha = 0.75f),
                fontSize = 13.sp,
            )
        }

        // The score and the variant are the host's; clients receive them with the setup.
        if (isHost) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(L("Winning score", "获胜分数"), color = DralenexTheme.cream, fontSize = 13.sp, modifier = Modifier.weight(1f))
                // The new score is the current one plus or minus WINNING_SCORE_STEP and is handed
                // to the caller, which owns winningScore. Each button is disabled once the score
                // reaches its bound.
                LobbyButton(
                    "\u2212",
                    enabled = winningScore > MultipeerManager.MIN_WINNING_SCORE,
                    onClick = { onWinningScoreChange(winningScore - MultipeerManager.WINNING_SCORE_STEP) },
                )
                Text("$winningScore", color = DralenexTheme.themeAccent, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                LobbyButton(
                    "+",
                    enabled = winningScore < MultipeerManager.MAX_WINNING_SCORE,
                    onClick = { onWinningScoreChange(winningScore + MultipeerManager.WINNING_SCORE_STEP) },
                )
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(L("Dralenex only", "仅 Dralenex"), color = DralenexTheme.cream, fontSize = 13.sp, modifier = Modifier.weight(1f))
                // The switch is controlled: it shows dralenexOnly and only reports taps, so it
                // flips only when the caller passes a new value.
                Switch(
                    checked = dralenexOnly,
                    onCheckedChange = onDralenexOnlyChange,
                    colors = SwitchDefaults.colors(
                        checkedTrackColor = DralenexTheme.themeAccent,
                        checkedThumbColor = DralenexTheme.feltDark,
                        uncheckedTrackColor = DralenexTheme.feltDark.copy(alpha = 0.6f),
                        uncheckedThumbColor = DralenexTheme.cream.copy(alpha = 0.75f)
                    )
                )
            }
        }

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Back is shown to everyone. Start is shown only to the host and stays disabled until
            // canStart holds.
            LobbyButton(L("Back", "返回"), modifier = Modifier.weight(1f), onClick = onBack)
            if (isHost) {
                LobbyButton(L("Start", "开始"), modifier = Modifier.weight(1f), enabled = canStart, filled = true, onClick = onStart)
            }
        }
    }
}

// The button of HostSetupScreen: dark or accent-filled, dimmed and not clickable when disabled.
@Composable
private fun LobbyButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    filled: Boolean = false,
    onClick: () -> Unit,
) {
    // A filled button uses the accent background with dark text, and an unfilled one uses a
    // translucent dark background with accent text.
    val base = if (filled) DralenexTheme.themeAccent else DralenexTheme.feltDark.copy(alpha = 0.45f)
    // When disabled, the background keeps its colour but its alpha is scaled by 0.35, so 0.45
    // becomes about 0.16, and clickable is left out so taps do nothing. Because padding comes
    // after clickable, the padding counts as part of the tap area.
    Box(
        modifier
            .background(if (enabled) base else base.copy(alpha = base.alpha * 0.35f), RoundedCornerShape(12.dp))
            .let { if (enabled) it.clickable(onClick = onClick) else it }
            .padding(horizontal = 14.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The text colour ignores enabled, so only the background dims on a disabled button.
        Text(
            text,
            color = if (filled) DralenexTheme.feltDark else DralenexTheme.themeAccent,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
