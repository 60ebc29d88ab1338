package com.dralenex.android.game

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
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

// Draws the score row for the two teams and the target between them.
@Composable
private fun ScoreLine(
    team0: Int,
    team1: Int,
    target: Int,
    team0Names: List<String> = emptyList(),
    team1Names: List<String> = emptyList(),
) {
    // Felt panel backing behind the scoreboard.
    androidx.compose.foundation.layout.Row(
        modifier = Modifier
            .background(DralenexTheme.feltGreen.copy(alpha = 0.85f), RoundedCornerShape(12.dp))
            .border(1.dp, DralenexTheme.themeAccent.copy(alpha = 0.35f), RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Teams (team0, team1) are labelled 1 / 2 for the user.
        TeamScoreColumn(teamNumber = 1, score = team0, memberNames = team0Names)
        // The centre column sits between the team columns, stacking the dash over the target 1dp
        // apart so they read as one divider.
        Column(
            verticalArrangement = Arrangement.spacedBy(1.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "–",
                color = DralenexTheme.themeAccent.copy(alpha = 0.7f),
                fontSize = 13.sp,
            )
            // Both strings carry the same target number, and 9sp keeps this line smaller than the
            // 13sp dash above it.
            Text(
                text = L("to $target", "目标 $target"),
                color = DralenexTheme.themeAccent.copy(alpha = 0.7f),
                fontSize = 9.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // Being last in the row, team1 always shows on the right as team 2, mirroring team0 on the
        // left.
        TeamScoreColumn(teamNumber = 2, score = team1, memberNames = team1Names)
    }
}
