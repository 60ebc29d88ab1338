package com.dralenex.android.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralenex.android.DralenexTheme
import com.dralenex.android.L

// Shows one team's number, its member names and its score; the score shakes briefly
// whenever it changes to a negative value.
@Composable
private fun TeamScoreColumn(
    teamNumber: Int,
    score: Int,
    memberNames: List<String>,
) {
    val isInHole = score < 0
    // Remembered so the offset survives recomposition while the shake runs.
    val shakeOffset = remember { Animatable(0f) }

    // Shake animation when in "the hole"
    LaunchedEffect(score) {
        if (score < 0) {
            // Four left-right swings plus the return take 4 × 2 × 80 + 80 = 720 ms.
            repeat(4) {
                shakeOffset.animateTo(-3f, animationSpec = tween(80))
                shakeOffset.animateTo(3f, animationSpec = tween(80))
            }
            // Ends at 0 so the score rests at its unshifted position.
            shakeOffset.animateTo(0f, animationSpec = tween(80))
        }
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = L("Team $teamNumber", "第 $teamNumber 队"),
            color = DralenexTheme.themeAccent.copy(alpha = 0.8f),
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
        if (memberNames.isNotEmpty()) {
            Text(
                text = memberNames.joinToString(" & "),
                color = DralenexTheme.cream.copy(alpha = 0.55f),
                fontSize = 9.sp,
                maxLines = 1,
            )
        }
        // The offset is read inside graphicsLayer, so each frame only redraws the layer instead of
        // recomposing the column.
        Text(
            text = score.toString(),
            color = if (isInHole) DralenexTheme.inTheHoleRed else DralenexTheme.cream,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.graphicsLayer { translationX = shakeOffset.value },
        )
    }
}
