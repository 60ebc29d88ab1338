/*
 * Suspends until the given alpha reaches fully opaque (1) over a 250 ms tween.
 */
package com.dralenex.android.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun animateAlphaToFull(alpha: Animatable<Float, AnimationVector1D>) {
    alpha.animateTo(1f, tween(250))
}
