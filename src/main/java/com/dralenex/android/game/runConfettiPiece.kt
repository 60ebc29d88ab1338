/*
 * After the piece's own start delay, runs its fall, drift and spin concurrently, then fades it out
 * over the last 600 ms.
 */
package com.dralenex.android.game

import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

suspend fun CoroutineScope.runConfettiPiece(
    piece: ConfettiPieceState,
    duration: Int,
    fallTo: Float,
    x: Float,
    drift: Float,
    rotationStart: Float,
    spin: Float
) {
    delay(piece.delayMs.toLong())
    // launch returns immediately, so all three motions start together in the caller's scope.
    launch { piece.yPos.animateTo(fallTo, tween(duration, easing = LinearOutSlowInEasing)) }
    launch { piece.xPos.animateTo(x + drift, tween(duration, easing = LinearOutSlowInEasing)) }
    launch { piece.rotation.animateTo(rotationStart + spin, tween(duration, easing = LinearOutSlowInEasing)) }
    // Begin the 600 ms fade-out so it ends together with the motion
    delay((duration - 600).coerceAtLeast(0).toLong())
    // When the duration is below 600 ms, the fade starts at once and outlasts the motion.
    piece.alpha.animateTo(0f, tween(600))
}
