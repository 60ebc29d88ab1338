/*
 * Suspends while animating the start banner's scale from its current value to 1.2 over 500 ms,
 * ending at 120% of unscaled size.
 */
package com.dralenex.android.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/**
 * Scales up the game start banner.
 */
suspend fun gameStartBannerScaleUp(scale: Animatable<Float, AnimationVector1D>) {
    scale.animateTo(1.2f, animationSpec = tween(500))
}
