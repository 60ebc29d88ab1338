package com.dralenex.android.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.graphics.Color

/**
 * Fixed launch parameters sit beside live Animatable handles; copy() shares those handles, so a
 * copy animates the same piece.
 */
private data class ConfettiPieceState(
    val key: Int,
    val color: Color,
    val width: Float,
    val height: Float,
    val xStartPx: Float,
    val yStartPx: Float,
    val drift: Float,
    val fallTo: Float,
    val spin: Float,
    val durationMs: Int,
    val delayMs: Int,
    val rotation0: Float,
    val xPos: Animatable<Float, AnimationVector1D>,
    val yPos: Animatable<Float, AnimationVector1D>,
    val rotation: Animatable<Float, AnimationVector1D>,
    val alpha: Animatable<Float, AnimationVector1D>,
)
