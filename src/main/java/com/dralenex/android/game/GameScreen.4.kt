package com.dralenex.android.game

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dralenex.android.AppLanguage
import com.dralenex.android.DralenexTheme
import com.dralenex.android.L
import com.dralenex.engine.GamePhase

@Composable
private fun PhaseBanner(
    phase: GamePhase,
    currentSeat: Int,
    localSeat: Int,
) {
    val isMyTurn = currentSeat == localSeat
    // The local seat reads "Your turn" here, not the "You" that seatNameOfL would give.
    val whose = if (isMyTurn) L("Your turn", "轮到你") else seatNameOfL(currentSeat, localSeat)
    // Exhaustive over GamePhase, so a new phase won't compile until it gets a text. Phases with no
    // acting seat leave out $whose.
    val text = when (phase) {
        GamePhase.BIDDING        -> "${L("Bidding", "叫牌")} — $whose"
        GamePhase.MODE_SELECTION -> "${L("Pick a mode", "选择模式")} — $whose"
        GamePhase.CARD_SWITCH    -> "${L("Card switch", "换牌")} — $whose"
        GamePhase.DEALING        -> L("Dealing…", "发牌中……")
        GamePhase.CARD_PLAY      -> "${L("Card play", "出牌")} — $whose"
        GamePhase.SCORING        -> L("Scoring…", "计分中……")
        GamePhase.ROUND_OVER     -> L("Round over", "本局结束")
        GamePhase.GAME_OVER      -> L("Game over", "游戏结束")
    }
    Text(
        text = text,
        color = DralenexTheme.themeAccent,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .background(
                DralenexTheme.feltDark.copy(alpha = 0.55f),
                RoundedCornerShape(8.dp),
            )
            .padding(horizontal = 12.dp, vertical = 4.dp),
    )
}

/**
 * The centred contract / status capsule shown mid-table, a single line of
 * [label] on a rounded, outlined background.
 */
@Composable
private fun ContractCapsule(label: String) {
    Text(
        text = label,
        color = DralenexTheme.themeAccent,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        modifier = Modifier
            .background(
                DralenexTheme.feltDark.copy(alpha = 0.60f),
                RoundedCornerShape(20.dp),
            )
            .border(
                1.dp,
                DralenexTheme.themeAccent.copy(alpha = 0.4f),
                RoundedCornerShape(20.dp),
            )
            .padding(horizontal = 14.dp, vertical = 7.dp),
    )
}

@Composable
private fun seatNameOfL(absSeat: Int, localSeat: Int): String =
    when ((absSeat - localSeat + 4) % 4) {
        0 -> L("You", "你")
        1 -> L("Right", "右家")
        2 -> L("Partner", "搭档")
        else -> L("Left", "左家")
    }

/**
 * Bidder label relative to [localSeat], in English or Chinese depending on
 * [language].
 */
internal fun seatLabelForBidder(
    absSeat: Int,
    localSeat: Int,
    language: AppLanguage,
): String {
    val zh = language == AppLanguage.CHINESE
    // Uses the same offset rule and texts as seatNameOfL, but takes the language as a parameter
    // and is not composable. Keep the two in step when changing either.
    return when ((absSeat - localSeat + 4) % 4) {
        0 -> if (zh) "你" else "You"
        1 -> if (zh) "右家" else "Right"
        2 -> if (zh) "搭档" else "Partner"
        else -> if (zh) "左家" else "Left"
    }
}
