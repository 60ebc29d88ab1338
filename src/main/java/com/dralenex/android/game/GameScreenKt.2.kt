package com.dralenex.android.game

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralenex.android.DralenexTheme
import com.dralenex.android.L

// Draws a team's title, score delta and running total.
@Composable
private fun TeamScoreBox(title: String, delta: Int, total: Int) {
    // Padding comes after background and border, so it insets the text within the frame; fill and
    // outline share one 10dp shape.
    Column(
        modifier = Modifier
            .background(DralenexTheme.feltGreen.copy(alpha = 0.35f), RoundedCornerShape(10.dp))
            .border(1.dp, DralenexTheme.themeAccent.copy(alpha = 0.32f), RoundedCornerShape(10.dp))
            .padding(horizontal = 22.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, fontSize = 11.sp, color = DralenexTheme.cream.copy(alpha = 0.75f), fontWeight = FontWeight.SemiBold)
        Text(
            text = signed(delta),
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
            color = when {
                // A zero delta falls through to cream, so only a real gain or loss gets coloured.
                delta > 0 -> DralenexTheme.scoreWinGreen
                delta < 0 -> DralenexTheme.scoreLossRed
                else -> DralenexTheme.cream
            },
        )
        // The rule's thickness comes from the padding around a one-space 1sp text, which gives the
        // Box something to size against; changing either changes the line.
        Box(
            modifier = Modifier
                .padding(top = 2.dp)
                .background(DralenexTheme.themeAccent.copy(alpha = 0.35f), RoundedCornerShape(2.dp))
                .padding(horizontal = 1.dp, vertical = 0.5.dp),
        ) { Text(" ", fontSize = 1.sp) } // thin rule
        Text(
            text = "${L("Total", "总分")} $total",
            fontSize = 11.sp,
            color = DralenexTheme.cream.copy(alpha = 0.78f),
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}
