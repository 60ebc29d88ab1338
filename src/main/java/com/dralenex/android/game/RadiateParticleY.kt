/*
 * Suspends while moving a particle's y to centreY plus dy over radiateMs, starting fast and then
 * easing out.
 */
package com.dralenex.android.game

import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun radiateParticleY(p: FireworkParticleState, dy: Float, radiateMs: Int) {
    p.yPos.animateTo(
        p.centerY + dy,
        tween(radiateMs, easing = LinearOutSlowInEasing),
    )
}
