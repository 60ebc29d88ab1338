/*
 * Groups one firework particle's fixed values (key, centre, angle, speed, size, colour) with three
 * Animatables holding its changing x, y and alpha.
 */
package com.dralenex.android.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.graphics.Color

internal data class FireworkParticleState(
    val key: Int,
    val centerX: Float,
    val centerY: Float,
    val angle: Double,
    val speed: Float,
    val sizePx: Float,
    val color: Color,
    val xPos: Animatable<Float, AnimationVector1D>,
    val yPos: Animatable<Float, AnimationVector1D>,
    val alpha: Animatable<Float, AnimationVector1D>,
)
