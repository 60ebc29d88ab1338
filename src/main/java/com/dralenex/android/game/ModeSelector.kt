/*
 * Shows a rounded panel of game-mode buttons and reports the picked mode through a callback.
 * ModeSelector lays out a title, then a row with Low and High, then a row built from Suit.entries.
 * Each button is a ModePill that holds its own GameMode and passes it to onPick when clicked.
 * Nothing here keeps state, so the caller decides what a pick does.
 */
package com.dralenex.android.game

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralenex.android.DralenexTheme
import com.dralenex.android.L
import com.dralenex.engine.GameMode
import com.dralenex.engine.Suit

@Composable
fun ModeSelector(
    onPick: (GameMode) -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller's modifier comes first, so it stays outermost. The background and border share
    // the 14dp shape, and padding comes last, so the content sits 12dp inside the border.
    Column(
        modifier = modifier
            .background(DralenexTheme.feltDark.copy(alpha = 0.85f), RoundedCornerShape(14.dp))
            .border(1.dp, DralenexTheme.themeAccent.copy(alpha = 0.4f), RoundedCornerShape(14.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(L("Choose a mode", "选择模式"),
            color = DralenexTheme.themeAccent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Row(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            ModePill(L("Low", "小"), GameMode.Low, onPick)
            ModePill(L("High", "大"), GameMode.High, onPick)
        }
        Row(
            modifier = Modifier.padding(top = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // One "jack of" pill per suit
            for (suit in Suit.entries) {
                // The pill count follows Suit.entries, and this single Row does not wrap. More
                // suits make the row wider.
                ModePill("J ${suit.symbol}",
                    GameMode.JackOf(suit), onPick)
            }
        }
    }
}

/**
 * The onClick lambda captures mode, so each button reports only its own mode. The colors swap the
 * panel's palette: accent fill with dark felt text.
 */
@Composable
private fun ModePill(label: String, mode: GameMode, onPick: (GameMode) -> Unit) {
    Button(
        onClick = { onPick(mode) },
        colors = ButtonDefaults.buttonColors(
            containerColor = DralenexTheme.themeAccent,
            contentColor = DralenexTheme.feltDark
        ),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
    ) { Text(label, fontWeight = FontWeight.Bold) }
}
