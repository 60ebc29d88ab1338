/*
 * Suspends until the given alpha fades to 0 over a 400 ms tween, slower than the fade-in.
 */
package com.dralenex.android.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun animateAlphaToZero(alpha: Animatable<Float, AnimationVector1D>) {
    alpha.animateTo(0f, tween(400))
}
