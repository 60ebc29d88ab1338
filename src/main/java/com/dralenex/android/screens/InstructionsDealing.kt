/*
 * Renders one instruction paragraph on dealing: six cards per player, and the player left of the
 * dealer bids first and leads the opening trick.
 */
package com.dralenex.android.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.dralenex.android.DralenexTheme
import com.dralenex.android.L

/**
 * Uses the theme cream at 95% opacity and 14 sp, the same styling as the seating paragraph.
 */
public val InstructionsDealing: @Composable () -> Unit = {
    Text(
        L(
            "The dealer gives six cards to each player. The player to the dealer's left leads the first bidding turn, then the first trick of the round after mode is set.",
            "发牌员给每位玩家发 6 张牌。发牌员左侧的玩家先叫牌；选好模式后，同样由该玩家出第一张牌。",
        ),
        color = DralenexTheme.cream.copy(0.95f),
        fontSize = 14.sp,
    )
}
