/*
 * Fades the given header alpha to zero with a 400 ms tween.
 */
package com.dralenex.android.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun headerAlphaOut(headerAlpha: Animatable<Float, AnimationVector1D>) {
    // The tween takes the full 400 ms from whatever value it starts at.
    headerAlpha.animateTo(
        targetValue = 0f,
        animationSpec = tween(
            durationMillis = 400
        )
    )
}
