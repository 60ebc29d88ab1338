/*
 * Lays out a hand of cards as a fanned arc at the bottom of a 150dp box, offsetting, tilting and
 * lowering each card by its distance from the middle index. The caller owns selection: tapping a
 * playable card reports a new id through onSelectionChange, and the returned selectedCardId drives
 * spring animations that lift and enlarge that card. Stacking puts the selected card on top, then
 * playable cards, then unplayable ones.
 */
package com.dralenex.android.game

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.dralenex.engine.DralenexCard
import kotlin.math.abs

@Composable
fun HandView(
    hand: List<DralenexCard>,
    canPlay: (DralenexCard) -> Boolean,
    selectedCardId: String?,
    onSelectionChange: (String?) -> Unit,
    modifier: Modifier = Modifier
) {
    // Middle index is fractional for even counts; for 4 cards it is 1.5, so distances run -1.5,
    // -0.5, 0.5, 1.5.
    val center = (hand.size - 1) / 2f
    val spacing = 44.dp

    Box(modifier = modifier.fillMaxWidth().height(150.dp), contentAlignment = Alignment.BottomCenter) {
        hand.forEachIndexed { index, card ->
            val isSelected = selectedCardId == card.id
            val playable = canPlay(card)
            val distFromCenter = index - center
            // At 5 degrees per step, the outer cards of a 4-card hand tilt by 7.5 degrees either
            // way.
            val rotation = distFromCenter * 5f
            val xOffset = spacing * distFromCenter
            // Cards further from the center sit lower, forming an arc.
            val yBase = distFromCenter * distFromCenter * 4f

            // The negative target moves the selected card 40dp upward.
            val manualLift by animateFloatAsState(
                targetValue = if (isSelected) -40f else 0f,
                animationSpec = spring(),
                label = "lift"
            )

            val animatedScale by animateFloatAsState(
                targetValue = if (isSelected) 1.08f else 1.0f,
                animationSpec = spring(),
                label = "scale"
            )

            // Z-index order: Selected is always highest, then Playable cards, then Unplayable.
            // Within the playable group, cards nearer the center have higher priority.
            val zPriority = if (isSelected) {
                300f
            } else if (playable) {
                (hand.size - abs(distFromCenter)) * 10f + 100f + (index * 0.01f)
            } else {
                // Unplayable priorities stay below 1, under every playable card's minimum of 100;
                // the index term lets later cards draw over earlier ones.
                0.01f * (index)
            }

            Box(
                modifier = Modifier
                    .offset(x = xOffset, y = (yBase + manualLift).dp)
                    .zIndex(zPriority)
                    .rotate(rotation)
                    .scale(animatedScale),
                contentAlignment = Alignment.TopStart
            ) {
                // Unplayable cards get no click handler, so they can never become selected.
                CardView(
                    card = card,
                    isPlayable = playable,
                    isSelected = isSelected,
                    width = 60,
                    height = 90,
                    onClick = if (playable) { {
                        // Tapping the already-selected card clears the selection.
                        onSelectionChange(if (isSelected) null else card.id)
                    } } else null
                )
            }
        }
    }
}
