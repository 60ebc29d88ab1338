/*
 * Renders the seating explanation (partners opposite, the user fixed at the bottom), then draws
 * SeatsFigure right after the paragraph.
 */
package com.dralenex.android.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.dralenex.android.DralenexTheme
import com.dralenex.android.L

/**
 * There is no wrapping layout here, so the text and the figure are placed by whatever layout
 * invokes this lambda.
 */
public val InstructionsSeating: @Composable () -> Unit = {
    Text(
        L(
            "Partners sit across from each other. In this app, you are always at the bottom seat; teammates and opponents rotate visually.",
            "搭档面对面而坐。本应用中你始终位于下方；队友与对手按视觉旋转。",
        ),
        color = DralenexTheme.cream.copy(0.95f),
        fontSize = 14.sp,
    )
    SeatsFigure()
}
