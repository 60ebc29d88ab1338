package com.dralenex.android.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * copy() shares the same Animatable objects, so animating a copy also moves the original particle.
 */
data class FlameParticleState(
    val key: Int,
    val emoji: String,
    val xStart: Float,      // starting x position
    val sizeSp: Float,      // font size in sp
    val rotation0: Float,   // starting rotation
    val yPos: Animatable<Float, AnimationVector1D>,
    val xPos: Animatable<Float, AnimationVector1D>,
    val alpha: Animatable<Float, AnimationVector1D>,
    val rotation: Animatable<Float, AnimationVector1D>,
)
