package com.dralenex.android.game

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralenex.android.DralenexTheme

/** Signed score change above a small caption, coloured by gain or loss. */
@Composable
private fun ScoreDeltaPill(label: String, delta: Int) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = signed(delta),
            color = when {
                // Zero falls through to cream, yet signed() still prints it as "+0". For example,
                // 5 shows "+5" in green and -3 shows "-3" in red.
                delta > 0 -> DralenexTheme.scoreWinGreen
                delta < 0 -> DralenexTheme.scoreLossRed
                else -> DralenexTheme.cream
            },
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = label,
            color = DralenexTheme.cream.copy(alpha = 0.7f),
            fontSize = 11.sp,
        )
    }
}

// Non-negative values get an explicit plus sign.
private fun signed(n: Int): String = if (n >= 0) "+$n" else n.toString()

/**
 * The deprecation warning is silenced only for this helper, so call sites that go through tap()
 * never see it.
 */
@Suppress("DEPRECATION")
private fun HapticFeedback.tap() {
    performHapticFeedback(HapticFeedbackType.TextHandleMove)
}

/**
 * Only onClick is taken; the label and colours are fixed.
 */
@Composable
private fun LetItFlameButton(onClick: () -> Unit) {
    // The fill and the outline use the same 12.dp rounded shape, so the dark backing and the
    // accent border line up around the button.
    Box(
        Modifier
            .background(DralenexTheme.feltDark.copy(alpha = 0.85f), shape = RoundedCornerShape(12.dp))
            .border(1.dp, DralenexTheme.themeAccent, RoundedCornerShape(12.dp)),
    ) {
        Button(
            onClick = onClick,
            colors = ButtonDefaults.buttonColors(
                containerColor = DralenexTheme.themeAccent,
                contentColor = DralenexTheme.feltDark,
            ),
        ) {
            Text("Let It Flame", fontWeight = FontWeight.Bold)
        }
    }
}
