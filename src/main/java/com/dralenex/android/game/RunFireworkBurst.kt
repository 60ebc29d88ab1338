/*
 * Runs one firework burst: after the start delay it builds 22 particles at a random centre, adds
 * them to the shared list for drawing, and animates each one on separate coroutines of scope,
 * removing them 2340 ms after the delay.
 */
package com.dralenex.android.game

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.animation.core.Animatable
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * One firework burst — colour, origin, radiate-from-centre animation, gravity fall + fade —
 * built from `Animatable`s; the particles are added to [firework] and removed again when done.
 */
@Suppress("LongParameterList")
internal suspend fun runFireworkBurst(
    scope: CoroutineScope,
    delaySec: Double,
    rng: Random,
    screenW: Float,
    screenH: Float,
    firework: SnapshotStateList<FireworkParticleState>,
) {
    delay((delaySec * 1000).toLong())
    val color = CelebrationPalette[rng.nextInt(CelebrationPalette.size)]
    // The centre keeps to 18–82% of the width and 18–55% of the height.
    val cx = rng.nextDouble(screenW * 0.18, screenW * 0.82).toFloat()
    val cy = rng.nextDouble(screenH * 0.18, screenH * 0.55).toFloat()
    val count = 22

    val particles = List(count) { k ->
        val baseAngle = (k.toDouble() / count) * Math.PI * 2
        val jitter = rng.nextDouble(-0.12, 0.12)
        val angle = baseAngle + jitter
        val speed = rng.nextDouble(110.0, 170.0).toFloat()
        // The key is the delay in ms times 100 plus k, so a 0.4 s delay gives keys 40000 to 40021.
        FireworkParticleState(
            key = (delaySec * 1000).toInt() * 100 + k,
            centerX = cx,
            centerY = cy,
            angle = angle,
            speed = speed,
            sizePx = rng.nextDouble(5.0, 9.0).toFloat(),
            color = color,
            xPos = Animatable(cx),
            yPos = Animatable(cy),
            alpha = Animatable(1f),
        )
    }
    firework.addAll(particles)

    val radiateMs = 900
    particles.forEach { p ->
        val dx = cos(p.angle).toFloat() * p.speed
        val dy = sin(p.angle).toFloat() * p.speed
        // Separate coroutines let x and y run together, and this function does not wait for them.
        scope.launch { radiateParticleX(p, dx, radiateMs) }
        scope.launch { radiateParticleY(p, dy, radiateMs) }
    }

    // Hold the burst, then fall (gravity) and fade out.
    delay((radiateMs * 0.6).toLong())
    // At 540 ms, the fall's animateTo cancels the unfinished radiate on yPos.
    particles.forEach { p ->
        scope.launch { fallParticle(p) }
        scope.launch { fadeParticleAlpha(p) }
    }
    // Fall and fade end after 800 ms, so waiting 1800 ms removes the particles only once they are
    // invisible.
    delay((radiateMs + 900).toLong())
    firework.removeAll(particles.toSet())
}
