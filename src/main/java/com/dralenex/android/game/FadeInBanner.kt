/*
 * Suspends while tweening the given alpha Animatable to fully opaque over 350 milliseconds.
 */
package com.dralenex.android.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun fadeInBanner(alpha: Animatable<Float, AnimationVector1D>) {
    alpha.animateTo(1f, tween(350))
}
