/*
 * Suspends while a particle's y slides 40 units further down over 800 ms.
 */
package com.dralenex.android.game

import androidx.compose.animation.core.tween

internal suspend fun fallParticle(p: FireworkParticleState) {
    p.yPos.animateTo(
        p.yPos.value + 40f,
        tween(800),
    )
}
