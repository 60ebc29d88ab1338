/*
 * Draws a small diagram of one trick's play order: an accent heading, a row of four numbered card
 * shapes joined by arrows, and a centred caption on leading, following and who leads next. The
 * first card gets a thicker accent border to mark the lead. Each text is passed to L as an English
 * and Chinese pair.
 */
package com.dralenex.android.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dralenex.android.DralenexTheme
import com.dralenex.android.L

public val InstructionsTrickOrder: @Composable () -> Unit = {
    Text(
        L("One trick — play order", "一墩的出牌顺序"),
        color = DralenexTheme.themeAccent,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
    )
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Indices 0 to 3 give four cards, and each label is i + 1, so the cards read 1 to 4.
        for (i in 0..3) {
            // Background and border share the same 6 dp rounded shape so their corners line up.
            // Index 0 gets a 2 dp accent border, and the rest get a faint 1 dp gray border.
            Box(
                Modifier
                    .size(36.dp, 52.dp)
                    .background(
                        Color.White.copy(alpha = 0.92f),
                        RoundedCornerShape(6.dp),
                    )
                    .border(
                        if (i == 0) 2.dp else 1.dp,
                        if (i == 0) DralenexTheme.themeAccent else Color.Gray.copy(0.35f),
                        RoundedCornerShape(6.dp),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "${i + 1}",
                    color = DralenexTheme.feltDark,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Black,
                )
            }
            // Arrows appear only between cards. The indices 0, 1 and 2 give three arrows for four
            // cards, with none after the last card.
            if (i < 3) Text(
                "→",
                color = DralenexTheme.cream.copy(0.45f),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
    Text(
        L(
            "Lead plays first · others follow if they can · winner leads next trick",
            "首出者先行 · 有牌者跟牌 · 胜者先出下一墩",
        ),
        color = DralenexTheme.cream.copy(0.7f),
        fontSize = 11.sp,
        textAlign = TextAlign.Center,
    )
}
