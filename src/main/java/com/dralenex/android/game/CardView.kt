package com.dralenex.android.game

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dralenex.android.DralenexTheme
import com.dralenex.engine.DralenexCard

/**
 * Card rendering component.
 *
 * Features:
 *  - Rounded rectangle with shadow and border
 *  - Face-down: solid red back with a white border
 *  - Face-up: white background, rank + suit in suit color
 *  - Opacity: 1.0 playable / 0.65 not playable
 *
 * @param card       the DralenexCard to render.
 * @param isPlayable dims the card to 0.65 opacity and greys its border and fill if false.
 * @param isSelected draws a thick themeAccent border and a larger shadow if true.
 * @param isFaceDown renders a card back instead of the face.
 * @param width      card width in dp (default 62).
 * @param height     card height in dp (default 94).
 * @param onClick    optional click callback.
 * @param modifier   optional additional modifier.
 */
@Composable
fun CardView(
    card: DralenexCard,
    isPlayable: Boolean = true,
    isSelected: Boolean = false,
    isFaceDown: Boolean = false,
    width: Int = 62,
    height: Int = 94,
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(8.dp)
    val opacity = if (isPlayable) 1f else 0.65f

    // Selection wins over playability, so a selected unplayable card still gets the full accent
    // border.
    val borderColor = when {
        isSelected -> DralenexTheme.themeAccent
        isPlayable -> DralenexTheme.themeAccent.copy(alpha = 0.5f)
        else       -> Color(0.65f, 0.65f, 0.65f, 0.7f)
    }
    val borderWidth = if (isSelected) 3.dp else 1.dp

    // remember keys the wrapper on the callback, so clickable gets the same lambda across
    // recompositions until onClick changes. With a null onClick the card gets no click handling at
    // all.
    val clickMod = onClick?.let { Modifier.clickable(onClick = remember(it) { { it() } }) } ?: Modifier

    // The card back ignores isPlayable: no dimming, no grey fill and always a white border. Only
    // isSelected changes its border width and shadow.
    if (isFaceDown) {
        Column(
            modifier = modifier
                .shadow(if (isSelected) 8.dp else 4.dp, shape)
                .size(width.dp, height.dp)
                .background(Color(0.62f, 0.08f, 0.12f), shape)
                .border(borderWidth, Color.White.copy(alpha = 0.9f), shape)
                .then(clickMod)
        ) { }

    } else {
        // Rank and suit share one ink colour taken from the suit.
        val suitColor = if (card.suit.isRed) DralenexTheme.cardInkRed else DralenexTheme.cardInkBlack
        val bgColor = if (isPlayable) Color.White else Color(0.91f, 0.91f, 0.91f)

        // Alpha is applied after background and border, so it dims only the rank and suit text.
        // Unplayable cards are marked by the grey fill and border instead.
        Column(
            modifier = modifier
                .shadow(if (isSelected) 8.dp else 4.dp, shape)
                .size(width.dp, height.dp)
                .background(bgColor, shape)
                .border(borderWidth, borderColor, shape)
                .alpha(opacity)
                .then(clickMod),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = card.rank.display,
                color = suitColor,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.SansSerif
            )
            Text(
                text = card.suit.symbol,
                color = suitColor,
                fontSize = 18.sp
            )
        }
    }
}
