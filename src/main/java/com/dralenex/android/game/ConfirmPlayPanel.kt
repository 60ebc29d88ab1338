/*
 * Draws a floating rounded row that holds a Cancel button and a Play button. Cancel calls onCancel
 * on every tap. Play gets accent colours and a click handler only when playEnabled is true;
 * otherwise it is dimmed and ignores taps. A countdown can be added to the Play label.
 */
package com.dralenex.android.game

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dralenex.android.DralenexTheme
import com.dralenex.android.L

/**
 * Floating Cancel + Play row; the play button is only clickable when [playEnabled].
 */
@Composable
fun ConfirmPlayPanel(
    onCancel: () -> Unit,
    onPlay: () -> Unit,
    playEnabled: Boolean,
    playLabel: String = L("Play", "出牌"),
    modifier: Modifier = Modifier,
    secondsRemaining: Int? = null,
) {
    // The caller's modifier comes first, so its size and placement wrap the whole pill. The
    // background is drawn before the border so the border stays visible, and the padding comes
    // last so the buttons sit inside the border.
    Row(
        modifier = modifier
            .background(DralenexTheme.feltDark.copy(alpha = 0.85f), RoundedCornerShape(28.dp))
            .border(1.dp, DralenexTheme.themeAccent.copy(alpha = 0.45f), RoundedCornerShape(28.dp))
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // clickable is placed before padding, so the padded area is tappable as well as the text.
        Box(
            modifier = Modifier
                .background(DralenexTheme.feltDark.copy(alpha = 0.55f), RoundedCornerShape(20.dp))
                .border(1.dp, DralenexTheme.themeAccent.copy(alpha = 0.35f), RoundedCornerShape(20.dp))
                .clickable(onClick = onCancel)
                .padding(horizontal = 22.dp, vertical = 10.dp),
        ) {
            Text(
                text = L("Cancel", "取消"),
                color = DralenexTheme.cream.copy(alpha = 0.9f),
                fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            )
        }
        // Holds the styling shared by both states, so clickable can be added or left off in the
        // next Box without repeating it.
        val base = Modifier
            .background(
                if (playEnabled) DralenexTheme.themeAccent
                else DralenexTheme.feltDark.copy(alpha = 0.5f),
                RoundedCornerShape(20.dp),
            )
            .alpha(if (playEnabled) 1f else 0.6f)
        // When disabled, no clickable is attached, so taps do nothing and no ripple shows.
        Box(
            modifier = (if (playEnabled) base.clickable(onClick = onPlay) else base)
                .padding(horizontal = 26.dp, vertical = 10.dp),
        ) {
            // Disabled text is cream at 0.4 alpha inside a box at 0.6 alpha, so it shows at about
            // 0.24 opacity.
            Text(
                text = buildString {
                    append(playLabel)
                    // With "Play" and 5 this gives "Play (5s)". A value of 0 still shows "(0s)",
                    // and null shows only the label.
                    if (secondsRemaining != null) append(" (${secondsRemaining}s)")
                },
                color = if (playEnabled) DralenexTheme.feltDark
                else DralenexTheme.cream.copy(alpha = 0.4f),
                fontSize = 14.sp, fontWeight = FontWeight.Bold,
            )
        }
    }
}
