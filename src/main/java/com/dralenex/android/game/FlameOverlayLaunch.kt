/*
 * After waiting delayMs, fades a flame particle in and moves and rotates it over durationMs in
 * child coroutines of the receiver scope, then fades it out over the final 400 ms.
 */
package com.dralenex.android.game

import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Launches individual flame overlay particle.
 */
suspend fun CoroutineScope.flameOverlayLaunch(
    delayMs: Int,
    durationMs: Int,
    p: FlameParticleState,
    flyTo: Float,
    xStart: Float,
    driftX: Float,
    rot1: Float,
) {
    delay(delayMs.toLong())
    launch { p.alpha.animateTo(1f, animationSpec = tween(300)) }
    launch { p.yPos.animateTo(flyTo, animationSpec = tween(durationMs, easing = LinearOutSlowInEasing)) }
    launch { p.xPos.animateTo(xStart + driftX, animationSpec = tween(durationMs, easing = LinearOutSlowInEasing)) }
    launch { p.rotation.animateTo(rot1, animationSpec = tween(durationMs)) }
    // With durationMs 1000 this waits 600 ms, so the fade-out ends with the motion; below 400 it
    // fades at once, interrupting the fade-in.
    delay((durationMs - 400).coerceAtLeast(0).toLong())
    p.alpha.animateTo(0f, animationSpec = tween(400))
}
