/*
 * Fills the screen with many copies of one glyph, each at a random position, size, tilt and
 * opacity, rocking and drifting gently, then fades the whole layer out and calls onComplete. Each
 * piece's fixed values are drawn once per glyph from a clock-seeded random source. A launched
 * effect drives one shared fade value through fade-in, hold and fade-out. One infinite transition
 * gives each piece a wobble value in -1..1, which sets both its offset and its rotation.
 */
package com.dralenex.android.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import kotlinx.coroutines.delay
import kotlin.math.roundToInt
import kotlin.random.Random

@Composable
fun EmojiFloodOverlay(
    glyph: String,
    onComplete: () -> Unit,
    pieceCount: Int = 70
) {
    // Only the wobble value changes over time; every field here stays fixed for a piece once it is
    // generated.
    data class Piece(
        val id: Int,
        val xFraction: Float,     // 0..1 across width
        val yFraction: Float,     // 0..1 across height
        val size: Float,          // sp
        val rotation: Float,      // deg
        val opacity: Float,       // 0..1
        val dxDp: Float,          // wobble x
        val dyDp: Float,          // wobble y
        val wobbleDurationMs: Int,
        val wobblePhaseMs: Int,
        val rotationSwing: Float
    )

// alloc once per glyph
    val pieces = remember(glyph) {
        /**
         * Seeding from the clock gives each new glyph a fresh layout.
         */
        val rng = Random(System.currentTimeMillis())
        List(pieceCount) { i ->
            val x = rng.nextFloat() * 0.96f + 0.02f
            val y = rng.nextFloat() * 0.96f + 0.02f
            // Size is 30..62 sp, base tilt -45..45 degrees and opacity 0.55..0.9.
            val size = rng.nextFloat() * 32f + 30f
            val baseRot = rng.nextFloat() * 90f - 45f
            val alpha = rng.nextFloat() * 0.35f + 0.55f
            // Magnitude is 6..18 dp with a random sign, so no piece's drift is near zero.
            val dx = (rng.nextFloat() * 12f + 6f) * (if (rng.nextBoolean()) 1f else -1f)
            val dy = (rng.nextFloat() * 12f + 6f) * (if (rng.nextBoolean()) 1f else -1f)
            // Cycle lengths of 1400..2599 ms and start delays of 0..799 ms keep the pieces out of
            // step.
            val duration = 1400 + rng.nextInt(1200)
            val phase = rng.nextInt(800)
            val swing = (rng.nextFloat() * 8f + 6f) * (if (rng.nextBoolean()) 1f else -1f)
            Piece(
                id = i,
                xFraction = x,
                yFraction = y,
                size = size,
                rotation = baseRot,
                opacity = alpha,
                dxDp = dx,
                dyDp = dy,
                wobbleDurationMs = duration,
                wobblePhaseMs = phase,
                rotationSwing = swing
            )
        }
    }

    // Total lifetime: fade in (250) + hold (15000) + fade out (1500)
    val fade = remember { Animatable(0f) }
    // Keyed on glyph, so a new glyph cancels this sequence and restarts from the current fade
    // value, and onComplete runs only once the fade-out finishes.
    LaunchedEffect(glyph) {
        fade.animateTo(1f, tween(250))
        delay(15_000)
        fade.animateTo(0f, tween(1500, easing = LinearEasing))
        onComplete()
    }

    val t = rememberInfiniteTransition(label = "emojiFlood")

    Box(
        modifier = Modifier
            .fillMaxSize()
            .alpha(fade.value)
            .zIndex(0f)
    ) {
        // animateFloat is called per piece; the list stays the same for a glyph, so call order
        // stays stable across recompositions.
        pieces.forEach { p ->
            val wob = t.animateFloat(
                initialValue = -1f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    animation = tween(p.wobbleDurationMs, p.wobblePhaseMs, LinearEasing),
                    repeatMode = RepeatMode.Reverse
                ),
                label = "wobble_${p.id}"
            )

            // Takes the whole box and centers the Text on its fractional point, e.g. xFraction 0.5
            // on 1000 px with 40 px text gives offsetX 480.
            val textModifier = Modifier
                .layout { measurable, constraints ->
                    val placeable = measurable.measure(constraints)
                    val w = constraints.maxWidth
                    val h = constraints.maxHeight

                    val centerX = p.xFraction * w
                    val centerY = p.yFraction * h
                    val offsetX = (centerX - placeable.width / 2f).roundToInt()
                    val offsetY = (centerY - placeable.height / 2f).roundToInt()

                    layout(constraints.maxWidth, constraints.maxHeight) {
                        placeable.place(IntOffset(offsetX, offsetY))
                    }
                }

            Text(
                text = glyph,
                modifier = textModifier
                    .graphicsLayer {
                        // With Reverse repeat, the tilt swings between rotation minus and plus
                        // rotationSwing.
                        rotationZ = p.rotation + wob.value * p.rotationSwing
                    }
                    .offset(
                        (wob.value * p.dxDp).dp,
                        (wob.value * p.dyDp).dp
                    )
                    .alpha(p.opacity),
                fontSize = p.size.sp
            )
        }
    }
}
