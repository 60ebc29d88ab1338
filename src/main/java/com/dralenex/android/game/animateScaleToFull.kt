/*
 * Springs the given scale to 1, suspending until it settles; damping 0.5 makes it overshoot first.
 */
package com.dralenex.android.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

suspend fun animateScaleToFull(scale: Animatable<Float, AnimationVector1D>) {
    scale.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 200f))
}
