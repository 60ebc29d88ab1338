/*
 * Shows a full-screen modal notice with an icon, a title, optional detail text and one confirm
 * button, styled by the notice kind. RedeemNoticeOverlay draws a dimmed backdrop and a card that
 * springs into view when it first appears, and IconBlock picks the symbol and colors for the kind.
 * The backdrop and the button both call onDismiss. The overlay keeps no visibility state, so the
 * caller must drop it from composition to hide it.
 */
package com.dralenex.android.features

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralenex.android.DralenexTheme

@Composable
fun RedeemNoticeOverlay(
    model: RedeemNoticeModel,
    okLabel: String,
    onDismiss: () -> Unit,
) {
    // remember keeps these Animatables across recompositions, so the entrance does not restart.
    // Scale moves from 0.88 to 1 and may briefly overshoot 1 because of the medium-bouncy damping,
    // while alpha moves from 0 to 1.
    val scale = remember { Animatable(0.88f) }
    val alpha = remember { Animatable(0f) }

    // Both effects are keyed on Unit, so each runs once when the overlay enters composition.
    // Keeping them as two effects lets scale and alpha animate at the same time on their own
    // springs, not one after the other.
    LaunchedEffect(Unit) {
        scale.animateTo(
            1f,
            spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessLow),
        )
    }
    LaunchedEffect(Unit) {
        alpha.animateTo(1f, spring(stiffness = Spring.StiffnessMedium))
    }

    // A tap anywhere on the dimmed backdrop dismisses the overlay, just as the button does.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.58f))
            .clickable(onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        // The card is at most 320dp wide. An INVALID notice gets a fainter accent border (alpha
        // 0.22 against 0.55), which matches the fainter icon ring.
        Column(
            modifier = Modifier
                .clickable(enabled = false) { }
                .widthIn(max = 320.dp)
                .graphicsLayer {
                    // The Animatable values are read inside the graphicsLayer block, so each
                    // animation frame updates only the layer and does not recompose the card's
                    // content.
                    scaleX = scale.value
                    scaleY = scale.value
                    this.alpha = alpha.value
                }
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color(0.11f, 0.17f, 0.14f, 1f),
                            Color(0.06f, 0.11f, 0.09f, 1f),
                        )
                    ),
                    RoundedCornerShape(22.dp),
                )
                .border(
                    1.5.dp,
                    DralenexTheme.themeAccent.copy(
                        alpha = if (model.kind == RedeemNoticeKind.INVALID) 0.22f else 0.55f,
                    ),
                    RoundedCornerShape(22.dp),
                )
                .padding(horizontal = 22.dp, vertical = 22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            IconBlock(model.kind)
            Text(
                text = model.title,
                color = DralenexTheme.cream,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            // The detail line is left out when detail is null or empty. A string of only spaces is
            // not empty, so it still shows.
            model.detail?.takeIf { it.isNotEmpty() }?.let { detail ->
                Text(
                    text = detail,
                    color = DralenexTheme.cream.copy(alpha = 0.82f),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                )
            }
            // The confirm button calls the same onDismiss as the backdrop, so the caller cannot
            // tell which one closed the notice.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        Brush.linearGradient(
                            listOf(
                                DralenexTheme.themeAccent,
                                DralenexTheme.themeAccent.copy(alpha = 0.8f),
                            )
                        ),
                        RoundedCornerShape(14.dp),
                    )
                    .clickable(onClick = onDismiss)
                    .padding(vertical = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = okLabel,
                    color = DralenexTheme.feltDark,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

@Composable
private fun IconBlock(kind: RedeemNoticeKind) {
    // This and the next two when expressions are used as values and have no else branch, so adding
    // a RedeemNoticeKind requires a new branch in each of them.
    val symbol = when (kind) {
        RedeemNoticeKind.SUCCESS -> "✨"
        RedeemNoticeKind.ALREADY_UNLOCKED -> "✓"
        RedeemNoticeKind.INVALID -> "✕"
    }
    val iconBg = when (kind) {
        RedeemNoticeKind.SUCCESS -> DralenexTheme.themeAccent.copy(alpha = 0.35f)
        RedeemNoticeKind.ALREADY_UNLOCKED -> DralenexTheme.themeAccent.copy(alpha = 0.25f)
        // INVALID uses a fixed translucent color here instead of a tint of the theme accent.
        RedeemNoticeKind.INVALID -> Color(0.22f, 0.1f, 0.1f, 0.9f)
    }
    // SUCCESS and ALREADY_UNLOCKED share the accent glyph color. They differ only in symbol and
    // background alpha (0.35 against 0.25).
    val glyphColor = when (kind) {
        RedeemNoticeKind.SUCCESS -> DralenexTheme.themeAccent
        RedeemNoticeKind.ALREADY_UNLOCKED -> DralenexTheme.themeAccent
        RedeemNoticeKind.INVALID -> DralenexTheme.cream.copy(alpha = 0.88f)
    }
    // This ring follows the card border: faint for INVALID and stronger for the other kinds.
    val ring = if (kind == RedeemNoticeKind.INVALID) {
        DralenexTheme.themeAccent.copy(alpha = 0.2f)
    } else {
        DralenexTheme.themeAccent.copy(alpha = 0.45f)
    }
    // The glyph is centered in an 88dp circle, which is filled with iconBg and outlined by ring.
    Box(
        modifier = Modifier
            .size(88.dp)
            .background(iconBg, CircleShape)
            .border(1.dp, ring, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = symbol,
            color = glyphColor,
            fontSize = 36.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
