/*
 * Suspends while a particle's alpha tweens to fully transparent over 800 ms.
 */
package com.dralenex.android.game

import androidx.compose.animation.core.tween

internal suspend fun fadeParticleAlpha(p: FireworkParticleState) {
    p.alpha.animateTo(
        0f,
        tween(800),
    )
}
