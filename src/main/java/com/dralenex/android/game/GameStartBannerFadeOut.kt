/*
 * Suspends while animating the start banner's alpha from its current value to fully transparent
 * over 500 ms.
 */
package com.dralenex.android.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/**
 * Fades out game start banner.
 */
suspend fun gameStartBannerFadeOut(alpha: Animatable<Float, AnimationVector1D>) {
    alpha.animateTo(0f, animationSpec = tween(500))
}
