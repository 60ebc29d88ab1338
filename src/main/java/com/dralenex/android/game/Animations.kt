/*
 * Full-screen Compose overlays that each run a one-shot timeline in LaunchedEffect(Unit). The
 * timeline drives Animatable values for scale, alpha, position and rotation, and the drawing code
 * reads them in graphicsLayer or Canvas blocks, so each frame updates without the timeline
 * touching layout. The banner-style overlays call onDone after a fixed wait, once their fade-out
 * has started. CelebrationOverlay takes no callback and keeps running until it leaves composition.
 * Both particle overlays fill a snapshot state list with randomly generated pieces, each with its
 * own Animatables, and launch one child coroutine per piece so the pieces move independently.
 */
package com.dralenex.android.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralenex.android.DralenexTheme
import com.dralenex.android.L
import com.dralenex.engine.DralenexCard
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Pop-up overlays: game-start banner, card-switch exchange overlay.

@Composable
internal fun GameStartBanner(
    firstPlayerLabel: String,
    onDone: () -> Unit
) {
    // Starts small and transparent; the timeline below grows it to full size, then slightly past
    // full size while it fades out.
    val scale = remember { Animatable(0.3f) }
    val alpha = remember { Animatable(0f) }
    // Plain state rather than an Animatable, so the first-player line appears at once about 1.2 s
    // in, with no fade of its own.
    var showFirstPlayer by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once per entry into composition. Inner launch calls run in
    // parallel, while the delays pace the outer sequence: 0–600 ms grow, 0–400 ms fade in, 1200 ms
    // show the first player, 2400 ms start a 400 ms fade and a grow to 1.08, and 2900 ms call
    // onDone, 100 ms after the fade ends.
    LaunchedEffect(Unit) {
        launch { scale.animateTo(1f, tween(600)) }
        launch { alpha.animateTo(1f, tween(400)) }
        delay(1200)
        showFirstPlayer = true
        delay(1200)
        launch { alpha.animateTo(0f, tween(400)) }
        launch { scale.animateTo(1.08f, tween(400)) }
        // Waiting 500 ms rather than 400 lets both tweens finish before onDone, so a caller that
        // removes the banner does not cut them off.
        delay(500)
        onDone()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.7f)),
        contentAlignment = Alignment.Center
    ) {
        // Applying scale and alpha in graphicsLayer means reading the Animatable values only
        // redraws the layer each frame instead of recomposing the texts.
        Column(
            modifier = Modifier
                .graphicsLayer {
                    scaleX = scale.value
                    scaleY = scale.value
                    // Inside this block a bare alpha resolves to the local Animatable, so this. is
                    // needed to set the layer's own alpha.
                    this.alpha = alpha.value
                }
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(
                text = L("Game On!", "开始！"),
                color = DralenexTheme.themeAccent,
                fontSize = 42.sp,
                fontWeight = FontWeight.Black
            )
            if (showFirstPlayer) {
                Text(
                    text = firstPlayerLabel,
                    color = DralenexTheme.cream,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

@Composable
internal fun CardSwitchExchangeOverlay(
    bidderCard: DralenexCard,
    partnerCard: DralenexCard,
    revealFaces: Boolean,
    onDone: () -> Unit
) {
    val scale = remember { Animatable(0.6f) }
    val alpha = remember { Animatable(0f) }

    // Timeline: 0–450 ms scale 0.6 to 1, 0–350 ms fade in, hold until 2200 ms, then a 400 ms fade
    // out; onDone fires at 2650 ms, 50 ms after the fade ends. Scale is not animated back, so the
    // panel leaves by fading only.
    LaunchedEffect(Unit) {
        launch { scale.animateTo(1f, tween(450)) }
        launch { alpha.animateTo(1f, tween(350)) }
        delay(2200)
        launch { alpha.animateTo(0f, tween(400)) }
        delay(450)
        onDone()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.4f)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .graphicsLayer {
                    scaleX = scale.value
                    scaleY = scale.value
                    this.alpha = alpha.value
                }
                .background(
                    DralenexTheme.feltDark.copy(alpha = 0.9f),
                    RoundedCornerShape(16.dp)
                )
                .border(1.dp, DralenexTheme.themeAccent.copy(alpha = 0.35f), RoundedCornerShape(16.dp))
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Both cards take the same face-down flag, so they are hidden or shown together,
                // and the caption below switches its wording on the same flag.
                CardView(
                    card = bidderCard,
                    isPlayable = false,
                    isFaceDown = !revealFaces,
                    width = 44,
                    height = 66
                )
                Text(
                    text = "↔",
                    color = DralenexTheme.themeAccent,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold
                )
                CardView(
                    card = partnerCard,
                    isPlayable = false,
                    isFaceDown = !revealFaces,
                    width = 44,
                    height = 66
                )
            }
            Text(
                text = if (revealFaces) L("Cards exchanged!", "牌已交换！") else L("Swap complete", "换牌完成"),
                color = DralenexTheme.themeAccent,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Each confetti piece picks one entry uniformly with nextInt(size), so adding an entry changes the
 * mix with no other edits.
 */
internal val CelebrationPalette = listOf(
    Color(0.98f, 0.78f, 0.20f),
    Color(0.95f, 0.35f, 0.45f),
    Color(0.30f, 0.78f, 0.55f),
    Color(0.35f, 0.62f, 0.96f),
    Color(0.78f, 0.45f, 0.95f),
    Color(1.00f, 0.55f, 0.20f)
)

/**
 * The Animatables start at the creation values (startX, startY, rotation0 and alpha 1) and are the
 * only fields that change after creation.
 */
data class ConfettiPieceState(
    val idx: Int,
    val color: Color,
    val width: Float,
    val height: Float,
    val startX: Float,
    val startY: Float,
    val driftX: Float,
    val fallY: Float,
    val rotationDelta: Float,
    val durationMs: Int,
    val delayMs: Int,
    val rotation0: Float,
    val xPos: Animatable<Float, *>,
    val yPos: Animatable<Float, *>,
    val rotation: Animatable<Float, *>,
    val alpha: Animatable<Float, *>
)

@Composable
internal fun CelebrationOverlay(modifier: Modifier = Modifier) {
    // Screen size in pixels comes from the configuration, not from the overlay's measured size, so
    // the spawn and landing ranges assume the overlay fills the screen.
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    val screenW = with(density) { configuration.screenWidthDp.dp.toPx() }
    val screenH = with(density) { configuration.screenHeightDp.dp.toPx() }

    // Snapshot lists, so each add makes the Canvas that iterates them redraw with the new piece.
    val confetti = remember { mutableStateListOf<ConfettiPieceState>() }
    val fireworkParticles = remember { mutableStateListOf<FireworkParticleState>() }

    // All 90 pieces are created in one pass, and each gets its own child coroutine, so the loop
    // never waits on an animation.
    LaunchedEffect(Unit) {
        val rng = kotlin.random.Random
        for (idx in 0..<90) {
            val color = CelebrationPalette[rng.nextInt(CelebrationPalette.size)]
            val width = rng.nextDouble(6.0, 11.0).toFloat()
            val height = rng.nextDouble(10.0, 16.0).toFloat()
            // Pieces spawn up to 20 px beyond either side edge and 20–160 px above the top, then
            // fall to 40–140 px past the bottom, so each enters and leaves off screen.
            val x = rng.nextDouble(-20.0, screenW + 20.0).toFloat()
            val y = rng.nextDouble(-160.0, -20.0).toFloat()
            val drift = rng.nextDouble(-90.0, 90.0).toFloat()
            val fallTo = rng.nextDouble(40.0, 140.0).toFloat() + screenH
            // Spin of 240–720 degrees with a random sign; for example, 300 with a false coin gives
            // -300, turning counter-clockwise.
            val spin = (rng.nextDouble(240.0, 720.0) * (if (rng.nextBoolean()) 1 else -1)).toFloat()
            val durMs = (rng.nextDouble(2.6, 4.2) * 1000).toInt()
            // A start stagger of 0–600 ms so the pieces do not all begin in the same frame.
            val delayMs = (rng.nextDouble(0.0, 0.6) * 1000).toInt()
            val rot0 = rng.nextDouble(0.0, 360.0).toFloat()

            val piece = ConfettiPieceState(
                idx = idx,
                color = color,
                width = width,
                height = height,
                startX = x,
                startY = y,
                driftX = drift,
                fallY = fallTo,
                rotationDelta = spin,
                durationMs = durMs,
                delayMs = delayMs,
                rotation0 = rot0,
                xPos = Animatable(x),
                yPos = Animatable(y),
                rotation = Animatable(rot0),
                alpha = Animatable(1f)
            )
            confetti.add(piece)

            // The stagger sits in this wrapper coroutine so the four property animations below all
            // start together once it expires.
            launch {
                delay(piece.delayMs.toLong())
                launch {
                    piece.xPos.animateTo(x + drift, tween(durMs))
                }
                launch {
                    piece.rotation.animateTo(rot0 + spin, tween(durMs))
                }
                // Opacity spans 1.4 times the duration. For example, durMs 3000 holds at 1 for
                // 1200 ms, eases to 0.9 by 3000 ms, then fades to 0 by 4200 ms, after the piece
                // has reached fallTo.
                launch {
                    piece.alpha.animateTo(0.9f, tween(durationMillis = (durMs * 0.6).toInt(), delayMillis = (durMs * 0.4).toInt()))
                    piece.alpha.animateTo(0f, tween(durationMillis = (durMs * 0.4).toInt(), delayMillis = 0))
                }
                launch {
                    piece.yPos.animateTo(fallTo, tween(durationMillis = durMs, easing = FastOutSlowInEasing))
                }
            }
        }

        // Six bursts with start times given in seconds. Each is launched in its own coroutine and
        // handed that coroutine's scope and the shared particle list, which the Canvas draws after
        // the confetti.
        for (delaySec in listOf(0.0, 0.55, 1.15, 1.85, 2.55, 3.25)) {
            launch {
                runFireworkBurst(this, delaySec, rng, screenW, screenH, fireworkParticles)
            }
        }
    }

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Reading Animatable values inside the draw block makes the Canvas redraw on every change
        // without recomposing the overlay.
        Canvas(modifier = Modifier.fillMaxSize()) {
            confetti.forEach { p ->
                val cx = p.xPos.value
                val cy = p.yPos.value
                val degrees = p.rotation.value
                val pivot = Offset(cx, cy)
                // Rotation pivots on the piece's centre; the rect is offset by half its size so
                // that pivot is its middle.
                rotate(degrees, pivot) {
                    drawRect(
                        color = p.color.copy(alpha = p.alpha.value),
                        topLeft = Offset(cx - p.width / 2f, cy - p.height / 2f),
                        size = Size(p.width, p.height)
                    )
                }
            }
            // Drawn after the confetti, so these circles appear on top of it.
            fireworkParticles.forEach { p ->
                drawCircle(
                    color = p.color.copy(alpha = p.alpha.value),
                    radius = p.sizePx / 2,
                    center = Offset(p.xPos.value, p.yPos.value)
                )
            }
        }
    }
}

data class FlameParticleState(
    val id: Int,
    val emoji: String,
    val startX: Float,
    val sizeSp: Float,
    val rotation0: Float,
    val yPos: Animatable<Float, *>,
    val xPos: Animatable<Float, *>,
    val alpha: Animatable<Float, *>,
    val rotation: Animatable<Float, *>
)

@Composable
internal fun LetItFlameOverlay(bidderLabel: String, onDone: () -> Unit) {
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    /**
     * Pixel screen size from the configuration; particle positions below are translations in these
     * pixels.
     */
    val screenW = with(density) { configuration.screenWidthDp.dp.toPx() }
    val screenH = with(density) { configuration.screenHeightDp.dp.toPx() }
    val particles = remember { mutableStateListOf<FlameParticleState>() }

    /**
     * Header animation state, separate from the particles so the text can scale and fade on its
     * own schedule.
     */
    val headerScale = remember { Animatable(0.4f) }
    val headerAlpha = remember { Animatable(0f) }

    /**
     * Twenty-four particles start with 0–600 ms staggers. The header grows from 0.4 to 1 over 450
     * ms and fades in over 350 ms. At 2400 ms a 500 ms header fade begins, and onDone fires at
     * 2800 ms while that fade still has 100 ms left. A particle's stagger plus duration stays
     * under 600 + 2200 = 2800 ms.
     */
    LaunchedEffect(Unit) {
        val rng = kotlin.random.Random
        val totalFlames = 24
        for (idx in 0..<totalFlames) {
            // A coin flip picks between the two glyphs, so roughly half of the 24 particles use
            // each.
            val emoji = if (rng.nextBoolean()) "🔥" else "✨"
            // Keeps the start x at least 20 px inside each side edge.
            val xStart = rng.nextDouble(20.0, screenW - 20.0).toFloat()
            val sz = rng.nextDouble(26.0, 44.0).toFloat()
            val rot0 = rng.nextDouble(-18.0, 18.0).toFloat()
            val driftX = rng.nextDouble(-40.0, 40.0).toFloat()
            // Negative target: particles rise from 80 px below the bottom edge to 60–120 px above
            // the top.
            val flyTo = -(rng.nextDouble(60.0, 120.0)).toFloat()
            val rot1 = rot0 + rng.nextDouble(-60.0, 60.0).toFloat()
            val delayMs = (rng.nextDouble(0.0, 0.6) * 1000).toInt()
            val durMs = (rng.nextDouble(1.6, 2.2) * 1000).toInt()

            val p = FlameParticleState(
                id = idx,
                emoji = emoji,
                startX = xStart,
                sizeSp = sz,
                rotation0 = rot0,
                yPos = Animatable(screenH + 80f),
                xPos = Animatable(xStart),
                alpha = Animatable(0f),
                rotation = Animatable(rot0)
            )
            particles.add(p)

            launch {
                delay(delayMs.toLong())

                launch { p.xPos.animateTo(xStart + driftX, tween(durMs, easing = FastOutSlowInEasing)) }
                launch { p.rotation.animateTo(rot1, tween(durMs)) }
                // Fade in for 300 ms, hold for durMs − 900, fade out for 600 ms, summing to durMs;
                // for example, 1600 gives 300 + 700 + 600. Since durMs is at least 1600, the hold
                // is never negative.
                launch {
                    p.alpha.animateTo(1f, tween(300, easing = LinearOutSlowInEasing))
                    delay((durMs - 900).toLong())
                    p.alpha.animateTo(0f, tween(600))
                }
                launch { p.yPos.animateTo(flyTo, tween(durationMillis = durMs, easing = FastOutSlowInEasing)) }
            }
        }

        launch { headerScale.animateTo(1f, tween(450)) }
        launch { headerAlpha.animateTo(1f, tween(350)) }

        delay(2400)
        launch { headerAlpha.animateTo(0f, tween(500)) }
        delay(400)
        onDone()
    }

    /**
     * The radial gradient is centred on the box by default, with a 1000 px radius, so corners
     * beyond that radius take the last, darkest stop.
     */
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    colors = listOf(
                        Color(0.95f, 0.25f, 0.05f).copy(alpha = 0.9f),
                        Color(0.55f, 0.08f, 0.02f).copy(alpha = 0.95f),
                        Color.Black.copy(alpha = 0.92f)
                    ),
                    radius = 1000f
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        // Particles come before the Column, so the header draws over them. Each sits at the top-left
        // corner, so its translations are screen positions.
        particles.forEach { p ->
            Text(
                text = p.emoji,
                modifier = Modifier.align(Alignment.TopStart).graphicsLayer {
                    // Translations are pixel offsets from the top-left corner, matching the
                    // screenW and screenH ranges used when spawning.
                    translationX = p.xPos.value
                    translationY = p.yPos.value
                    rotationZ = p.rotation.value
                    this.alpha = p.alpha.value
                },
                fontSize = p.sizeSp.sp
            )
        }
        Column(
            modifier = Modifier
                .graphicsLayer {
                    scaleX = headerScale.value
                    scaleY = headerScale.value
                    this.alpha = headerAlpha.value
                }
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            Text(
                text = L("LET IT FLAME", "一把梭！"),
                color = Color.White,
                fontSize = 52.sp,
                fontWeight = FontWeight.Black
            )
            // The caller-supplied label is inserted into both language variants unchanged.
            Text(
                text = L("$bidderLabel wins this hand!", "$bidderLabel 赢得本局！"),
                color = Color.White.copy(alpha = 0.95f),
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
