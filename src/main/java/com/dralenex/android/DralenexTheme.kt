/*
 * Shared palette of fixed colors, each given as RGB fractions from 0 to 1, for the table, the
 * cards and the score displays.
 */
package com.dralenex.android

import androidx.compose.ui.graphics.Color

object DralenexTheme {
    val feltGreen = Color(0.08f, 0.30f, 0.18f)
    val feltDark = Color(0.04f, 0.18f, 0.10f)
    val cream = Color(0.94f, 0.91f, 0.80f)
    val themeAccent = Color(0.86f, 0.74f, 0.36f)
    val cardInkRed = Color(0.78f, 0.10f, 0.12f)
    val cardInkBlack = Color(0.10f, 0.10f, 0.10f)

    /**
     * A second group of colors, used for score results and the pass button.
     */
    val scoreWinGreen = Color(0.35f, 0.78f, 0.42f)
    val scoreLossRed = Color(0.92f, 0.42f, 0.36f)
    val inTheHoleRed = Color(0.95f, 0.32f, 0.28f)
    val passButtonRed = Color(0.75f, 0.25f, 0.18f)
}
