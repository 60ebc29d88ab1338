/*
 * Fades the given header alpha to full opacity with a 400 ms tween.
 */
package com.dralenex.android.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun headerAlphaIn(headerAlpha: Animatable<Float, AnimationVector1D>) {
    // Suspends until the fade finishes; another animateTo call on this Animatable cancels it.
    headerAlpha.animateTo(
        targetValue = 1f,
        animationSpec = tween(
            durationMillis = 400
        )
    )
}
