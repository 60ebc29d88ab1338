/*
 * Suspends while moving a particle's x to centreX plus dx over radiateMs, starting fast and then
 * easing out.
 */
package com.dralenex.android.game

import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun radiateParticleX(p: FireworkParticleState, dx: Float, radiateMs: Int) {
    p.xPos.animateTo(
        p.centerX + dx,
        tween(radiateMs, easing = LinearOutSlowInEasing),
    )
}
