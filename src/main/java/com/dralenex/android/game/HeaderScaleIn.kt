/*
 * Springs the given header scale to 1, overshooting slightly before settling because the damping
 * is bouncy and the stiffness low.
 */
package com.dralenex.android.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

suspend fun headerScaleIn(headerScale: Animatable<Float, AnimationVector1D>) {
    // A spring has no fixed duration, so this suspends until the value settles, starting from the
    // current velocity.
    headerScale.animateTo(
        targetValue = 1f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessLow
        )
    )
}
