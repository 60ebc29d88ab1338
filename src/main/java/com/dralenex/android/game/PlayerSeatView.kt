/*
 * Draws one player's seat as a round avatar with an optional name caption and an optional floating
 * emoji. The composable first picks a click modifier based on which callbacks were given. It then
 * draws a 52dp ring that gains an accent border on the player's turn. Inside the ring it shows
 * either the cropped avatar bitmap or fallback text, where initialsOf turns the player name into
 * one or two letters.
 */
package com.dralenex.android.game

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralenex.android.DralenexTheme

@Composable
fun PlayerSeatView(
    label: String,
    isCurrentTurn: Boolean,
    modifier: Modifier = Modifier,
    playerName: String? = null,
    avatarBitmap: Bitmap? = null,
    activeEmoji: String? = null,
    onTap: (() -> Unit)? = null,
    onDoubleTap: (() -> Unit)? = null,
) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // Remembered so the same source survives recomposition; it is only used by the
        // combined-click branch, whose null indication means no ripple is drawn.
        val interactionSource = remember { MutableInteractionSource() }
        // Double-tap handling needs both callbacks; if only onDoubleTap is given, no branch
        // matches it and the seat gets no click handling at all.
        val clickMod =
            if (onDoubleTap != null && onTap != null) {
                Modifier.combinedClickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onDoubleClick = onDoubleTap,
                    onClick = onTap,
                )
            } else if (onTap != null) {
                Modifier.clickable(onClick = onTap)
            } else {
                Modifier
            }
        Column(
            modifier = clickMod,
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            val ringBase = Modifier.size(52.dp)
            // The ring is 52dp and the avatar is 44dp, leaving 4dp per side; the 3dp border is
            // drawn inside that margin, so it never overlaps the avatar.
            val ringMod =
                if (isCurrentTurn) {
                    ringBase.border(3.dp, DralenexTheme.themeAccent, CircleShape)
                } else {
                    ringBase
                }
            Box(modifier = ringMod, contentAlignment = Alignment.Center) {
                if (avatarBitmap != null) {
                    // contentDescription falls back to label when there is no name. Clip comes
                    // after background and before border, so the cropped image is cut to the
                    // circle while the faint border is still drawn on top.
                    Image(
                        bitmap = avatarBitmap.asImageBitmap(),
                        contentDescription = playerName ?: label,
                        modifier =
                            Modifier
                                .size(44.dp)
                                .background(DralenexTheme.feltDark, CircleShape)
                                .clip(CircleShape)
                                .border(1.dp, DralenexTheme.themeAccent.copy(alpha = 0.35f), CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Column(
                        modifier =
                            Modifier
                                .size(44.dp)
                                .background(DralenexTheme.feltDark, CircleShape)
                                .border(1.dp, DralenexTheme.themeAccent.copy(alpha = 0.35f), CircleShape),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        // A named player shows initials at 13sp, such as "Ana Lopez" giving "AL".
                        // Without a name, the label is shown at the smaller 9sp. A blank name
                        // shows "?" rather than the label, because initialsOf returns "?" and not
                        // null.
                        Text(
                            text = if (playerName != null) initialsOf(playerName) ?: label else label,
                            color = DralenexTheme.themeAccent,
                            fontSize = if (playerName != null) 13.sp else 9.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                        )
                    }
                }
            }
            if (playerName != null) {
                Text(
                    text = playerName,
                    color = DralenexTheme.cream,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    modifier = Modifier.padding(top = 3.dp),
                )
            }
        }

        // Declared after the Column, so it draws on top. It is lifted 36dp from the Box centre so
        // it sits above the ring.
        if (activeEmoji != null) {
            Text(
                text = activeEmoji,
                fontSize = 28.sp,
                modifier = Modifier.offset(y = (-36).dp),
            )
        }
    }
}

// Uppercase initials of the first one or two words of the name, or "?" when it is blank.
private fun initialsOf(name: String): String? {
    // Trimming first avoids empty edge tokens. For example, "  mary jane ann " splits to [mary,
    // jane, ann], giving "MJ". A blank name splits to a single empty string, which the next check
    // catches.
    val parts = name.trim().split(Regex("\\s+"))
    if (parts.isEmpty() || parts[0].isEmpty()) return "?"
    return if (parts.size == 1) {
        parts[0].first().uppercaseChar().toString()
    } else {
        listOf(parts[0], parts[1]).joinToString("") { it.first().uppercaseChar().toString() }
    }
}
