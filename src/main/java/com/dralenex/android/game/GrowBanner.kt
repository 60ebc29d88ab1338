/*
 * Suspends while springing the scale Animatable to 1; the 0.5 damping ratio lets it overshoot and
 * bounce before settling.
 */
package com.dralenex.android.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun growBanner(scale: Animatable<Float, AnimationVector1D>) {
    scale.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 200f))
}
