package com.dralenex.android.game

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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

// Draws an instruction line in a bordered, felt-coloured panel and, when an action
// label is given, a button beneath it.
@Composable
private fun CardSwitchHint(instruction: String, actionLabel: String?, onAction: () -> Unit) {
    // Background and border share the same 10.dp shape so the fill and outline corners line up.
    // Padding comes after both, so it insets the text and button inside the panel rather than
    // outside it.
    Column(
        modifier = Modifier
            .background(DralenexTheme.feltDark.copy(alpha = 0.85f), RoundedCornerShape(10.dp))
            .border(1.dp, DralenexTheme.themeAccent.copy(alpha = 0.4f), RoundedCornerShape(10.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(instruction, color = DralenexTheme.cream, fontSize = 13.sp)
        // A null label leaves out the button entirely, so onAction can never be called.
        if (actionLabel != null) {
            Button(
                onClick = onAction,
                modifier = Modifier.padding(top = 6.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = DralenexTheme.themeAccent,
                    contentColor = DralenexTheme.feltDark,
                ),
            ) {
                Text(actionLabel, fontWeight = FontWeight.Bold)
            }
        }
    }
}
